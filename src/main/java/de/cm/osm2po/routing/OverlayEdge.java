/*
 * Immutable record of one step of a path, made by OverlayGraph.translatePath and read by
 * RoutingResultWriter.
 */
package de.cm.osm2po.routing;

/**
 * One step of a path as travelled: from sourceId to targetId, with the geometry in that order.
 */
public class OverlayEdge {

	/** The edge id in the OverlayGraph. */
	public final int id;
	/** The id of the Graph's edge that this is (a piece of). */
	public final int graphEdgeId;
	/**
	 * sourceId and targetId follow the direction of travel and may be overlay vertex ids at or
	 * above the Graph's vertex count.
	 */
	public final int sourceId;
	public final int targetId;
	/** km */
	public final double length;
	/** hours */
	public final double time;
	/** lat, lon, lat, lon ... */
	public final double[] coords;

	public OverlayEdge(int id, int graphEdgeId, int sourceId, int targetId, double length, double time, double[] coords) {
		this.id = id;
		this.graphEdgeId = graphEdgeId;
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.length = length;
		this.time = time;
		this.coords = coords;
	}
}
