/*
 * Raw byte copying between streams with a fixed 1024-byte buffer.
 */
package com.torbebex.buildings.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

	private static final int BUFFER_SIZE = 1024;

	/**
	 * Copies everything from is to os. Closing both streams is left to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[BUFFER_SIZE];
		int count;
		while ((count = is.read(bytes, 0, BUFFER_SIZE)) != -1) {
			// Writes only count bytes, so a 2500-byte stream goes out as 1024, 1024 and 452.
			os.write(bytes, 0, count);
		}
	}
}
