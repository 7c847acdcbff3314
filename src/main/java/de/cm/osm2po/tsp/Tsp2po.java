package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.AbstractGraph;

import java.util.Properties;

public final class Tsp2po {

	private Tsp2po() {
	}

	public static final class Matrix {

		public long[][] costs;

		public int[][] getTourPaths(int[] order) {
			throw new UnsupportedOperationException("Placeholder until issue 5 (round trips) lands");
		}
	}

	public static Matrix createMatrix(AbstractGraph graph, int[] vertexIds, float maxCost, Log log, Properties request, int dbl2LongFactor) {
		throw new UnsupportedOperationException("Placeholder until issue 5 (round trips) lands");
	}

	public static int[] solve(Matrix matrix, Log log, boolean isRing, double tolerance, String tspChain) {
		throw new UnsupportedOperationException("Placeholder until issue 5 (round trips) lands");
	}
}
