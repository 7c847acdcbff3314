package de.cm.osm2po.model;

public class ClazzFlagPredicate {

	public boolean matches(int clazz) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}
}
