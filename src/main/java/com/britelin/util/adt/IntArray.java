/*
 * Holds int elements unboxed in an int[] for VArray's shared logic. The Object-typed get, set and
 * compare box and unbox, and insertAt(int, int) and binsert(int) box and then go through those
 * paths.
 */
package com.britelin.util.adt;

import java.util.Arrays;

public class IntArray extends VArray {
	/** The backing array; only [0, size()) holds elements. */
	public int[] a;

	public IntArray(int capacity) {
		a = new int[capacity];
	}

	Object store() {
		return a;
	}

	void store(Object store) {
		a = (int[]) store;
	}

	VArray newInstance(int capacity) {
		return new IntArray(capacity);
	}

	int compare(int i, Object o) {
		return Integer.compare(a[i], ((Integer) o).intValue());
	}

	public Object get(int i) {
		return a[i];
	}

	public final int getInt(int i) {
		return a[i];
	}

	public void set(int i, Object o) {
		a[i] = ((Integer) o).intValue();
	}

	public final void set(int i, int v) {
		a[i] = v;
	}

	public final void insertAt(int i, int v) {
		insertAt(i, Integer.valueOf(v));
	}

	public final void append(int v) {
		insertAt(size, v);
	}

	public final int binsert(int v) {
		return binsert(Integer.valueOf(v));
	}

	public final int[] unwrap() {
		return a;
	}

	/**
	 * Copies only [0, size()), so elements left behind the end by setSize or removeAt are not
	 * returned; size 3 over a backing array of 8 gives 3 ints.
	 */
	public final int[] toArray() {
		return Arrays.copyOf(a, size);
	}
}
