package de.cm.osm2po.model;

/**
 * Accepts the classes (0 to 63) it was made with.
 */
public class ClazzFlagPredicate {

	private final long flags;

	public ClazzFlagPredicate(int... clazzes) {
		long f = 0L;
		for (int clazz : clazzes) {
			if (clazz >= 0 && clazz < 64) {
				f |= 1L << clazz;
			}
		}
		this.flags = f;
	}

	public boolean matches(int clazz) {
		return clazz >= 0 && clazz < 64 && (flags & (1L << clazz)) != 0L;
	}
}
