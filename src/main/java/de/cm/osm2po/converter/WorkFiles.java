/*
 * Names, opens and creates the work files, and reads and writes their records. create writes the
 * magic and the type as strings before any record, and open reads them back and refuses a
 * different type. Records then follow until end of file, with no count. Tiles hold bare id, lat,
 * lon triples, and way files hold WayRecords.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The work files of the conversion in [workDir]/[prefix]_[name].2po. Each starts with "2po" and
 * its type, so it can be read back without knowing its name.
 */
public final class WorkFiles {

	public static final String MAGIC = "2po";
	public static final String TILE = "tile";
	public static final String WAYS = "ways";
	public static final String JOINED = "joined";
	public static final String SEGMENTS = "segments";
	public static final String GRAPH = "graph";
	public static final String RELATIONS = "relations";
	public static final String BOUNDARIES = "boundaries";

	private WorkFiles() {
	}

	public static File file(Config config, String name) {
		// For example, workDir osm, prefix osm and name ways give osm/osm_ways.2po.
		return new File(config.getWorkDir(), config.getPrefix() + "_" + name + ".2po");
	}

	/**
	 * @return the tile files of the Tiler, sorted by name
	 */
	public static File[] tileFiles(Config config) {
		String start = config.getPrefix() + "_" + TILE + "_";
		File[] tiles = config.getWorkDir().listFiles((dir, name) -> name.startsWith(start) && name.endsWith(".2po"));
		// listFiles returns null when the work directory does not exist yet.
		tiles = null == tiles ? new File[0] : tiles;
		// Sorting is by name, so a tile row _10_ comes before _9_.
		Arrays.sort(tiles);
		return tiles;
	}

	public static OutStream create(File file, String type) throws IOException {
		// getAbsoluteFile gives a bare file name a parent, so its directory can be created.
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutStream out = new OutStreamDisk(file);
		new VarString(MAGIC).writeToStream(out);
		new VarString(type).writeToStream(out);
		return out;
	}

	/**
	 * Opens a work file and checks its type.
	 */
	public static InStream open(File file, String type) throws IOException {
		InStream in = new InStreamDisk(file);
		String found = readType(in, file);
		if (!type.equals(found)) {
			// The stream is closed before throwing, since the caller never receives it.
			in.close();
			throw new IOException(file + " is a " + found + " file, not " + type);
		}
		return in;
	}

	/**
	 * @return the type written at the start of the file
	 */
	public static String readType(InStream in, File file) throws IOException {
		// An empty file, or one without the magic, is rejected.
		if (in.isEof() || !MAGIC.equals(new VarString().readFromStream(in).toString())) {
			throw new IOException(file + " is no 2po file");
		}
		return new VarString().readFromStream(in).toString();
	}

	public static void writeNode(OutStream out, long id, double lat, double lon) {
		VarNum.writeUnsigned(id, out);
		out.writeDouble(lat);
		out.writeDouble(lon);
	}

	/**
	 * Reads the nodes of a tile file into the map, id to {lat, lon}.
	 */
	public static Map<Long, double[]> readTile(File tile, Map<Long, double[]> nodes) throws IOException {
		InStream in = open(tile, TILE);
		while (!in.isEof()) {
			// Java evaluates array initialisers left to right, so lat is read before lon, in the
			// order writeNode wrote them. A repeated id replaces the earlier entry.
			nodes.put(VarNum.readUnsigned(in), new double[] {in.readDouble(), in.readDouble()});
		}
		in.close();
		return nodes;
	}

	public static List<WayRecord> readWays(File file, String type) throws IOException {
		List<WayRecord> ways = new ArrayList<>();
		InStream in = open(file, type);
		while (!in.isEof()) {
			ways.add(new WayRecord().readFromStream(in));
		}
		in.close();
		return ways;
	}

	public static void writeWays(File file, String type, List<WayRecord> ways) throws IOException {
		OutStream out = create(file, type);
		for (WayRecord way : ways) {
			way.writeToStream(out);
		}
		out.close();
	}
}
