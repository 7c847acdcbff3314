package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * A boundary relation as closed rings (lat, lon, lat, lon ..., the last point equal to the
 * first). Its class is the admin_level.
 */
public class OsmPolygon implements Var<OsmPolygon> {

	private long id;
	private String name;
	private int clazz;
	private double[][] rings;
	private int index = -1;

	public OsmPolygon() {
	}

	public OsmPolygon(long id, String name, int clazz, double[][] rings) {
		this.id = id;
		this.name = name;
		this.clazz = clazz;
		this.rings = rings;
	}

	/**
	 * @param index the position in the extension file, -1 if unknown
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Even-odd rule over all rings: a point in a hole is outside.
	 */
	public boolean contains(double lat, double lon) {
		boolean inside = false;
		for (double[] ring : rings) {
			for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
				double latI = ring[i], lonI = ring[i + 1], latJ = ring[j], lonJ = ring[j + 1];
				if ((latI > lat) != (latJ > lat) && lon < (lonJ - lonI) * (lat - latI) / (latJ - latI) + lonI) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	/**
	 * @return {minLat, minLon, maxLat, maxLon}
	 */
	public double[] getBounds() {
		double[] b = {90d, 180d, -90d, -180d};
		for (double[] ring : rings) {
			for (int i = 0; i < ring.length; i += 2) {
				b[0] = Math.min(b[0], ring[i]);
				b[1] = Math.min(b[1], ring[i + 1]);
				b[2] = Math.max(b[2], ring[i]);
				b[3] = Math.max(b[3], ring[i + 1]);
			}
		}
		return b;
	}

	public String getName() {
		return name;
	}

	public int getClazz() {
		return clazz;
	}

	public long getId() {
		return id;
	}

	@Override
	public void writeToStream(OutStream out) {
		VarNum.writeUnsigned(id, out);
		new VarString(null == name ? "" : name).writeToStream(out);
		VarNum.writeUnsigned(clazz, out);
		VarNum.writeUnsigned(rings.length, out);
		for (double[] ring : rings) {
			VarNum.writeUnsigned(ring.length, out);
			for (double d : ring) {
				out.writeDouble(d);
			}
		}
	}

	@Override
	public OsmPolygon readFromStream(InStream in) {
		id = VarNum.readUnsigned(in);
		name = new VarString().readFromStream(in).toString();
		clazz = (int) VarNum.readUnsigned(in);
		rings = new double[(int) VarNum.readUnsigned(in)][];
		for (int r = 0; r < rings.length; r++) {
			rings[r] = new double[(int) VarNum.readUnsigned(in)];
			for (int i = 0; i < rings[r].length; i++) {
				rings[r][i] = in.readDouble();
			}
		}
		return this;
	}
}
