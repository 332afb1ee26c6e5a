/*
 * Drains a stream in 4096-byte chunks into memory, decodes it as UTF-8 and closes it even when
 * reading fails.
 */
package com.zalvera.android.dwarves.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream as UTF-8 text and closes it.
 */
public final class StringStreamReader {

	private final String mText;

	public StringStreamReader(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			while ((count = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			// Decoding once after the loop keeps a multi-byte character split across two chunks
			// intact.
			mText = buffer.toString("UTF-8");
		} finally {
			stream.close();
		}
	}

	@Override
	public String toString() {
		return mText;
	}
}
