/*
 * Converts a small OSM XML fixture with Main and checks the graph file it produces: vertex and
 * edge counts, bounds, directions, lengths, costs and classes. It then checks that other command
 * letters give byte-identical graphs with different intermediate files, that input can come from
 * stdin, and that an unknown source format ends the run. convert and OSM are shared with other
 * tests.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.MainTest.runMain;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.extensions.BndExtensionTest;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.routing.Graph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConversionTest {

	/**
	 * A square 1-2-3-4 with a tail 2-6: way 101 (2 to 3) is a oneway, 103 (4 to 1) a reverse
	 * oneway, 104 no highway; node 5 is used by no kept way, node 7 lies inside way 100.
	 */
	public static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
			+ " <node id='1' lat='52.00' lon='13.00'/>\n <node id='2' lat='52.00' lon='13.01'/>\n"
			+ " <node id='3' lat='52.01' lon='13.01'/>\n <node id='4' lat='52.01' lon='13.00'/>\n"
			+ " <node id='5' lat='52.005' lon='13.005'><tag k='amenity' v='bench'/></node>\n"
			+ " <node id='6' lat='52.00' lon='13.02'/>\n <node id='7' lat='52.00' lon='13.005'/>\n"
			+ " <way id='100'><nd ref='1'/><nd ref='7'/><nd ref='2'/><tag k='highway' v='residential'/><tag k='name' v='A'/></way>\n"
			+ " <way id='101'><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>\n"
			+ " <way id='102'><nd ref='3'/><nd ref='4'/><tag k='highway' v='primary'/></way>\n"
			+ " <way id='103'><nd ref='4'/><nd ref='1'/><tag k='highway' v='service'/><tag k='oneway' v='-1'/></way>\n"
			+ " <way id='104'><nd ref='1'/><nd ref='5'/><nd ref='3'/><tag k='building' v='yes'/></way>\n"
			+ " <way id='105'><nd ref='2'/><nd ref='6'/><tag k='highway' v='residential'/></way>\n</osm>\n";

	/** Converts OSM with cmd=tjsg into dir/t_2po.gph and returns the graph file. */
	public static File convert(File dir, String osm, String... extra) throws Exception {
		// The command letters and the prefix t are fixed. extra follows them, so a later cmd such
		// as cmd=tzjsg takes effect, as the differing dumps below show.
		File osmFile = new File(dir, "t.osm");
		Files.writeString(osmFile.toPath(), osm);
		String[] args = {"cmd=tjsg", "prefix=t", "workDir=" + dir, osmFile.getPath()};
		runMain(ArrayUtils.stringArrayConcat(args, extra));
		return new File(dir, "t_2po.gph");
	}

	@Test
	void convertsOsmIntoTheExpectedGraph(@TempDir File dir) throws Exception {
		// The five vertices are nodes 1, 2, 3, 4 and 6. Node 5 lies on no kept way and node 7 is
		// inside way 100, so neither becomes a vertex. Way 104 has no highway tag, which leaves
		// five edges.
		Graph g = new Graph(convert(dir, OSM), Log.empty(), 1, false, null);
		assertEquals(5, g.getVertexCount());
		assertEquals(5, g.getEdgeCount());
		assertArrayEquals(new double[] {52.0, 13.0, 52.01, 13.02},
				new double[] {g.getMinLat(), g.getMinLon(), g.getMaxLat(), g.getMaxLon()});
		// Indexed by way id minus 100, so slot 4, for way 104, stays 0 and is never read.
		int[] byWay = new int[6];
		for (int e = 0; e < g.getEdgeCount(); e++) {
			byWay[(int) g.getEdgeWayId(e) - 100] = e;
		}
		int a = byWay[0];
		assertEquals(1L, g.getVertexOsmId(g.getEdgeSourceId(a)));
		assertEquals(2L, g.getVertexOsmId(g.getEdgeTargetId(a)));
		assertEquals("A", g.getEdgeName(a));
		// Six values for the three nodes 1, 7 and 2 of way 100.
		assertEquals(6, g.getEdgeCoords(a).length);
		// 0.01 degree of longitude at 52 degrees north is about 1.1119 km times cos 52°, which is
		// about 0.6157, giving 0.6846 km.
		assertEquals(0.6846, g.getEdgeLength(a), 1e-4);
		// The cost is hours at 40 km/h, the speed the segment dump below also shows for a
		// residential way.
		assertEquals(0.6846 / 40, g.getEdgeCost(a), 1e-6);
		assertEquals(g.getEdgeCost(a), g.getEdgeReverseCost(a));
		// Way 101 is a oneway, so its reverse cost is -1.
		assertEquals(-1d, g.getEdgeReverseCost(byWay[1]));
		// oneway=-1 on 4 to 1 becomes an edge from 1 to 4 with no way back
		int rev = byWay[3];
		assertEquals(1L, g.getVertexOsmId(g.getEdgeSourceId(rev)));
		assertEquals(4L, g.getVertexOsmId(g.getEdgeTargetId(rev)));
		assertEquals(-1d, g.getEdgeReverseCost(rev));
		// 0.01 degree of latitude is about 1.1119 km, taken here at 30 km/h.
		assertEquals(1.1119 / 30, g.getEdgeCost(rev), 1e-5);
		assertEquals(15, g.getEdgeClazz(byWay[2]));
	}

	@Test
	void compressorAndMergerGiveTheSameGraphAndDumpShowsRecords(@TempDir File dir) throws Exception {
		// The plain conversion is the reference that the other command letters must match byte for
		// byte.
		byte[] plain = Files.readAllBytes(convert(dir, OSM).toPath());
		File tile = WorkFiles.tileFiles(new Config(new String[] {"prefix=t", "workDir=" + dir}))[0];
		// After a plain run, the first tile still holds node 5, which no kept way uses.
		assertTrue(runMain("cmd=d", tile.getPath()).contains("node 5 52.005 13.005"));

		// With z the graph is unchanged, but the tile now keeps node 7 and drops node 5.
		assertArrayEquals(plain, Files.readAllBytes(convert(dir, OSM, "cmd=tzjsg").toPath()));
		String dump = runMain("cmd=d", tile.getPath());
		assertTrue(dump.contains("node 7 52.0 13.005"), dump);
		assertFalse(dump.contains("node 5 "), dump);

		// With m the graph is unchanged, and the segments file lists way 101 with its class,
		// speed, oneway flag and node ids.
		assertArrayEquals(plain, Files.readAllBytes(convert(dir, OSM, "cmd=tmsg").toPath()));
		dump = runMain("cmd=d", new File(dir, "t_segments.2po").getPath());
		assertTrue(dump.contains("way 101 '' clazz=41 kmh=40 oneway=1 nodes=[2, 3]"), dump);

		// The boundary fixture gives a .bnd file whose dump lists both boundaries with their
		// bounding boxes and no ways.
		convert(dir, BndExtensionTest.OSM);
		dump = runMain("cmd=d", new File(dir, "t_2po.bnd").getPath());
		assertTrue(dump.contains("boundary 301 'Land' clazz=4 bounds=52.0 13.0 52.1 13.1"), dump);
		assertTrue(dump.contains("boundary 302 'Kreis' clazz=6 bounds=52.02 13.02 52.05 13.05"), dump);
		assertFalse(dump.contains("way "), dump);
	}

	@Test
	void readsOsmFromStdin(@TempDir File dir) throws Exception {
		InputStream in = System.in;
		// Without a source file argument, the OSM is read from stdin; System.in is restored in
		// finally.
		System.setIn(new ByteArrayInputStream(OSM.getBytes(StandardCharsets.UTF_8)));
		try {
			runMain("cmd=tjsg", "prefix=s", "workDir=" + dir);
		} finally {
			System.setIn(in);
		}
		assertEquals(5, new Graph(new File(dir, "s_2po.gph"), Log.empty(), 1, false, null).getEdgeCount());
	}

	@Test
	void unknownSourceFormatEndsTheRunWithAnError(@TempDir File dir) throws Exception {
		File pbf = new File(dir, "map.pbf");
		Files.writeString(pbf.toPath(), OSM);
		// A child JVM is used because the failure ends the process; XML content under a .pbf name
		// finds no parser.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), "cmd=tjsg", "workDir=" + dir, pbf.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// An exit code of -1 is seen as 255, and no osm_2po.gph is written.
		assertEquals(255, p.waitFor(), out);
		assertTrue(out.contains("FATAL") && out.contains("No parser for"), out);
		assertFalse(new File(dir, "osm_2po.gph").exists());
	}
}
