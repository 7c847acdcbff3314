package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class OutStreamDisk implements OutStream {

	private final OutputStream out;

	/**
	 * Creates or truncates the file.
	 */
	public OutStreamDisk(File file) throws IOException {
		this.out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
	}

	@Override
	public void writeByte(byte b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
