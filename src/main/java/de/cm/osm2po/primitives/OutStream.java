package de.cm.osm2po.primitives;

public interface OutStream {

	void writeByte(byte b);

	/**
	 * Eight bytes, highest first.
	 */
	default void writeDouble(double d) {
		long bits = Double.doubleToLongBits(d);
		for (int shift = 56; shift >= 0; shift -= 8) {
			writeByte((byte) (bits >>> shift));
		}
	}

	void close();
}
