/*
 * Joins coordinates into the ways read by init. run passes each tile's node map to join, which
 * fills every matching position, and write then compacts each way to the nodes that were found.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each kept way the coordinates of its nodes, reading one tile at a time, and writes
 * [prefix]_joined.2po. Nodes that no tile holds are left out of their way.
 */
public class Joiner extends AbstractProcessor {

	protected List<WayRecord> ways;

	@Override
	public void init(Config config) throws Exception {
		super.init(config);
		this.ways = WorkFiles.readWays(WorkFiles.file(config, WorkFiles.WAYS), WorkFiles.WAYS);
		for (WayRecord way : ways) {
			way.lats = new double[way.nodeIds.length];
			way.lons = new double[way.nodeIds.length];
			// NaN in lats marks a node not yet found. Only lats is tested in write, so lons needs
			// no marker.
			Arrays.fill(way.lats, Double.NaN);
		}
	}

	@Override
	public void run() throws Exception {
		// Only one tile's nodes are held in memory at a time, but every way is scanned once per
		// tile.
		for (File tile : WorkFiles.tileFiles(config)) {
			join(WorkFiles.readTile(tile, new HashMap<>()));
		}
		write();
	}

	protected final void join(Map<Long, double[]> nodes) {
		for (WayRecord way : ways) {
			for (int i = 0; i < way.nodeIds.length; i++) {
				double[] latLon = nodes.get(way.nodeIds[i]);
				if (latLon != null) {
					way.lats[i] = latLon[0];
					way.lons[i] = latLon[1];
				}
			}
		}
	}

	protected final void write() throws Exception {
		List<WayRecord> joined = new ArrayList<>(ways.size());
		for (WayRecord way : ways) {
			int n = 0;
			// Found nodes are moved to the front in place, e.g. [a, b, c] with b missing becomes
			// a, c with n = 2 and a warning of 1 missing node.
			for (int i = 0; i < way.nodeIds.length; i++) {
				if (!Double.isNaN(way.lats[i])) {
					way.nodeIds[n] = way.nodeIds[i];
					way.lats[n] = way.lats[i];
					way.lons[n++] = way.lons[i];
				}
			}
			if (n < way.nodeIds.length) {
				log.warn("Way " + way.id + " misses " + (way.nodeIds.length - n) + " nodes");
			}
			// A way with fewer than two found nodes is dropped. subWay trims the arrays to the n
			// kept entries.
			if (n >= 2) {
				joined.add(way.subWay(0, n - 1));
			}
		}
		WorkFiles.writeWays(WorkFiles.file(config, WorkFiles.JOINED), WorkFiles.JOINED, joined);
		log.info(getClass().getSimpleName() + " joined " + joined.size() + " ways");
	}

	@Override
	public void close() {
		// Releases the ways so their memory can be reclaimed.
		ways = null;
	}
}
