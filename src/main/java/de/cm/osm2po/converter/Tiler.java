/*
 * Receives the parser's callbacks between open and close. Nodes go straight into one open stream
 * per tile. Routable ways, the node ids of every way and the boundary relations are held in memory
 * until close. close then writes the relations file and adds each member way found in allWays as a
 * speed-0 way, which later steps treat as boundary material, before writing the ways file.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
	/**
	 * Node ids of every way seen, routable or not, so close can resolve relation members.
	 */
	private Map<Long, long[]> allWays;
	private List<RelationRecord> relations;
	private long nNodes;

	@Override
	public void open(Config config) throws Exception {
		this.config = config;
		this.log = config.getLog();
		this.tileSize = Double.parseDouble(config.getProperty("tileSize", "1.0"));
		this.tiles = new HashMap<>();
		this.ways = new ArrayList<>();
		this.allWays = new HashMap<>();
		this.relations = new ArrayList<>();
		// Tiles from an earlier run are deleted, because later steps read every tile file present.
		for (File old : WorkFiles.tileFiles(config)) {
			old.delete();
		}
	}

	@Override
	public void node(long id, double lat, double lon, Map<String, String> tags) throws Exception {
		// floor, not truncation: with tileSize 1.0, lat 52.5 and lon 13.4 give 52_13, and lat -0.5
		// gives row -1.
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
		// Stored before the filter, so members of a boundary relation are found even when they are
		// not highways.
		allWays.put(id, nodeIds);
		String highway = tags.get("highway");
		String rule = null == highway ? null : config.getProperty("way.highway." + highway);
		if (null == rule || nodeIds.length < 2) {
			return;
		}
		// For example, way.highway.primary=11,80 gives clazz 11 and 80 km/h.
		String[] clazzKmh = rule.split(",");
		String oneway = tags.getOrDefault("oneway", "");
		byte dir = 0;
		// yes, true and 1 mean forward only, -1 means reverse only, and any other value means both
		// ways.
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
		String type = tags.get("type");
		// Kept: type=boundary, or type=multipolygon with a boundary tag.
		if (!"boundary".equals(type) && !("multipolygon".equals(type) && tags.containsKey("boundary"))) {
			return;
		}
		RelationRecord rel = new RelationRecord();
		rel.id = id;
		rel.name = tags.get("name");
		try {
			// A missing admin_level gives 0; a non-numeric one is warned about and leaves clazz at
			// 0.
			rel.clazz = Integer.parseInt(tags.getOrDefault("admin_level", "0").trim());
		} catch (NumberFormatException e) {
			log.warn("Relation " + id + " has admin_level " + tags.get("admin_level"));
		}
		List<Integer> wayMembers = new ArrayList<>();
		for (int i = 0; i < memberIds.length; i++) {
			if ("way".equals(memberTypes[i])) {
				wayMembers.add(i);
			}
		}
		rel.wayIds = new long[wayMembers.size()];
		rel.roles = new String[wayMembers.size()];
		for (int i = 0; i < rel.wayIds.length; i++) {
			rel.wayIds[i] = memberIds[wayMembers.get(i)];
			rel.roles[i] = memberRoles[wayMembers.get(i)];
		}
		relations.add(rel);
	}

	@Override
	public void close() throws Exception {
		for (OutStream tile : tiles.values()) {
			tile.close();
		}
		Set<Long> members = new HashSet<>();
		OutStream out = WorkFiles.create(WorkFiles.file(config, WorkFiles.RELATIONS), WorkFiles.RELATIONS);
		for (RelationRecord rel : relations) {
			rel.writeToStream(out);
			for (long wayId : rel.wayIds) {
				long[] nodeIds = allWays.get(wayId);
				// members.add keeps a way shared by several relations from being added twice. A
				// member not in allWays is skipped.
				if (nodeIds != null && members.add(wayId)) {
					ways.add(new WayRecord(wayId, null, 0, 0, (byte) 0, nodeIds));
				}
			}
		}
		out.close();
		WorkFiles.writeWays(WorkFiles.file(config, WorkFiles.WAYS), WorkFiles.WAYS, ways);
		log.info("Tiler wrote " + nNodes + " nodes into " + tiles.size() + " tiles and kept " + ways.size() + " ways, " + relations.size() + " boundaries");
	}
}
