package de.cm.osm2po.routing;

import java.io.OutputStream;

public final class RoutingResultWriter {

	private RoutingResultWriter() {
	}

	public static void writePathAsCsv(OutputStream out, Graph graph, OverlayEdge[] path) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}

	public static void writePathAsFeatureCollection(OutputStream out, Graph graph, OverlayEdge[] path) {
		throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
	}
}
