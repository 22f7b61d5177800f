package com.britelin.util.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An in-memory byte stream.
 */
public class Output extends DataOutputStream {
	public Output() {
		super(new ByteArrayOutputStream());
	}

	/** Writes a variable-length int, 7 bits a byte, low bits first; the high bit says more follow. */
	public final void writeVI(int v) throws IOException {
		// The test treats v as unsigned, so a negative value takes 5 bytes. 300 is written as 0xAC
		// 0x02.
		while ((v & ~0x7f) != 0) {
			write((v & 0x7f) | 0x80);
			// The unsigned shift lets the loop end for negatives too.
			v >>>= 7;
		}
		write(v);
	}

	public final byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
