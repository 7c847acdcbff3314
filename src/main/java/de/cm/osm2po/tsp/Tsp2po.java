/*
 * Orders a set of vertices in two phases. createMatrix routes every ordered pair once with a
 * DijkstraRouter and keeps both the long costs and the paths. solve then permutes indexes into
 * that matrix with the chain of steps, and getTourPaths maps the resulting order back to the
 * stored paths. NO_ROUTE marks a missing leg in the matrix and makes tourCost report the whole
 * order as unroutable.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.DijkstraRouter;

import java.util.Properties;

/**
 * Round trips and paths through given vertices. The cost between every two of them is routed
 * first (createMatrix); solve then orders them by a chain of steps:
 * <ul>
 * <li>nn: nearest neighbour, a construction</li>
 * <li>2opt: reverses parts of the order while that saves, an improvement</li>
 * </ul>
 * The default chain is "nn,2opt".
 */
public final class Tsp2po {

	/** The cost of a pair with no route. */
	public static final long NO_ROUTE = Long.MAX_VALUE;

	public static final String DEFAULT_CHAIN = "nn,2opt";

	private Tsp2po() {
	}

	public static final class Matrix {

		/** costs[i][j]: cost (hours times the factor) from vertexIds[i] to vertexIds[j]. */
		public final long[][] costs;
		/**
		 * paths[i][j] is the router's path from vertexIds[i] to vertexIds[j], or null when there
		 * is none; the diagonal stays null.
		 */
		private final int[][][] paths;

		private Matrix(int n) {
			this.costs = new long[n][n];
			this.paths = new int[n][n][];
		}

		/**
		 * @param order indexes into the vertexIds, one leg between each two
		 * @return the path of each leg (see AbstractGraph)
		 */
		public int[][] getTourPaths(int[] order) {
			int[][] tourPaths = new int[order.length - 1][];
			for (int t = 0; t < tourPaths.length; t++) {
				// Equal neighbours, such as the 0 to 0 of a one-vertex ring, get an empty leg,
				// because the diagonal was never routed.
				tourPaths[t] = order[t] == order[t + 1] ? new int[0] : paths[order[t]][order[t + 1]];
			}
			return tourPaths;
		}
	}

	/**
	 * Routes from every vertex to every other with the default router.
	 *
	 * @param maxCost         legs costing more (hours) count as no route
	 * @param dbl2LongFactor  costs are stored as hours times this factor
	 */
	public static Matrix createMatrix(AbstractGraph graph, int[] vertexIds, float maxCost, Log log, Properties request, int dbl2LongFactor) {
		int n = vertexIds.length;
		Matrix mx = new Matrix(n);
		DijkstraRouter router = new DijkstraRouter();
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i == j) {
					continue;
				}
				int[] path = router.findPath(graph, vertexIds[i], vertexIds[j], maxCost, request);
				mx.paths[i][j] = path;
				// Hours become a long by rounding: with a factor of 1000, 0.2504 h is stored as
				// 250.
				mx.costs[i][j] = null == path ? NO_ROUTE : Math.round(graph.calcPathTime(path) * dbl2LongFactor);
				if (null == path) {
					log.debug("TSP no route from " + vertexIds[i] + " to " + vertexIds[j]);
				}
			}
		}
		return mx;
	}

	/**
	 * @param isRing    the order starts and ends at index 0; else it starts at the first index
	 *                  and ends at the last, ordering the ones between
	 * @param tolerance the share of the tour's cost that an improvement must save (0: any)
	 * @param tspChain  the steps, comma separated; null for DEFAULT_CHAIN
	 * @return the order, one longer than the number of legs, or null if none reaches every point
	 */
	public static int[] solve(Matrix mx, Log log, boolean isRing, double tolerance, String tspChain) {
		long[][] costs = mx.costs;
		int n = costs.length;
		// A ring gets an extra last slot that Java leaves at 0, so the order returns to index 0.
		// With n=4 a ring starts as 0,1,2,3,0 and moves positions 1 to 3, while a path of 4 moves
		// only positions 1 and 2 and keeps index 3 last.
		int[] order = new int[isRing ? n + 1 : n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// the positions that may move: all but the fixed start and end
		int first = 1, last = isRing ? n - 1 : n - 2;
		// Steps run in chain order on the same array, so each starts from the previous result; an
		// unknown name, including a blank one, throws.
		for (String step : (null == tspChain ? DEFAULT_CHAIN : tspChain).split(",")) {
			switch (step.trim()) {
			case "nn":
				nearestNeighbour(costs, order, first, last);
				break;
			case "2opt":
				twoOpt(costs, order, first, last, tolerance);
				break;
			default:
				throw new IllegalArgumentException("Unknown tspChain step '" + step + "'");
			}
			log.debug("TSP after " + step.trim() + ": " + tourCost(costs, order));
		}
		// Any leg still without a route makes the result null, whatever the steps did.
		return NO_ROUTE == tourCost(costs, order) ? null : order;
	}

	/**
	 * A greedy pass: from left to right, each free position takes the remaining index that is
	 * cheapest to reach from its predecessor. Ties keep the earlier index, because only a strictly
	 * cheaper cost wins. Only positions first to last are swapped, so the fixed ends stay put.
	 */
	private static void nearestNeighbour(long[][] costs, int[] order, int first, int last) {
		for (int p = first; p <= last; p++) {
			int best = p;
			for (int q = p + 1; q <= last; q++) {
				if (costs[order[p - 1]][order[q]] < costs[order[p - 1]][order[best]]) {
					best = q;
				}
			}
			int swap = order[p];
			order[p] = order[best];
			order[best] = swap;
		}
	}

	/**
	 * Tries the reversal of every span a..b inside the free positions. A reversal is kept only if
	 * the tour gets cheaper by more than tolerance times the current cost; at 1000 with tolerance
	 * 0.01, the saving must exceed 10. Otherwise the second reverse undoes it. Passes repeat until
	 * one keeps nothing.
	 */
	private static void twoOpt(long[][] costs, int[] order, int first, int last, double tolerance) {
		long current = tourCost(costs, order);
		boolean improved = true;
		while (improved) {
			improved = false;
			for (int a = first; a < last; a++) {
				for (int b = a + 1; b <= last; b++) {
					reverse(order, a, b);
					long after = tourCost(costs, order);
					// While the current tour has no route, the tolerance is skipped and any
					// cheaper order is kept.
					if (after < current && (NO_ROUTE == current || current - after > tolerance * current)) {
						current = after;
						improved = true;
					} else {
						reverse(order, a, b);
					}
				}
			}
		}
	}

	/**
	 * Reverses order[a..b] in place; calling it twice with the same bounds restores the array.
	 */
	private static void reverse(int[] order, int a, int b) {
		for (; a < b; a++, b--) {
			int swap = order[a];
			order[a] = order[b];
			order[b] = swap;
		}
	}

	/**
	 * @return the sum of the legs, NO_ROUTE if one has no route
	 */
	static long tourCost(long[][] costs, int[] order) {
		long sum = 0L;
		// Legs are consecutive pairs, so an order with a single entry has none and costs 0.
		for (int t = 0; t + 1 < order.length; t++) {
			// A leg to the same index costs 0 without reading the diagonal.
			long c = order[t] == order[t + 1] ? 0L : costs[order[t]][order[t + 1]];
			// Returns at the first missing leg, so NO_ROUTE is never added into the sum.
			if (NO_ROUTE == c) {
				return NO_ROUTE;
			}
			sum += c;
		}
		return sum;
	}
}
