/*
 * Holds fixed build constants behind static getters; the private constructor prevents instances,
 * and Main takes the year from the first four characters of the creation stamp.
 */
package de.cm.osm2po;

public class Version {

	private final static String __name__ = "osm2po-core";
	private final static String __version__ = "5.5.14";
	private final static String __licence__ = "free";
	private final static String __created__ = "202412291326";
	
	private Version() {};
	
	public static String getVersion() {
		return __version__;
	}
	
	public static String getName() {
		return __name__;
	}
	
	public static String getLicence() {
		return __licence__;
	}
	
	public static String getCreated() {
		return __created__;
	}
}
