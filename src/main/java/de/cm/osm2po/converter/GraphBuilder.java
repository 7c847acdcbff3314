package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the segment ends as vertices (0..n-1) and writes the graph file: the bounds, the
 * vertices (OSM id, lat, lon) and the edges (source, target, length in km, cost and reverse cost
 * in hours at the class speed, -1 for no way back, clazz, km/h, OSM way id, name, geometry). A
 * segment of a oneway=-1 way is turned around.
 */
public class GraphBuilder implements Processor {

	private Config config;
	private Log log;

	@Override
	public void init(Config config) {
		this.config = config;
		this.log = config.getLog();
	}

	@Override
	public void run() throws Exception {
		List<WayRecord> segments = WorkFiles.readWays(WorkFiles.file(config, WorkFiles.SEGMENTS), WorkFiles.SEGMENTS);
		Map<Long, double[]> vertices = new LinkedHashMap<>();
		double[] bounds = {90d, 180d, -90d, -180d};
		for (WayRecord seg : segments) {
			if (seg.oneway < 0) {
				reverse(seg);
			}
			int last = seg.nodeIds.length - 1;
			vertices.putIfAbsent(seg.nodeIds[0], new double[] {vertices.size(), seg.lats[0], seg.lons[0]});
			vertices.putIfAbsent(seg.nodeIds[last], new double[] {vertices.size(), seg.lats[last], seg.lons[last]});
			for (int i = 0; i <= last; i++) {
				bounds[0] = Math.min(bounds[0], seg.lats[i]);
				bounds[1] = Math.min(bounds[1], seg.lons[i]);
				bounds[2] = Math.max(bounds[2], seg.lats[i]);
				bounds[3] = Math.max(bounds[3], seg.lons[i]);
			}
		}

		File graphFile = config.findGraphFile(false);
		OutStream out = WorkFiles.create(graphFile, WorkFiles.GRAPH);
		for (double b : bounds) {
			out.writeDouble(b);
		}
		VarNum.writeUnsigned(vertices.size(), out);
		for (Map.Entry<Long, double[]> v : vertices.entrySet()) {
			VarNum.writeUnsigned(v.getKey(), out);
			out.writeDouble(v.getValue()[1]);
			out.writeDouble(v.getValue()[2]);
		}
		VarNum.writeUnsigned(segments.size(), out);
		for (WayRecord seg : segments) {
			double km = seg.calcLengthKm();
			double cost = km / seg.kmh;
			VarNum.writeUnsigned((long) vertices.get(seg.nodeIds[0])[0], out);
			VarNum.writeUnsigned((long) vertices.get(seg.nodeIds[seg.nodeIds.length - 1])[0], out);
			out.writeDouble(km);
			out.writeDouble(cost);
			out.writeDouble(0 == seg.oneway ? cost : -1d);
			VarNum.writeUnsigned(seg.clazz, out);
			VarNum.writeUnsigned(seg.kmh, out);
			VarNum.writeUnsigned(seg.id, out);
			new VarString(seg.name).writeToStream(out);
			VarNum.writeUnsigned(seg.lats.length, out);
			for (int i = 0; i < seg.lats.length; i++) {
				out.writeDouble(seg.lats[i]);
				out.writeDouble(seg.lons[i]);
			}
		}
		out.close();
		log.info("GraphBuilder wrote " + vertices.size() + " vertices and " + segments.size() + " edges to " + graphFile);
	}

	private static void reverse(WayRecord seg) {
		for (int i = 0, j = seg.nodeIds.length - 1; i < j; i++, j--) {
			long id = seg.nodeIds[i];
			seg.nodeIds[i] = seg.nodeIds[j];
			seg.nodeIds[j] = id;
			double lat = seg.lats[i], lon = seg.lons[i];
			seg.lats[i] = seg.lats[j];
			seg.lons[i] = seg.lons[j];
			seg.lats[j] = lat;
			seg.lons[j] = lon;
		}
	}

	@Override
	public void close() {
	}
}
