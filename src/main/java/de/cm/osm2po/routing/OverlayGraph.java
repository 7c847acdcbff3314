/*
 * Lets routing start or end part-way along an edge without changing the Graph. insertNode stores a
 * point on an edge, rebuilds that edge's pieces from all points inserted on it so far, and retires
 * the edge's earlier pieces. The AbstractGraph queries then hide each split edge and offer its
 * live pieces in its place. Edge ids below nGraphEdges are passed on to the Graph, and higher ones
 * index the pieces list; retired pieces are never removed, so piece ids never shift. translatePath
 * turns a path found here back into steps with their direction and geometry.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.converter.WayRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Graph with temporary vertices on its edges. Each inserted point splits its edge into pieces,
 * which take the place of the edge. Overlay vertices are numbered after the Graph's vertices,
 * pieces after the Graph's edges. The Graph itself is not changed.
 */
public class OverlayGraph extends AbstractGraph {

	private final Graph graph;
	private final int nGraphVertices;
	private final int nGraphEdges;
	private final List<OverlayNode> nodes = new ArrayList<>();
	/**
	 * Maps a Graph edge id to the nodes on that edge, sorted by fraction; if the key is present,
	 * the edge is hidden from getOutgoingEdges.
	 */
	private final Map<Integer, List<OverlayNode>> splitEdges = new HashMap<>();
	/**
	 * Pieces are only appended; list position p is edge id nGraphEdges + p.
	 */
	private final List<Piece> pieces = new ArrayList<>();

	private static final class Piece {
		private final int graphEdgeId, sourceId, targetId;
		private final double cost, reverseCost, length;
		private final double[] coords;
		/**
		 * Set to false when a later insert on the same Graph edge rebuilds that edge's pieces.
		 */
		private boolean alive = true;

		private Piece(int graphEdgeId, int sourceId, int targetId, double cost, double reverseCost, double length, double[] coords) {
			this.graphEdgeId = graphEdgeId;
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.cost = cost;
			this.reverseCost = reverseCost;
			this.length = length;
			this.coords = coords;
		}
	}

	public OverlayGraph(Graph graph) {
		this.graph = graph;
		this.nGraphVertices = graph.getVertexCount();
		this.nGraphEdges = graph.getEdgeCount();
	}

	/**
	 * Gives the node its vertex id. A node on a vertex keeps the vertex's id; the same point on an
	 * edge inserted twice gets the same id.
	 */
	public OverlayNode insertNode(OverlayNode node) {
		// A vertex node already has its vertex id from its constructor, so nothing is split.
		if (node.isOnVertex()) {
			return node;
		}
		List<OverlayNode> split = splitEdges.computeIfAbsent(node.edgeId, e -> new ArrayList<>());
		for (OverlayNode known : split) {
			// Fractions are compared with exact double equality; points that differ by any amount
			// both split the edge.
			if (known.fraction == node.fraction) {
				return known;
			}
		}
		// Ids continue after the Graph's vertices: with 100 vertices, the first inserted node gets
		// 100 and the next 101.
		node.setId(nGraphVertices + nodes.size());
		nodes.add(node);
		split.add(node);
		// The nodes must be in order from source to target, because the loop below cuts from each
		// one to the next.
		split.sort((a, b) -> Double.compare(a.fraction, b.fraction));

		for (Piece piece : pieces) {
			// Every earlier piece of this edge is retired, because the loop below builds the full
			// set again.
			piece.alive &= piece.graphEdgeId != node.edgeId;
		}
		int e = node.edgeId;
		double from = 0d;
		int fromId = graph.getEdgeSourceId(e);
		// k nodes give k+1 pieces, and the last one (i == size) ends at the edge's target.
		// Example: nodes at 0.25 and 0.75 on an edge costing 2 h give pieces costing 0.5, 1 and
		// 0.5 h.
		for (int i = 0; i <= split.size(); i++) {
			double to = i < split.size() ? split.get(i).fraction : 1d;
			int toId = i < split.size() ? split.get(i).getId() : graph.getEdgeTargetId(e);
			double share = to - from;
			// Cost, reverse cost and length are split in proportion to the share of length, but a
			// oneway's -1 is kept, so its pieces are oneway too.
			double reverseCost = graph.getEdgeReverseCost(e) < 0d ? -1d : graph.getEdgeReverseCost(e) * share;
			pieces.add(new Piece(e, fromId, toId, graph.getEdgeCost(e) * share, reverseCost, graph.getEdgeLength(e) * share,
					cutCoords(graph.getEdgeCoords(e), from, to)));
			from = to;
			fromId = toId;
		}
		return node;
	}

	/**
	 * @return the part of a line from fraction a to b of its length
	 */
	static double[] cutCoords(double[] coords, double a, double b) {
		int n = coords.length / 2;
		// cum[i] is the km distance along the line from its first point to point i.
		double[] cum = new double[n];
		for (int i = 1; i < n; i++) {
			cum[i] = cum[i - 1] + WayRecord.distanceKm(coords[2 * i - 2], coords[2 * i - 1], coords[2 * i], coords[2 * i + 1]);
		}
		double total = cum[n - 1];
		List<Double> out = new ArrayList<>();
		// The output is the point interpolated at a, then the original points strictly between a
		// and b, then the point at b. The 1e-9 km margin stops a point that sits on a cut from
		// being added twice.
		addPointAt(coords, cum, a * total, out);
		for (int i = 0; i < n; i++) {
			if (cum[i] > a * total + 1e-9 && cum[i] < b * total - 1e-9) {
				out.add(coords[2 * i]);
				out.add(coords[2 * i + 1]);
			}
		}
		addPointAt(coords, cum, b * total, out);
		return out.stream().mapToDouble(Double::doubleValue).toArray();
	}

	private static void addPointAt(double[] coords, double[] cum, double at, List<Double> out) {
		int i = 1;
		// Finds the first segment whose end reaches the given distance, stopping at the last
		// segment so the index stays in range.
		while (i < cum.length - 1 && cum[i] < at) {
			i++;
		}
		double seg = cum[i] - cum[i - 1];
		// t is clamped to [0,1], and a zero-length segment gives its start. Example: cum [0,1,3]
		// and at=2 give i=2, seg 2, t 0.5, the middle of the second segment.
		double t = seg > 0d ? Math.min(1d, Math.max(0d, (at - cum[i - 1]) / seg)) : 0d;
		out.add(coords[2 * i - 2] + t * (coords[2 * i] - coords[2 * i - 2]));
		out.add(coords[2 * i - 1] + t * (coords[2 * i + 1] - coords[2 * i - 1]));
	}

	private Piece piece(int e) {
		// Only valid for ids at or above nGraphEdges; lower ids are Graph edges.
		return pieces.get(e - nGraphEdges);
	}

	@Override
	public int getVertexCount() {
		return nGraphVertices + nodes.size();
	}

	@Override
	public int[] getOutgoingEdges(int v) {
		// A vertex at or above nGraphVertices is an overlay node; only pieces can leave it.
		int[] out = new int[0];
		if (v < nGraphVertices) {
			// A Graph edge that has been split is dropped here, and its pieces are added below in
			// its place.
			out = Arrays.stream(graph.getOutgoingEdges(v)).filter(e -> !splitEdges.containsKey(e)).toArray();
		}
		for (int p = 0; p < pieces.size(); p++) {
			Piece piece = pieces.get(p);
			// The same rule as in Graph: a piece leaves its source always and its target only when
			// it is two-way, and retired pieces are skipped. Every call scans all pieces.
			if (piece.alive && (piece.sourceId == v || (piece.targetId == v && piece.reverseCost >= 0d))) {
				// The array grows by one for each match.
				out = Arrays.copyOf(out, out.length + 1);
				out[out.length - 1] = nGraphEdges + p;
			}
		}
		return out;
	}

	@Override
	public int getEdgeSourceId(int e) {
		return e < nGraphEdges ? graph.getEdgeSourceId(e) : piece(e).sourceId;
	}

	@Override
	public int getEdgeTargetId(int e) {
		return e < nGraphEdges ? graph.getEdgeTargetId(e) : piece(e).targetId;
	}

	@Override
	public double getEdgeCost(int e) {
		return e < nGraphEdges ? graph.getEdgeCost(e) : piece(e).cost;
	}

	@Override
	public double getEdgeReverseCost(int e) {
		return e < nGraphEdges ? graph.getEdgeReverseCost(e) : piece(e).reverseCost;
	}

	@Override
	public double getEdgeLength(int e) {
		return e < nGraphEdges ? graph.getEdgeLength(e) : piece(e).length;
	}

	/**
	 * @param path steps of this graph or of the Graph (see AbstractGraph)
	 * @return the steps as travelled, with their geometry in the direction of travel
	 */
	public OverlayEdge[] translatePath(int[] path) {
		OverlayEdge[] edges = new OverlayEdge[path.length];
		for (int i = 0; i < path.length; i++) {
			int step = path[i];
			// A negative step -e-1 means edge e travelled from target to source, so -1 is edge 0
			// backwards.
			int e = step >= 0 ? step : -step - 1;
			int graphEdgeId = e < nGraphEdges ? e : piece(e).graphEdgeId;
			// Piece geometry runs from the piece's source to its target, like the Graph's edges.
			double[] coords = e < nGraphEdges ? graph.getEdgeCoords(e) : piece(e).coords;
			int sourceId = getEdgeSourceId(e), targetId = getEdgeTargetId(e);
			if (step < 0) {
				double[] reversed = new double[coords.length];
				for (int c = 0; c < coords.length; c += 2) {
					// Reverses the order of the points while keeping lat before lon in each pair.
					reversed[c] = coords[coords.length - 2 - c];
					reversed[c + 1] = coords[coords.length - 1 - c];
				}
				coords = reversed;
				sourceId = targetId;
				// The source is read again because sourceId has already been overwritten.
				targetId = getEdgeSourceId(e);
			}
			// The length is the same in both directions; the time comes from calcStepCost with the
			// signed step, so a backward step can use the reverse cost.
			edges[i] = new OverlayEdge(e, graphEdgeId, sourceId, targetId, getEdgeLength(e), calcStepCost(step), coords);
		}
		return edges;
	}
}
