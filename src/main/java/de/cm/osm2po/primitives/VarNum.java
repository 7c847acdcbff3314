package de.cm.osm2po.primitives;

/**
 * Unsigned variable-length numbers: seven bits a byte, lowest first, the high bit set on every
 * byte but the last. 0 to 127 take one byte; a negative long is taken as unsigned and takes ten.
 */
public final class VarNum {

	private VarNum() {
	}

	public static void writeUnsigned(long value, OutStream outStream) {
		while ((value & ~0x7FL) != 0L) {
			outStream.writeByte((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		outStream.writeByte((byte) value);
	}

	public static long readUnsigned(InStream inStream) {
		long value = 0L;
		for (int shift = 0; shift < 64; shift += 7) {
			byte b = inStream.readByte();
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IllegalStateException("VarNum longer than 64 bits");
	}
}
