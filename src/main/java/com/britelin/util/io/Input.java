/*
 * Reads what an Output wrote and adds the varint decoding that matches Output.writeVI.
 */
package com.britelin.util.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads what an Output wrote, from a byte array.
 */
public class Input extends DataInputStream {
	public Input(byte[] data) {
		super(new ByteArrayInputStream(data));
	}

	public final int readVI() throws IOException {
		int v = 0;
		for (int shift = 0;; shift += 7) {
			int b = read();
			if (b < 0)
				throw new EOFException();
			// Each byte adds 7 bits, low first: bytes 0x96 0x01 give 0x16 + (1 << 7) = 150, and
			// the second byte, with no high bit, ends it.
			v |= (b & 0x7f) << shift;
			if ((b & 0x80) == 0)
				return v;
		}
	}
}
