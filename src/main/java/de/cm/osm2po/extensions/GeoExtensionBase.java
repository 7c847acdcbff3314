package de.cm.osm2po.extensions;

import de.cm.osm2po.converter.WorkFiles;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Items with a geometry in a file beside the graph, held in memory as bytes, and a zone index: a
 * grid over the items' bounds whose zones list the items whose bounding box touches them.
 * Zones are numbered row * cols + col from the south-west.
 */
public abstract class GeoExtensionBase<T extends Var<T>> {

	private Log log = Log.empty();
	private double minLat, minLon, maxLat, maxLon;
	private int rows, cols;
	private int[] clazzes;
	private byte[][] items;
	private int[][] zones;

	/**
	 * Loads a file that write made.
	 */
	public GeoExtensionBase<T> open(File file, Log log) throws IOException {
		this.log = log;
		InStream in = WorkFiles.open(file, WorkFiles.BOUNDARIES);
		minLat = in.readDouble();
		minLon = in.readDouble();
		maxLat = in.readDouble();
		maxLon = in.readDouble();
		rows = (int) VarNum.readUnsigned(in);
		cols = (int) VarNum.readUnsigned(in);
		int n = (int) VarNum.readUnsigned(in);
		clazzes = new int[n];
		items = new byte[n][];
		for (int i = 0; i < n; i++) {
			clazzes[i] = (int) VarNum.readUnsigned(in);
			items[i] = new byte[(int) VarNum.readUnsigned(in)];
			for (int b = 0; b < items[i].length; b++) {
				items[i][b] = in.readByte();
			}
		}
		zones = new int[rows * cols][];
		for (int z = 0; z < zones.length; z++) {
			zones[z] = new int[(int) VarNum.readUnsigned(in)];
			for (int k = 0; k < zones[z].length; k++) {
				zones[z][k] = (int) VarNum.readUnsigned(in);
			}
		}
		in.close();
		log.info(getClass().getSimpleName() + " " + file + " with " + n + " items in " + rows + "x" + cols + " zones");
		return this;
	}

	/**
	 * @param bounds         {minLat, minLon, maxLat, maxLon} of each item
	 * @param zonesPerSide   rows and columns of the zone grid
	 */
	public static void write(File file, List<? extends Var<?>> items, int[] clazzes, List<double[]> bounds, int zonesPerSide) throws IOException {
		double[] all = {90d, 180d, -90d, -180d};
		for (double[] b : bounds) {
			all = new double[] {Math.min(all[0], b[0]), Math.min(all[1], b[1]), Math.max(all[2], b[2]), Math.max(all[3], b[3])};
		}
		List<List<Integer>> zoneLists = new ArrayList<>();
		for (int z = 0; z < zonesPerSide * zonesPerSide; z++) {
			zoneLists.add(new ArrayList<>());
		}
		for (int i = 0; i < bounds.size(); i++) {
			double[] b = bounds.get(i);
			for (int r = cell(b[0], all[0], all[2], zonesPerSide); r <= cell(b[2], all[0], all[2], zonesPerSide); r++) {
				for (int c = cell(b[1], all[1], all[3], zonesPerSide); c <= cell(b[3], all[1], all[3], zonesPerSide); c++) {
					zoneLists.get(r * zonesPerSide + c).add(i);
				}
			}
		}
		OutStream out = WorkFiles.create(file, WorkFiles.BOUNDARIES);
		for (double d : all) {
			out.writeDouble(d);
		}
		VarNum.writeUnsigned(zonesPerSide, out);
		VarNum.writeUnsigned(zonesPerSide, out);
		VarNum.writeUnsigned(items.size(), out);
		for (int i = 0; i < items.size(); i++) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			items.get(i).writeToStream(new OutStream() {
				public void writeByte(byte b) {
					baos.write(b);
				}

				public void close() {
				}
			});
			VarNum.writeUnsigned(clazzes[i], out);
			VarNum.writeUnsigned(baos.size(), out);
			for (byte b : baos.toByteArray()) {
				out.writeByte(b);
			}
		}
		for (List<Integer> zone : zoneLists) {
			VarNum.writeUnsigned(zone.size(), out);
			for (int idx : zone) {
				VarNum.writeUnsigned(idx, out);
			}
		}
		out.close();
	}

	/**
	 * @return the row (or column) of a latitude (or longitude) in a grid of n over min..max
	 */
	private static int cell(double x, double min, double max, int n) {
		double span = max - min;
		int c = span > 0d ? (int) ((x - min) / span * n) : 0;
		return Math.max(0, Math.min(n - 1, c));
	}

	public Log getLog() {
		return log;
	}

	/**
	 * @return the indexes listed in the zone of the point, or null outside the grid
	 */
	public int[] findIndexesForZone(double lat, double lon) {
		if (null == zones || lat < minLat || lat > maxLat || lon < minLon || lon > maxLon) {
			return null;
		}
		return findIndexesForZone(cell(lat, minLat, maxLat, rows) * cols + cell(lon, minLon, maxLon, cols));
	}

	/**
	 * @return the indexes listed in the zone, or null for an empty or unknown zone
	 */
	public int[] findIndexesForZone(int zoneId) {
		if (null == zones || zoneId < 0 || zoneId >= zones.length || 0 == zones[zoneId].length) {
			return null;
		}
		return zones[zoneId];
	}

	/**
	 * @return reuse, filled with the item at idx
	 */
	public T findByIndex(int idx, T reuse) {
		final byte[] bytes = items[idx];
		return reuse.readFromStream(new InStream() {
			private int pos;

			public byte readByte() {
				return bytes[pos++];
			}

			public boolean isEof() {
				return pos >= bytes.length;
			}

			public void close() {
			}
		});
	}

	public int getItemCount() {
		return items.length;
	}

	public int findClazzByIndex(int idx) {
		return clazzes[idx];
	}
}
