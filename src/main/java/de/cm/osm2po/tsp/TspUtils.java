package de.cm.osm2po.tsp;

public final class TspUtils {

	private TspUtils() {
	}

	public static boolean isSymmetryGiven(long[][] costs) {
		throw new UnsupportedOperationException("Placeholder until issue 5 (round trips) lands");
	}

	public static String prettyPrintMatrix(long[][] costs) {
		throw new UnsupportedOperationException("Placeholder until issue 5 (round trips) lands");
	}
}
