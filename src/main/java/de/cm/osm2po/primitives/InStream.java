package de.cm.osm2po.primitives;

public interface InStream {

	byte readByte();

	boolean isEof();

	void close();
}
