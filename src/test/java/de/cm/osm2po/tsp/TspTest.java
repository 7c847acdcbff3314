/*
 * Runs the tour solver on a small map two ways: end to end through the service, where visits
 * rebuilds the visit order and distance from the CSV legs, and directly on Tsp2po's matrix and
 * solver over a graph converted from the same XML. The oneway side makes costs depend on
 * direction.
 */
package de.cm.osm2po.tsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.converter.ConversionTest;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TspTest {

	/**
	 * A rectangle A(0) B(1) C(2) D(3), 1.368 km east-west and 1.112 km north-south, whose side
	 * C to D is a oneway; E(4) and F(5) lie apart from it.
	 */
	static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
			+ " <node id='1' lat='52.00' lon='13.00'/>\n <node id='2' lat='52.00' lon='13.02'/>\n"
			+ " <node id='3' lat='52.01' lon='13.02'/>\n <node id='4' lat='52.01' lon='13.00'/>\n"
			+ " <node id='5' lat='52.10' lon='13.10'/>\n <node id='6' lat='52.10' lon='13.11'/>\n"
			+ " <way id='1'><nd ref='1'/><nd ref='2'/><tag k='highway' v='residential'/></way>\n"
			+ " <way id='2'><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/></way>\n"
			+ " <way id='3'><nd ref='3'/><nd ref='4'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>\n"
			+ " <way id='4'><nd ref='4'/><nd ref='1'/><tag k='highway' v='residential'/></way>\n"
			+ " <way id='5'><nd ref='5'/><nd ref='6'/><tag k='highway' v='residential'/></way>\n</osm>\n";

	/** @return the source of each leg and the target of the last, and the summed km */
	static List<String> visits(String csv, double[] km) {
		// Columns 3, 4 and 5 hold a leg's source, target and km, and the header row starts with
		// seq; km is added onto km[0], so the caller resets it between tours.
		List<String> visits = new ArrayList<>();
		String last = null;
		for (String line : csv.split("\n")) {
			String[] cols = line.split(",");
			if (!"seq".equals(cols[0])) {
				visits.add(cols[3]);
				last = cols[4];
				km[0] += Double.parseDouble(cols[5]);
			}
		}
		visits.add(last);
		return visits;
	}

	@Test
	void toursThroughTheServiceInTheBestOrder(@TempDir File dir) throws Exception {
		int port = ServiceTest.startServiceOn(dir, OSM);
		// a path from A to D over both midpoints (points off the vertices, 6 and 7 in the overlay)
		double[] km = {0d};
		// Overlay numbers follow request order after the six vertices 0 to 5, so 52.01:13.01
		// becomes 6 and 52.0:13.01 becomes 7; the tour A 7 B C 6 D walks three sides, C to D with
		// the oneway.
		String csv = ServiceTest.get(port, "/?cmd=ft&tsp=0,52.01:13.01,2,52.0:13.01,1,3").body();
		assertEquals(List.of("0", "7", "1", "2", "6", "3"), visits(csv, km), csv);
		assertEquals(1.3690 + 1.1119 + 1.3689, km[0], 1e-3);

		// the ring returns to A and runs clockwise, as the oneway C to D allows
		km[0] = 0d;
		csv = ServiceTest.get(port, "/?cmd=ft&tsp=0,52.01:13.01,1,52.0:13.01,2,0&tspChain=nn").body();
		assertEquals(List.of("0", "7", "1", "2", "6", "3", "0"), visits(csv, km), csv);
		assertEquals(2 * 1.3690 + 2 * 1.1119, km[0], 1e-3);

		String geo = ServiceTest.get(port, "/?cmd=ft&tsp=0,52.0:13.01,1&format=geojson").body();
		// GeoJSON lists lon before lat, so the first leg runs from A to the midpoint of A to B.
		assertTrue(geo.startsWith("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":"
				+ "{\"type\":\"LineString\",\"coordinates\":[[13.0,52.0],[13.01,52.0]]}"), geo);

		// Vertex 4 lies on the separate way E to F, which no road links to the rectangle.
		assertEquals("{\"err\":9,\"http\":404,\"msg\":\"No round trip found\"}", ServiceTest.get(port, "/?cmd=ft&tsp=0,4,1").body());
	}

	@Test
	void onewayMakesTheMatrixAsymmetricAndTwoOptRepairsABadStart(@TempDir File dir) throws Exception {
		Graph graph = new Graph(ConversionTest.convert(dir, OSM), Log.empty(), 1, false, null);
		Tsp2po.Matrix mx = Tsp2po.createMatrix(graph, new int[] {0, 1, 2, 3}, Float.MAX_VALUE, Log.empty(), new Properties(), 100_000);
		assertFalse(TspUtils.isSymmetryGiven(mx.costs));
		// D to C must go around over A and B, three sides, while C to D takes one.
		assertTrue(mx.costs[3][2] > mx.costs[2][3]);
		// With false the order is not closed; with true, as below, it ends back at index 0.
		assertArrayEquals(new int[] {0, 1, 2, 3}, Tsp2po.solve(mx, Log.empty(), false, 0d, null));

		// as given, A D C B A runs against the oneway from D to C; 2-opt turns the ring around
		Tsp2po.Matrix ccw = Tsp2po.createMatrix(graph, new int[] {0, 3, 2, 1}, Float.MAX_VALUE, Log.empty(), new Properties(), 100_000);
		// Results are matrix indices, not vertices: on a matrix built from 0, 3, 2, 1, indices 0 3
		// 2 1 0 visit A B C D A with the oneway, and 0 1 2 3 0 below keep A D C B A.
		assertArrayEquals(new int[] {0, 3, 2, 1, 0}, Tsp2po.solve(ccw, Log.empty(), true, 0d, "2opt"));
		// unless the saving must be larger than the whole tour
		assertArrayEquals(new int[] {0, 1, 2, 3, 0}, Tsp2po.solve(ccw, Log.empty(), true, 1d, "2opt"));

		Tsp2po.Matrix apart = Tsp2po.createMatrix(graph, new int[] {0, 4}, Float.MAX_VALUE, Log.empty(), new Properties(), 100_000);
		// Without a path between two points the matrix holds NO_ROUTE and solve gives null.
		assertEquals(Tsp2po.NO_ROUTE, apart.costs[0][1]);
		assertEquals(null, Tsp2po.solve(apart, Log.empty(), true, 0d, null));
	}
}
