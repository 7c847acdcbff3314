package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;

public abstract class GeoExtensionBase<T> {

	public Log getLog() {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public int[] findIndexesForZone(double lat, double lon) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public int[] findIndexesForZone(int zoneId) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public T findByIndex(int idx, T reuse) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public int findClazzByIndex(int idx) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}
}
