package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default parser handler. Writes every node into the tile of a grid of tileSize degrees
 * ([prefix]_tile_[row]_[col].2po) and the routable ways into [prefix]_ways.2po. A way is routable
 * when way.highway.[its highway value]=[clazz],[km/h] is set.
 */
public class Tiler implements OsmParserHandler {

	private Config config;
	private Log log;
	private double tileSize;
	private Map<String, OutStream> tiles;
	private List<WayRecord> ways;
	private long nNodes;

	@Override
	public void open(Config config) throws Exception {
		this.config = config;
		this.log = config.getLog();
		this.tileSize = Double.parseDouble(config.getProperty("tileSize", "1.0"));
		this.tiles = new HashMap<>();
		this.ways = new ArrayList<>();
		for (File old : WorkFiles.tileFiles(config)) {
			old.delete();
		}
	}

	@Override
	public void node(long id, double lat, double lon, Map<String, String> tags) throws Exception {
		String key = (int) Math.floor(lat / tileSize) + "_" + (int) Math.floor(lon / tileSize);
		OutStream tile = tiles.get(key);
		if (null == tile) {
			tile = WorkFiles.create(WorkFiles.file(config, WorkFiles.TILE + "_" + key), WorkFiles.TILE);
			tiles.put(key, tile);
		}
		WorkFiles.writeNode(tile, id, lat, lon);
		if (++nNodes % 100_000 == 0) {
			log.progress("Tiler " + nNodes + " nodes");
		}
	}

	@Override
	public void way(long id, long[] nodeIds, Map<String, String> tags) throws Exception {
		String highway = tags.get("highway");
		String rule = null == highway ? null : config.getProperty("way.highway." + highway);
		if (null == rule || nodeIds.length < 2) {
			return;
		}
		String[] clazzKmh = rule.split(",");
		String oneway = tags.getOrDefault("oneway", "");
		byte dir = 0;
		if ("yes".equals(oneway) || "true".equals(oneway) || "1".equals(oneway)) {
			dir = 1;
		} else if ("-1".equals(oneway)) {
			dir = -1;
		}
		ways.add(new WayRecord(id, tags.get("name"), Integer.parseInt(clazzKmh[0].trim()),
				Integer.parseInt(clazzKmh[1].trim()), dir, nodeIds));
	}

	@Override
	public void relation(long id, String[] memberTypes, long[] memberIds, String[] memberRoles, Map<String, String> tags) {
	}

	@Override
	public void close() throws Exception {
		for (OutStream tile : tiles.values()) {
			tile.close();
		}
		WorkFiles.writeWays(WorkFiles.file(config, WorkFiles.WAYS), WorkFiles.WAYS, ways);
		log.info("Tiler wrote " + nNodes + " nodes into " + tiles.size() + " tiles and kept " + ways.size() + " ways");
	}
}
