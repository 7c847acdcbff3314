/*
 * Stores a request point either as a Graph vertex, whose id is fixed by its constructor, or as a
 * point on an edge at a fraction of its length. An edge point has no id until
 * OverlayGraph.insertNode assigns one.
 */
package de.cm.osm2po.routing;

/**
 * A point of a request: a vertex of the graph, or a point on an edge at a fraction of its length
 * from the source. OverlayGraph.insertNode gives it its id.
 */
public class OverlayNode {

	/**
	 * Stays -1 for an edge point until setId is called.
	 */
	private int id = -1;
	public final int vertexId;
	public final int edgeId;
	public final double fraction;
	public final double lat;
	public final double lon;

	public OverlayNode(int vertexId, double lat, double lon) {
		// A vertex node has edgeId -1 and fraction 0.
		this(vertexId, -1, 0d, lat, lon);
	}

	/**
	 * vertexId -1 makes isOnVertex false, which is what makes insertNode split the edge.
	 */
	public OverlayNode(int edgeId, double fraction, double lat, double lon) {
		this(-1, edgeId, fraction, lat, lon);
	}

	private OverlayNode(int vertexId, int edgeId, double fraction, double lat, double lon) {
		this.vertexId = vertexId;
		this.edgeId = edgeId;
		this.fraction = fraction;
		this.lat = lat;
		this.lon = lon;
		if (vertexId >= 0) {
			this.id = vertexId;
		}
	}

	/**
	 * @return the vertex id in the OverlayGraph, -1 before insertion
	 */
	public int getId() {
		return id;
	}

	/**
	 * Package-private, so only code in the routing package can assign the id.
	 */
	final void setId(int id) {
		this.id = id;
	}

	public boolean isOnVertex() {
		return vertexId >= 0;
	}
}
