package de.cm.osm2po.primitives;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class InStreamDisk implements InStream {

	private final InputStream in;

	public InStreamDisk(File file) throws IOException {
		this.in = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
	}

	@Override
	public byte readByte() {
		try {
			int b = in.read();
			if (-1 == b) {
				throw new EOFException();
			}
			return (byte) b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean isEof() {
		try {
			in.mark(1);
			if (-1 == in.read()) {
				return true;
			}
			in.reset();
			return false;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
