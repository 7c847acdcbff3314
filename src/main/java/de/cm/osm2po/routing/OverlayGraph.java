package de.cm.osm2po.routing;

public class OverlayGraph extends AbstractGraph {

	public OverlayGraph(Graph graph) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}

	public OverlayNode insertNode(OverlayNode node) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}

	public double calcPathLength(int[] path) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}

	public double calcPathTime(int[] path) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}

	public OverlayEdge[] translatePath(int[] path) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}
}
