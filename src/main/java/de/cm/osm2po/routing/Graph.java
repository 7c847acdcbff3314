/*
 * Loads a graph file into parallel arrays indexed by vertex id and edge id, and builds for each
 * vertex the list of edges that can be taken from it. The constructor reads the bounding box, then
 * the vertices (OSM id, lat, lon), then the edges (endpoints, length, costs, class, way id, name,
 * points). While it reads the edges it counts how many edges leave each vertex, so a second pass
 * can fill adjacency arrays of exact size. An edge with a reverse cost of 0 or more is listed at
 * both its source and its target. The getters read the arrays by id, and the two find methods scan
 * everything to snap a coordinate onto the graph.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.converter.WayRecord;
import de.cm.osm2po.converter.WorkFiles;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The graph that the GraphBuilder wrote, held in memory. Vertices and edges are numbered from 0.
 * An edge leads from source to target at cost; with a reverse cost of -1 it has no way back.
 */
public class Graph extends AbstractGraph {

	private double minLat, minLon, maxLat, maxLon;
	private long[] vertexOsmIds;
	private double[] vertexLats, vertexLons;
	private int[] edgeSources, edgeTargets, edgeClazzes;
	private long[] edgeWayIds;
	private double[] edgeLengths, edgeCosts, edgeReverseCosts;
	private String[] edgeNames;
	private double[][] edgeCoords;
	private int[][] outgoingEdges;
	private BndExtension bndExtension;

	/**
	 * @param supports bit flags of the features to load (see Osm2poService); of them, 0x80 opens
	 *                 the boundaries beside the graph file
	 * @param props    not read
	 */
	public Graph(File graphFile, Log log, int supports, boolean ignored, Props props) {
		try {
			InStream in = WorkFiles.open(graphFile, WorkFiles.GRAPH);
			minLat = in.readDouble();
			minLon = in.readDouble();
			maxLat = in.readDouble();
			maxLon = in.readDouble();
			// Counts are unsigned varints cast to int, and the reads must follow the file's field
			// order exactly, or every later read is misaligned.
			int nVertices = (int) VarNum.readUnsigned(in);
			vertexOsmIds = new long[nVertices];
			vertexLats = new double[nVertices];
			vertexLons = new double[nVertices];
			for (int v = 0; v < nVertices; v++) {
				vertexOsmIds[v] = VarNum.readUnsigned(in);
				vertexLats[v] = in.readDouble();
				vertexLons[v] = in.readDouble();
			}
			int nEdges = (int) VarNum.readUnsigned(in);
			edgeSources = new int[nEdges];
			edgeTargets = new int[nEdges];
			edgeLengths = new double[nEdges];
			edgeCosts = new double[nEdges];
			edgeReverseCosts = new double[nEdges];
			edgeClazzes = new int[nEdges];
			edgeWayIds = new long[nEdges];
			edgeNames = new String[nEdges];
			edgeCoords = new double[nEdges][];
			// Holds the number of edges that leave each vertex, counted while reading, so
			// outgoingEdges can be sized before it is filled.
			int[] nOut = new int[nVertices];
			for (int e = 0; e < nEdges; e++) {
				edgeSources[e] = (int) VarNum.readUnsigned(in);
				edgeTargets[e] = (int) VarNum.readUnsigned(in);
				edgeLengths[e] = in.readDouble();
				edgeCosts[e] = in.readDouble();
				edgeReverseCosts[e] = in.readDouble();
				edgeClazzes[e] = (int) VarNum.readUnsigned(in);
				// The speed is read only to move past it in the stream; it is not stored.
				VarNum.readUnsigned(in); // km/h
				edgeWayIds[e] = VarNum.readUnsigned(in);
				edgeNames[e] = new VarString().readFromStream(in).toString();
				// The stored count is of points, and each point takes two doubles, lat then lon.
				edgeCoords[e] = new double[2 * (int) VarNum.readUnsigned(in)];
				for (int i = 0; i < edgeCoords[e].length; i++) {
					edgeCoords[e][i] = in.readDouble();
				}
				nOut[edgeSources[e]]++;
				// A reverse cost of -1 marks a oneway, and only such an edge is left out at its
				// target; a reverse cost of 0 still counts as two-way.
				if (edgeReverseCosts[e] >= 0d) {
					nOut[edgeTargets[e]]++;
				}
			}
			in.close();
			outgoingEdges = new int[nVertices][];
			for (int v = 0; v < nVertices; v++) {
				outgoingEdges[v] = new int[nOut[v]];
			}
			// The counters are reused as the next free slot of each vertex, and edges are placed
			// in id order, so each list is ascending. Example: edge 0 runs 1→2 both ways and edge
			// 1 runs 2→3 oneway; the counts are [0,1,2,0] and vertex 2 gets [0,1].
			Arrays.fill(nOut, 0);
			for (int e = 0; e < nEdges; e++) {
				outgoingEdges[edgeSources[e]][nOut[edgeSources[e]]++] = e;
				if (edgeReverseCosts[e] >= 0d) {
					outgoingEdges[edgeTargets[e]][nOut[edgeTargets[e]]++] = e;
				}
			}
			log.info("Graph " + graphFile + " with " + nVertices + " vertices and " + nEdges + " edges");
			// The boundaries are only opened when bit 0x80 is set; otherwise bndExtension stays
			// null.
			if ((supports & 0x80) != 0) {
				bndExtension = new BndExtension();
				bndExtension.open(findBndFile(graphFile), log);
			}
		} catch (IOException e) {
			// Wraps the checked exception, so the constructor declares no IOException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the boundaries beside a graph file: x.gph gives x.bnd
	 */
	public static File findBndFile(File graphFile) {
		String name = graphFile.getName();
		// Requiring dot > 0 keeps a leading dot: ".gph" gives ".gph.bnd", and "graph" with no dot
		// gives "graph.bnd".
		int dot = name.lastIndexOf('.');
		// getAbsoluteFile gives a bare file name a parent directory, so the .bnd file is looked
		// for in the working directory.
		return new File(graphFile.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".bnd");
	}

	/**
	 * @return the boundaries, or null unless the graph was opened with supports bit 0x80
	 */
	public BndExtension getBndExtension() {
		return bndExtension;
	}

	public double getMinLat() {
		return minLat;
	}

	public double getMinLon() {
		return minLon;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public int getVertexCount() {
		return vertexLats.length;
	}

	public double getVertexLat(int v) {
		return vertexLats[v];
	}

	public double getVertexLon(int v) {
		return vertexLons[v];
	}

	public long getVertexOsmId(int v) {
		return vertexOsmIds[v];
	}

	/**
	 * @return the edges that leave the vertex, forward or, where allowed, backward
	 */
	public int[] getOutgoingEdges(int v) {
		return outgoingEdges[v];
	}

	public int getEdgeCount() {
		return edgeSources.length;
	}

	public int getEdgeSourceId(int e) {
		return edgeSources[e];
	}

	public int getEdgeTargetId(int e) {
		return edgeTargets[e];
	}

	/**
	 * @return the length in km
	 */
	public double getEdgeLength(int e) {
		return edgeLengths[e];
	}

	/**
	 * @return hours from source to target
	 */
	public double getEdgeCost(int e) {
		return edgeCosts[e];
	}

	/**
	 * @return hours from target to source, or -1 for a oneway
	 */
	public double getEdgeReverseCost(int e) {
		return edgeReverseCosts[e];
	}

	public int getEdgeClazz(int e) {
		return edgeClazzes[e];
	}

	public long getEdgeWayId(int e) {
		return edgeWayIds[e];
	}

	public String getEdgeName(int e) {
		return edgeNames[e];
	}

	/**
	 * @return lat, lon, lat, lon ... from source to target
	 */
	public double[] getEdgeCoords(int e) {
		return edgeCoords[e];
	}

	/**
	 * Scans every vertex by great-circle km. It returns -1 only when there are no vertices, and on
	 * a tie the strict < keeps the lower id.
	 */
	public int findClosestVertex(double lat, double lon) {
		int best = -1;
		double bestDist = Double.MAX_VALUE;
		for (int v = 0; v < vertexLats.length; v++) {
			double d = WayRecord.distanceKm(lat, lon, vertexLats[v], vertexLons[v]);
			if (d < bestDist) {
				bestDist = d;
				best = v;
			}
		}
		return best;
	}

	/**
	 * Projects the point onto the closest edge (planar, with longitudes scaled by cos(lat)).
	 *
	 * @return {edge id, fraction of the edge's length from its source, lat, lon} or null
	 */
	public double[] findClosestEdgePoint(double lat, double lon) {
		double[] best = null;
		double bestDist = Double.MAX_VALUE;
		// Longitude differences are scaled by the cosine of the query latitude to roughly match
		// their ground length; at 60° they count half.
		double scale = Math.cos(Math.toRadians(lat));
		for (int e = 0; e < edgeCoords.length; e++) {
			double[] c = edgeCoords[e];
			double along = 0d;
			// Index i is the end of a segment and i-2 its start; an edge with fewer than two
			// points has no segment and can never win.
			for (int i = 2; i < c.length; i += 2) {
				double dx = (c[i + 1] - c[i - 1]) * scale, dy = c[i] - c[i - 2];
				double len2 = dx * dx + dy * dy;
				// t is where the point projects along the segment in scaled degrees; a segment of
				// zero length gives 0, its start.
				double t = len2 > 0d ? ((lon - c[i - 1]) * scale * dx + (lat - c[i - 2]) * dy) / len2 : 0d;
				// Clamping keeps the projected point on the segment rather than on its extension.
				t = Math.max(0d, Math.min(1d, t));
				double pLat = c[i - 2] + t * (c[i] - c[i - 2]), pLon = c[i - 1] + t * (c[i + 1] - c[i - 1]);
				// The projection only picks the point on each segment; candidates are compared by
				// the km distance from distanceKm.
				double d = WayRecord.distanceKm(lat, lon, pLat, pLon);
				double segKm = WayRecord.distanceKm(c[i - 2], c[i - 1], c[i], c[i + 1]);
				if (d < bestDist) {
					bestDist = d;
					// best[1] holds km from the edge's source until the edge is done, because the
					// edge's total length is not known yet.
					best = new double[] {e, along + t * segKm, pLat, pLon};
				}
				along += segKm;
			}
			// Only the winner of the edge just scanned is converted to a fraction. Example: 0.3 km
			// along a 1.2 km edge gives 0.25; a zero-length edge gives 0.
			if (best != null && best[0] == e) {
				best[1] = along > 0d ? best[1] / along : 0d;
			}
		}
		return best;
	}

	/**
	 * Only the adjacency and geometry are dropped; after this getOutgoingEdges, getEdgeCoords and
	 * findClosestEdgePoint fail with NullPointerException, while the other getters still work.
	 */
	public void close() {
		outgoingEdges = null;
		edgeCoords = null;
	}
}
