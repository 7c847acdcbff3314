package de.cm.osm2po.primitives;

public interface InStream {

	byte readByte();

	default double readDouble() {
		long bits = 0L;
		for (int n = 0; n < 8; n++) {
			bits = (bits << 8) | (readByte() & 0xFF);
		}
		return Double.longBitsToDouble(bits);
	}

	boolean isEof();

	void close();
}
