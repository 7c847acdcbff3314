/*
 * Carries a way from step to step as parallel arrays: nodeIds from the Tiler on, lats and lons
 * from the Joiner on. The stream format has a flag byte telling whether coordinates follow each
 * node id, so the same reader handles unjoined and joined files. subWay and calcLengthKm need the
 * coordinates to be set.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A kept way, or after the Segmenter one of its segments: its node ids and, once joined, their
 * coordinates.
 */
public class WayRecord implements Var<WayRecord> {

	public long id;
	public String name;
	public int clazz;
	public int kmh;
	/** 1: forward only, -1: reverse only, 0: both directions. */
	public byte oneway;
	public long[] nodeIds;
	/** null until joined. */
	public double[] lats;
	public double[] lons;

	public WayRecord() {
	}

	public WayRecord(long id, String name, int clazz, int kmh, byte oneway, long[] nodeIds) {
		this.id = id;
		this.name = name;
		this.clazz = clazz;
		this.kmh = kmh;
		this.oneway = oneway;
		this.nodeIds = nodeIds;
	}

	/**
	 * @return the piece from node index a to b, both included
	 */
	public WayRecord subWay(int a, int b) {
		// Copies the inclusive range, e.g. subWay(1, 3) of five nodes holds nodes 1 to 3. lats
		// must be set, since copying from a null array throws.
		WayRecord w = new WayRecord(id, name, clazz, kmh, oneway, Arrays.copyOfRange(nodeIds, a, b + 1));
		w.lats = Arrays.copyOfRange(lats, a, b + 1);
		w.lons = Arrays.copyOfRange(lons, a, b + 1);
		return w;
	}

	/**
	 * @return the length along the coordinates in km
	 */
	public double calcLengthKm() {
		// A way of one node has length 0.
		double km = 0d;
		for (int i = 1; i < lats.length; i++) {
			km += distanceKm(lats[i - 1], lons[i - 1], lats[i], lons[i]);
		}
		return km;
	}

	/**
	 * Great-circle distance (haversine) on a sphere of radius 6371 km.
	 */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// On this sphere one degree of latitude is about 111.19 km.
		return 6371d * 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
	}

	@Override
	public void writeToStream(OutStream out) {
		VarNum.writeUnsigned(id, out);
		// A null name is written as empty and reads back as "".
		new VarString(null == name ? "" : name).writeToStream(out);
		VarNum.writeUnsigned(clazz, out);
		VarNum.writeUnsigned(kmh, out);
		// The signed oneway is written as one raw byte, so -1 survives. The counts and ids are
		// unsigned varints.
		out.writeByte(oneway);
		VarNum.writeUnsigned(nodeIds.length, out);
		// The flag byte is 1 when coordinates follow each node id and 0 when they do not.
		out.writeByte(null == lats ? (byte) 0 : (byte) 1);
		for (int i = 0; i < nodeIds.length; i++) {
			VarNum.writeUnsigned(nodeIds[i], out);
			if (lats != null) {
				out.writeDouble(lats[i]);
				out.writeDouble(lons[i]);
			}
		}
	}

	@Override
	public WayRecord readFromStream(InStream in) {
		id = VarNum.readUnsigned(in);
		name = new VarString().readFromStream(in).toString();
		clazz = (int) VarNum.readUnsigned(in);
		kmh = (int) VarNum.readUnsigned(in);
		oneway = in.readByte();
		nodeIds = new long[(int) VarNum.readUnsigned(in)];
		// Mirrors writeToStream field for field. Without the flag, lats and lons stay null.
		boolean joined = in.readByte() != 0;
		lats = joined ? new double[nodeIds.length] : null;
		lons = joined ? new double[nodeIds.length] : null;
		for (int i = 0; i < nodeIds.length; i++) {
			nodeIds[i] = VarNum.readUnsigned(in);
			if (joined) {
				lats[i] = in.readDouble();
				lons[i] = in.readDouble();
			}
		}
		return this;
	}

	@Override
	public String toString() {
		String s = "way " + id + " '" + name + "' clazz=" + clazz + " kmh=" + kmh + " oneway=" + oneway + " nodes=" + Arrays.toString(nodeIds);
		if (lats != null) {
			StringBuilder sb = new StringBuilder(s).append(" coords=");
			for (int i = 0; i < lats.length; i++) {
				sb.append(i > 0 ? "," : "").append(lats[i]).append(' ').append(lons[i]);
			}
			s = sb.toString();
		}
		return s;
	}
}
