/*
 * Reads the joined ways, counts for each node how many times routable ways pass it, and cuts each
 * routable way into the pieces the GraphBuilder turns into edges.
 */
package de.cm.osm2po.converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits each joined way at its ends and at every node that it shares with another kept way (or
 * passes twice) and writes the pieces to [prefix]_segments.2po. Boundary ways (speed 0) pass
 * whole.
 */
public class Segmenter extends AbstractProcessor {

	@Override
	public void run() throws Exception {
		List<WayRecord> ways = WorkFiles.readWays(WorkFiles.file(config, WorkFiles.JOINED), WorkFiles.JOINED);
		Map<Long, Integer> usage = new HashMap<>();
		for (WayRecord way : ways) {
			for (long nodeId : way.nodeIds) {
				// Boundary ways add 0, so a node they share with a single road does not split that
				// road.
				usage.merge(nodeId, way.kmh > 0 ? 1 : 0, Integer::sum);
			}
		}
		List<WayRecord> segments = new ArrayList<>();
		for (WayRecord way : ways) {
			if (0 == way.kmh) {
				segments.add(way);
				continue;
			}
			int from = 0;
			for (int i = 1; i < way.nodeIds.length; i++) {
				// A cut at i ends one piece and starts the next, so neighbouring pieces share
				// their joint node. For example, [a, b, c, d] with c shared gives [a, b, c] and
				// [c, d].
				if (i == way.nodeIds.length - 1 || usage.get(way.nodeIds[i]) >= 2) {
					segments.add(way.subWay(from, i));
					from = i;
				}
			}
		}
		WorkFiles.writeWays(WorkFiles.file(config, WorkFiles.SEGMENTS), WorkFiles.SEGMENTS, segments);
		log.info("Segmenter split " + ways.size() + " ways into " + segments.size() + " segments");
	}
}
