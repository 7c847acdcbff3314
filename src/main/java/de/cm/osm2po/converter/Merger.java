/*
 * Reads all tiles into one map and joins once, scanning the ways a single time at the cost of
 * holding every node in memory.
 */
package de.cm.osm2po.converter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The Joiner's result from all tiles merged into one in-memory node index.
 */
public class Merger extends Joiner {

	@Override
	public void run() throws Exception {
		Map<Long, double[]> nodes = new HashMap<>();
		for (File tile : WorkFiles.tileFiles(config)) {
			WorkFiles.readTile(tile, nodes);
		}
		log.info("Merger holds " + nodes.size() + " nodes");
		join(nodes);
		write();
	}
}
