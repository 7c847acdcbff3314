package de.cm.osm2po.routing;

public class OverlayNode {

	public int getId() {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}

	public boolean isOnVertex() {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}
}
