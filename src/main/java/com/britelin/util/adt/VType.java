package com.britelin.util.adt;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
 * The element type of a tree's keys or values, which also reads and writes arrays of it.
 */
public abstract class VType {
	/** int elements, held in an IntArray. */
	public static final VType INT = new VType(0) {
		public VArray newVArray(int capacity) {
			return new IntArray(capacity);
		}

		// A sorted array is written as the differences between neighbours, which keeps them small.
		public VArray readVArray(Input in, int n, boolean sorted) throws IOException {
			IntArray result = new IntArray(n);
			// prev starts at 0, so the first element is written as itself: [3, 5, 9] is written as
			// 3, 2, 4.
			int prev = 0;
			for (int i = 0; i < n; i++)
				result.a[i] = prev = sorted ? prev + in.readVI() : in.readInt();
			// The store was made with exactly n slots; setting the size makes them count.
			result.setSize(n);
			return result;
		}

		public void writeVArray(Output out, VArray array, boolean sorted) throws IOException {
			int[] a = ((IntArray) array).a;
			int prev = 0;
			for (int i = 0; i < array.size(); i++) {
				if (sorted)
					out.writeVI(a[i] - prev);
				else
					out.writeInt(a[i]);
				prev = a[i];
			}
		}
	};

	/** String elements, held in an ObjectArray. */
	public static final VType STRING = new VType(1) {
		public VArray newVArray(int capacity) {
			return new ObjectArray(capacity);
		}

		// Strings ignore the sorted flag; each one is a writeUTF string with a 2-byte length.
		public VArray readVArray(Input in, int n, boolean sorted) throws IOException {
			ObjectArray result = new ObjectArray(n);
			for (int i = 0; i < n; i++)
				result.a[i] = in.readUTF();
			result.setSize(n);
			return result;
		}

		public void writeVArray(Output out, VArray array, boolean sorted) throws IOException {
			for (int i = 0; i < array.size(); i++)
				out.writeUTF(array.getString(i));
		}
	};

	final int id;

	VType(int id) {
		this.id = id;
	}

	public abstract VArray newVArray(int capacity);

	public abstract VArray readVArray(Input in, int n, boolean sorted) throws IOException;

	public abstract void writeVArray(Output out, VArray array, boolean sorted) throws IOException;

	public static VType readVType(Input in) throws IOException {
		// read() gives -1 at the end of the input, which falls to the unknown-type error.
		switch (in.read()) {
		case 0:
			return INT;
		case 1:
			return STRING;
		default:
			throw new IOException("Unknown value type");
		}
	}

	public void writeTo(Output out) throws IOException {
		// This one-byte id is what readVType switches on.
		out.write(id);
	}
}
