package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;

import java.io.File;

public class Graph extends AbstractGraph {

	public Graph(File graphFile, Log log, int supports, boolean ignored, Props props) {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	public double getMinLat() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	public double getMinLon() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	public double getMaxLat() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	public double getMaxLon() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	public void close() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}
}
