/*
 * Writes a translated path as CSV or as GeoJSON to a stream the caller owns. Each output row or
 * feature shows the step as travelled, together with the way id, class and name of the Graph edge
 * it came from. Both methods build the whole text in memory and write it once as UTF-8.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.reflection.JsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a path of OverlayEdges with the Graph's edge attributes (OSM way id, class, name).
 */
public final class RoutingResultWriter {

	/**
	 * Only static methods; no instances are made.
	 */
	private RoutingResultWriter() {
	}

	/**
	 * One line per edge after a header line: seq,edge,way,source,target,km,hours,clazz,name.
	 */
	public static void writePathAsCsv(OutputStream out, Graph graph, OverlayEdge[] path) throws IOException {
		StringBuilder sb = new StringBuilder("seq,edge,way,source,target,km,hours,clazz,name\n");
		for (int i = 0; i < path.length; i++) {
			OverlayEdge oe = path[i];
			// The way id, class and name are looked up by graphEdgeId, so a piece reports its
			// parent edge, while source and target may be overlay ids. The name is rendered by
			// JsonBuilder.build.
			sb.append(i).append(',').append(oe.graphEdgeId).append(',').append(graph.getEdgeWayId(oe.graphEdgeId))
					.append(',').append(oe.sourceId).append(',').append(oe.targetId).append(',').append(oe.length)
					.append(',').append(oe.time).append(',').append(graph.getEdgeClazz(oe.graphEdgeId)).append(',')
					.append(JsonBuilder.build(graph.getEdgeName(oe.graphEdgeId))).append('\n');
		}
		// The stream is neither flushed nor closed here.
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A GeoJSON FeatureCollection with one LineString per edge and the CSV's columns as
	 * properties.
	 */
	public static void writePathAsFeatureCollection(OutputStream out, Graph graph, OverlayEdge[] path) throws IOException {
		StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
		for (int i = 0; i < path.length; i++) {
			OverlayEdge oe = path[i];
			// A comma goes only before the second and later features.
			sb.append(i > 0 ? "," : "").append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
			for (int c = 0; c < oe.coords.length; c += 2) {
				// GeoJSON puts lon before lat, so each stored lat, lon pair is written in swapped
				// order.
				sb.append(c > 0 ? "," : "").append('[').append(oe.coords[c + 1]).append(',').append(oe.coords[c]).append(']');
			}
			sb.append("]},\"properties\":{\"seq\":").append(i).append(",\"edge\":").append(oe.graphEdgeId)
					.append(",\"way\":").append(graph.getEdgeWayId(oe.graphEdgeId)).append(",\"source\":").append(oe.sourceId)
					.append(",\"target\":").append(oe.targetId).append(",\"km\":").append(oe.length).append(",\"hours\":")
					.append(oe.time).append(",\"clazz\":").append(graph.getEdgeClazz(oe.graphEdgeId)).append(",\"name\":")
					.append(JsonBuilder.build(graph.getEdgeName(oe.graphEdgeId))).append("}}");
		}
		out.write(sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}
}
