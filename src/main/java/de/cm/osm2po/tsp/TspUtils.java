/*
 * Two helpers for a cost matrix as built by Tsp2po: a symmetry test over the upper triangle, and a
 * text table that prints NO_ROUTE as a dash.
 */
package de.cm.osm2po.tsp;

public final class TspUtils {

	private TspUtils() {
	}

	/**
	 * @return true if every cost equals its reverse
	 */
	public static boolean isSymmetryGiven(long[][] costs) {
		for (int i = 0; i < costs.length; i++) {
			// Only j above i is checked, so each pair is compared once and the diagonal never.
			for (int j = i + 1; j < costs.length; j++) {
				if (costs[i][j] != costs[j][i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * One row per start, right-aligned columns; a pair with no route is shown as "-".
	 */
	public static String prettyPrintMatrix(long[][] costs) {
		// The column width is the length of the longest number and at least 1 for the dash; costs
		// up to 1234 give a width of 4.
		int width = 1;
		for (long[] row : costs) {
			for (long c : row) {
				width = Math.max(width, Tsp2po.NO_ROUTE == c ? 1 : String.valueOf(c).length());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < costs.length; i++) {
			sb.append(i > 0 ? "\n" : "");
			for (long c : costs[i]) {
				sb.append(String.format(" %" + width + "s", Tsp2po.NO_ROUTE == c ? "-" : String.valueOf(c)));
			}
		}
		return sb.toString();
	}
}
