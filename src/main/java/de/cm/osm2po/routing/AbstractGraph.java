package de.cm.osm2po.routing;

/**
 * What a router needs of a graph. A path is a list of edge ids, each e >= 0 taken from source to
 * target, or written -(e + 1) for e taken from target to source.
 */
public abstract class AbstractGraph {

	public abstract int getVertexCount();

	/**
	 * @return the edges that can be taken from vertex v, in either direction
	 */
	public abstract int[] getOutgoingEdges(int v);

	public abstract int getEdgeSourceId(int e);

	public abstract int getEdgeTargetId(int e);

	public abstract double getEdgeCost(int e);

	/**
	 * @return the cost from target to source, negative for none
	 */
	public abstract double getEdgeReverseCost(int e);

	public abstract double getEdgeLength(int e);

	/**
	 * @return the edge's path step leaving v: e, or -(e + 1) if it is taken backwards
	 */
	public final int stepFrom(int v, int e) {
		return getEdgeSourceId(e) == v ? e : -(e + 1);
	}

	/**
	 * @return the cost of a path step, negative if the step is not allowed
	 */
	public final double calcStepCost(int step) {
		return step >= 0 ? getEdgeCost(step) : getEdgeReverseCost(-step - 1);
	}

	/**
	 * @return the vertex a path step leads to
	 */
	public final int stepTarget(int step) {
		return step >= 0 ? getEdgeTargetId(step) : getEdgeSourceId(-step - 1);
	}

	/**
	 * @return the sum of the step costs (hours)
	 */
	public double calcPathTime(int[] path) {
		double sum = 0d;
		for (int step : path) {
			sum += calcStepCost(step);
		}
		return sum;
	}

	/**
	 * @return the sum of the edge lengths (km)
	 */
	public double calcPathLength(int[] path) {
		double sum = 0d;
		for (int step : path) {
			sum += getEdgeLength(step >= 0 ? step : -step - 1);
		}
		return sum;
	}
}
