/*
 * Turns the segment work file into the graph file and its boundary file. Segments with a speed
 * become edges, while speed-0 ways are boundary members, looked up by way id when the relations
 * file is read. Vertices get their index in order of first appearance as a segment end, and edges
 * store that index. Boundary rings are chained from the member ways of each relation and handed to
 * GeoExtensionBase.write together with a zone count.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.extensions.GeoExtensionBase;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the segment ends as vertices (0..n-1) and writes the graph file: the bounds, the
 * vertices (OSM id, lat, lon) and the edges (source, target, length in km, cost and reverse cost
 * in hours at the class speed, -1 for no way back, clazz, km/h, OSM way id, name, geometry). A
 * segment of a oneway=-1 way is turned around. The boundaries go beside it (see Graph.findBndFile).
 */
public class GraphBuilder extends AbstractProcessor {

	@Override
	public void run() throws Exception {
		List<WayRecord> segments = new ArrayList<>();
		// Keyed by way id: the Segmenter keeps speed-0 ways whole, so there is one record per id.
		Map<Long, WayRecord> boundaryWays = new HashMap<>();
		for (WayRecord seg : WorkFiles.readWays(WorkFiles.file(config, WorkFiles.SEGMENTS), WorkFiles.SEGMENTS)) {
			if (seg.kmh > 0) {
				segments.add(seg);
			} else {
				boundaryWays.put(seg.id, seg);
			}
		}
		Map<Long, double[]> vertices = new LinkedHashMap<>();
		// The order is minLat, minLon, maxLat, maxLon. The values start inverted so the first
		// coordinate sets all four; with no segments they stay inverted.
		double[] bounds = {90d, 180d, -90d, -180d};
		for (WayRecord seg : segments) {
			// Turning a oneway=-1 segment around before its ends are numbered makes its first node
			// the source. Its oneway stays -1, so the reverse cost written below is still -1.
			if (seg.oneway < 0) {
				reverse(seg);
			}
			int last = seg.nodeIds.length - 1;
			// vertices.size() is the next free index. putIfAbsent keeps the index of a node
			// already seen, so a node shared by three segments gets one number.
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
			// Hours at the class speed, e.g. 2.5 km at 50 km/h costs 0.05.
			double cost = km / seg.kmh;
			VarNum.writeUnsigned((long) vertices.get(seg.nodeIds[0])[0], out);
			VarNum.writeUnsigned((long) vertices.get(seg.nodeIds[seg.nodeIds.length - 1])[0], out);
			out.writeDouble(km);
			out.writeDouble(cost);
			// Only two-way segments (oneway 0) can be travelled back, at the same cost.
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
		writeBoundaries(Graph.findBndFile(graphFile), boundaryWays);
	}

	/**
	 * Chains the outer and the inner member ways of each boundary relation into closed rings and
	 * writes the polygons with a zone index of bnd.zones x bnd.zones (default 16).
	 */
	private void writeBoundaries(File bndFile, Map<Long, WayRecord> boundaryWays) throws Exception {
		List<OsmPolygon> polygons = new ArrayList<>();
		List<double[]> bounds = new ArrayList<>();
		InStream in = WorkFiles.open(WorkFiles.file(config, WorkFiles.RELATIONS), WorkFiles.RELATIONS);
		while (!in.isEof()) {
			RelationRecord rel = new RelationRecord().readFromStream(in);
			List<double[]> rings = new ArrayList<>();
			// Two passes per relation put the outer rings before the inner ones. Any role other
			// than exactly "inner", an empty one included, counts as outer.
			for (boolean outer : new boolean[] {true, false}) {
				List<WayRecord> members = new ArrayList<>();
				for (int i = 0; i < rel.wayIds.length; i++) {
					WayRecord way = boundaryWays.get(rel.wayIds[i]);
					if (way != null && outer != "inner".equals(rel.roles[i])) {
						members.add(way);
					}
				}
				chainRings(rel, members, rings);
			}
			// A relation with no closed ring gets no polygon.
			if (!rings.isEmpty()) {
				OsmPolygon polygon = new OsmPolygon(rel.id, rel.name, rel.clazz, rings.toArray(new double[0][]));
				polygons.add(polygon);
				bounds.add(polygon.getBounds());
			}
		}
		in.close();
		// One clazz per polygon, in the same order as polygons and bounds.
		int[] clazzes = polygons.stream().mapToInt(OsmPolygon::getClazz).toArray();
		GeoExtensionBase.write(bndFile, polygons, clazzes, bounds, Integer.parseInt(config.getProperty("bnd.zones", "16")));
		log.info("GraphBuilder wrote " + polygons.size() + " boundaries to " + bndFile);
	}

	/**
	 * Repeatedly takes the first unused member and appends members whose first or last node
	 * matches the current end, until the chain closes or nothing fits. Each chained member is
	 * removed from members, including those of a failed chain, so no way lands in two rings. A
	 * ring is stored as flat lat,lon pairs.
	 */
	private void chainRings(RelationRecord rel, List<WayRecord> members, List<double[]> rings) {
		while (!members.isEmpty()) {
			WayRecord first = members.remove(0);
			List<Long> ids = new ArrayList<>();
			List<Double> coords = new ArrayList<>();
			for (int i = 0; i < first.nodeIds.length; i++) {
				ids.add(first.nodeIds[i]);
				coords.add(first.lats[i]);
				coords.add(first.lons[i]);
			}
			boolean found = true;
			// A way that is closed on its own skips this loop with found still true.
			while (!ids.get(0).equals(ids.get(ids.size() - 1)) && found) {
				found = false;
				long end = ids.get(ids.size() - 1);
				for (WayRecord next : members) {
					int n = next.nodeIds.length;
					if (next.nodeIds[0] == end || next.nodeIds[n - 1] == end) {
						boolean forward = next.nodeIds[0] == end;
						// Starting at k=1 drops the joint node, which is already the end of the
						// chain. A member that meets the chain at its last node is walked
						// backwards.
						for (int k = 1; k < n; k++) {
							int i = forward ? k : n - 1 - k;
							ids.add(next.nodeIds[i]);
							coords.add(next.lats[i]);
							coords.add(next.lons[i]);
						}
						// Removing while iterating works here only because break leaves the loop
						// right after.
						members.remove(next);
						found = true;
						break;
					}
				}
			}
			// At least four ids are needed, e.g. A,B,C,A, because the start node is repeated at
			// the end.
			if (found && ids.size() >= 4) {
				rings.add(coords.stream().mapToDouble(Double::doubleValue).toArray());
			} else {
				log.warn("Relation " + rel.id + ": way " + first.id + " is in no closed ring");
			}
		}
	}

	/**
	 * Swaps ids and coordinates pairwise from both ends, in place; the middle node of an
	 * odd-length way stays where it is.
	 */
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
}
