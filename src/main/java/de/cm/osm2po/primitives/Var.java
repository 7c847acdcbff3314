package de.cm.osm2po.primitives;

/**
 * A value that writes itself to an OutStream and reads itself back in the same order.
 */
public interface Var<T> {

	void writeToStream(OutStream outStream);

	T readFromStream(InStream inStream);
}
