package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.util.Map;

/**
 * Receives the elements that an OsmParser reads, in the order of the source.
 */
public interface OsmParserHandler {

	void open(Config config) throws Exception;

	void node(long id, double lat, double lon, Map<String, String> tags) throws Exception;

	void way(long id, long[] nodeIds, Map<String, String> tags) throws Exception;

	/**
	 * @param memberTypes node, way or relation, one per member
	 */
	void relation(long id, String[] memberTypes, long[] memberIds, String[] memberRoles, Map<String, String> tags) throws Exception;

	void close() throws Exception;
}
