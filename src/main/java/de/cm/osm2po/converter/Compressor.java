/*
 * Collects every node id of the kept ways, then rewrites each tile keeping only those nodes, and
 * logs how many were removed.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.primitives.OutStream;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rewrites the tiles without the nodes that no kept way references.
 */
public class Compressor extends AbstractProcessor {

	@Override
	public void run() throws Exception {
		Set<Long> used = new HashSet<>();
		for (WayRecord way : WorkFiles.readWays(WorkFiles.file(config, WorkFiles.WAYS), WorkFiles.WAYS)) {
			for (long nodeId : way.nodeIds) {
				used.add(nodeId);
			}
		}
		long nRemoved = 0L;
		for (File tile : WorkFiles.tileFiles(config)) {
			// The whole tile is read before create reopens the same file for writing, since
			// creating it first would empty it. The TreeMap writes the kept nodes back in id
			// order.
			Map<Long, double[]> nodes = WorkFiles.readTile(tile, new TreeMap<>());
			OutStream out = WorkFiles.create(tile, WorkFiles.TILE);
			for (Map.Entry<Long, double[]> node : nodes.entrySet()) {
				if (used.contains(node.getKey())) {
					WorkFiles.writeNode(out, node.getKey(), node.getValue()[0], node.getValue()[1]);
				} else {
					nRemoved++;
				}
			}
			out.close();
		}
		log.info("Compressor removed " + nRemoved + " unused nodes");
	}
}
