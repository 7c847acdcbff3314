package de.cm.osm2po.model;

public class OsmPolygon {

	public void setIndex(int index) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public boolean contains(double lat, double lon) {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public String getName() {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public int getClazz() {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}

	public long getId() {
		throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
	}
}
