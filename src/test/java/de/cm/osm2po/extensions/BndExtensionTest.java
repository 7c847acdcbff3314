/*
 * Builds a graph with the boundary extension from a fixture of two administrative areas and a
 * route relation. BndExtension is then asked which polygons contain a point or touch a set of
 * zones, optionally filtered by class, and the geo service command must answer the same. names
 * turns a result into a sorted string, so the order of results does not matter.
 */
package de.cm.osm2po.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cm.osm2po.converter.ConversionTest;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceTest;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BndExtensionTest {

	/**
	 * Land (admin_level 4): 52.0-52.1 / 13.0-13.1 with a hole 52.07-52.09 / 13.07-13.09. Kreis
	 * (admin_level 6): 52.02-52.05 / 13.02-13.05, of two ways, one of them a road.
	 */
	public static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
			+ " <node id='11' lat='52.0' lon='13.0'/><node id='12' lat='52.0' lon='13.1'/>\n"
			+ " <node id='13' lat='52.1' lon='13.1'/><node id='14' lat='52.1' lon='13.0'/>\n"
			+ " <node id='21' lat='52.07' lon='13.07'/><node id='22' lat='52.07' lon='13.09'/>\n"
			+ " <node id='23' lat='52.09' lon='13.09'/><node id='24' lat='52.09' lon='13.07'/>\n"
			+ " <node id='31' lat='52.02' lon='13.02'/><node id='32' lat='52.02' lon='13.05'/>\n"
			+ " <node id='33' lat='52.05' lon='13.05'/><node id='34' lat='52.05' lon='13.02'/>\n"
			+ " <node id='41' lat='52.2' lon='13.2'/><node id='42' lat='52.2' lon='13.21'/>\n"
			+ " <way id='201'><nd ref='11'/><nd ref='12'/><nd ref='13'/><nd ref='14'/><nd ref='11'/></way>\n"
			+ " <way id='202'><nd ref='21'/><nd ref='22'/><nd ref='23'/><nd ref='24'/><nd ref='21'/></way>\n"
			+ " <way id='203'><nd ref='31'/><nd ref='32'/><nd ref='33'/><tag k='highway' v='residential'/></way>\n"
			+ " <way id='204'><nd ref='31'/><nd ref='34'/><nd ref='33'/></way>\n"
			+ " <way id='205'><nd ref='41'/><nd ref='42'/><tag k='highway' v='residential'/></way>\n"
			+ " <relation id='301'><member type='way' ref='201' role='outer'/><member type='way' ref='202' role='inner'/>"
			+ "<tag k='type' v='boundary'/><tag k='admin_level' v='4'/><tag k='name' v='Land'/></relation>\n"
			+ " <relation id='302'><member type='way' ref='203' role='outer'/><member type='way' ref='204' role='outer'/>"
			+ "<member type='node' ref='33' role='admin_centre'/><tag k='type' v='multipolygon'/><tag k='boundary' v='administrative'/>"
			+ "<tag k='admin_level' v='6'/><tag k='name' v='Kreis'/></relation>\n"
			+ " <relation id='303'><member type='way' ref='205' role='outer'/><tag k='type' v='route'/></relation>\n</osm>\n";

	/**
	 * Each polygon becomes its name, clazz and id, e.g. Land4#301, sorted and comma-joined; an
	 * empty array gives an empty string.
	 */
	static String names(OsmPolygon[] polygons) {
		return Arrays.stream(polygons).map(p -> p.getName() + p.getClazz() + "#" + p.getId()).sorted().collect(Collectors.joining(","));
	}

	@Test
	void findsThePolygonsOfAPointAndOfZones(@TempDir File dir) throws Exception {
		// Kreis's ring is closed from two open ways that both run from node 31 to node 33, one of
		// them the road 203.
		Graph graph = new Graph(ConversionTest.convert(dir, OSM), Log.empty(), 0x81, false, null);
		assertEquals(2, graph.getEdgeCount()); // roads 203 and 205; boundary ways are no edges
		BndExtension bnd = graph.getBndExtension();
		// 52.03, 13.03 lies inside Kreis and inside Land outside its hole, so both match; the
		// predicate for 4 keeps only Land.
		assertEquals("Kreis6#302,Land4#301", names(bnd.findByCoordinate(52.03, 13.03, null)));
		assertEquals("Land4#301", names(bnd.findByCoordinate(52.03, 13.03, new ClazzFlagPredicate(4))));
		// 52.06, 13.06 is north-east of Kreis but still inside Land.
		assertEquals("Land4#301", names(bnd.findByCoordinate(52.06, 13.06, null)));
		// 52.08, 13.08 falls in the hole formed by way 202, so even Land does not match.
		assertEquals("", names(bnd.findByCoordinate(52.08, 13.08, null)));
		// 52.2, 13.2 is the start of way 205, whose route relation 303 is not a boundary.
		assertEquals("", names(bnd.findByCoordinate(52.2, 13.2, null)));

		int[] allZones = IntStream.range(0, 16 * 16).toArray(); // bnd.zones=16
		// Across all 256 zones both polygons appear, and ClazzFlagPredicate(6, 8) keeps only
		// Kreis.
		assertEquals("Kreis6#302,Land4#301", names(bnd.findByZones(allZones, null)));
		assertEquals("Kreis6#302", names(bnd.findByZones(allZones, new ClazzFlagPredicate(6, 8))));
		// the north-east corner zone touches only the Land's bounding box
		assertEquals("Land4#301", names(bnd.findByZones(new int[] {255}, null)));
	}

	@Test
	void geoHandlerAnswersTheSamePolygons(@TempDir File dir) throws Exception {
		// The service is started on the same fixture with graph.support.extensions=true.
		int port = ServiceTest.startServiceOn(dir, OSM, "graph.support.extensions=true");
		// The answer lists id, name and clazz in id order. clazz=4 filters the way
		// ClazzFlagPredicate(4) does, and a point in the hole gives an empty array.
		assertEquals("[{\"id\":301,\"name\":\"Land\",\"clazz\":4},{\"id\":302,\"name\":\"Kreis\",\"clazz\":6}]",
				ServiceTest.get(port, "/?cmd=geo&pos=52.03:13.03").body());
		assertEquals("[{\"id\":301,\"name\":\"Land\",\"clazz\":4}]", ServiceTest.get(port, "/?cmd=geo&pos=52.03:13.03&clazz=4").body());
		assertEquals("[]", ServiceTest.get(port, "/?cmd=geo&pos=52.08:13.08").body());
	}
}
