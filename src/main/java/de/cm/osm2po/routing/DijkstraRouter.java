/*
 * Finds a cheapest path by Dijkstra's search and returns its steps in source-to-target order, or
 * null if the target is unreachable within maxCost.
 */
package de.cm.osm2po.routing;

import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Properties;

/**
 * Dijkstra's shortest path on edge cost. The default router (id 0).
 */
public class DijkstraRouter extends AbstractRouter<AbstractGraph> {

	@Override
	public int[] findPath(AbstractGraph graph, int sourceId, int targetId, double maxCost, Properties params) {
		int n = graph.getVertexCount();
		double[] costs = new double[n];
		int[] steps = new int[n];
		Arrays.fill(costs, Double.POSITIVE_INFINITY);
		costs[sourceId] = 0d;
		PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		queue.add(new double[] {0d, sourceId});
		while (!queue.isEmpty()) {
			double[] head = queue.poll();
			int v = (int) head[1];
			// Skips stale entries whose cost was beaten after they were queued.
			if (head[0] > costs[v]) {
				continue;
			}
			if (v == targetId) {
				break;
			}
			for (int e : graph.getOutgoingEdges(v)) {
				int step = graph.stepFrom(v, e);
				double stepCost = graph.calcStepCost(step);
				int w = graph.stepTarget(step);
				double cost = costs[v] + stepCost;
				// Negative step costs and costs beyond maxCost never enter the queue.
				if (stepCost >= 0d && cost < costs[w] && cost <= maxCost) {
					costs[w] = cost;
					steps[w] = step;
					queue.add(new double[] {cost, w});
				}
			}
		}
		if (Double.isInfinite(costs[targetId])) {
			return null;
		}
		int len = 0;
		// Counts the steps back to the source; the next loop fills the array from its end. Equal
		// source and target give an empty array.
		for (int v = targetId; v != sourceId; v = otherEnd(graph, steps[v])) {
			len++;
		}
		int[] path = new int[len];
		for (int v = targetId; v != sourceId; v = otherEnd(graph, steps[v])) {
			path[--len] = steps[v];
		}
		return path;
	}

	private static int otherEnd(AbstractGraph graph, int step) {
		// Non-negative steps are edge ids reached from the edge source; step -3 means edge 2,
		// reached from its target.
		return step >= 0 ? graph.getEdgeSourceId(step) : graph.getEdgeTargetId(-step - 1);
	}
}
