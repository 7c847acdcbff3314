package de.cm.osm2po.primitives;

import java.nio.charset.StandardCharsets;

/**
 * A string written as its UTF-8 byte count (VarNum) followed by the bytes.
 */
public class VarString implements Var<VarString> {

	private String value;

	public VarString() {
		this(null);
	}

	public VarString(String value) {
		this.value = value;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		VarNum.writeUnsigned(bytes.length, outStream);
		for (byte b : bytes) {
			outStream.writeByte(b);
		}
	}

	@Override
	public VarString readFromStream(InStream inStream) {
		byte[] bytes = new byte[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = inStream.readByte();
		}
		value = new String(bytes, StandardCharsets.UTF_8);
		return this;
	}

	@Override
	public String toString() {
		return value;
	}
}
