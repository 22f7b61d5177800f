package com.britelin.util.adt;

import java.lang.reflect.Array;

/**
 * A growable array with a logical size, that also serves as a sorted set when its elements are
 * kept in their natural order (binsert, bsearch, bremove, accept). The backing store may be
 * longer than the logical size: setSize only moves the end, so elements behind it stay.
 */
public abstract class VArray implements MutableVSet {
	int size;

	/** The backing array (int[] or Object[]). */
	abstract Object store();

	abstract void store(Object store);

	abstract VArray newInstance(int capacity);

	/** Compares element i with o in the elements' natural order. */
	abstract int compare(int i, Object o);

	public abstract Object get(int i);

	public abstract void set(int i, Object o);

	public final int size() {
		return size;
	}

	/**
	 * Shrinking keeps the elements behind the new end. Growing again exposes whatever is stored
	 * there: zeros, nulls or old elements.
	 */
	public final void setSize(int n) {
		ensureCapacity(n);
		size = n;
	}

	public String getString(int i) {
		return String.valueOf(get(i));
	}

	private void resize(int capacity) {
		Object old = store();
		// The new store uses the same component type, so an int[] stays an int[].
		Object a = Array.newInstance(old.getClass().getComponentType(), capacity);
		System.arraycopy(old, 0, a, 0, Math.min(Array.getLength(old), capacity));
		store(a);
	}

	final void ensureCapacity(int n) {
		int capacity = Array.getLength(store());
		if (n > capacity)
			resize(Math.max(n, capacity + (capacity >> 1) + 4));
	}

	/** Compacts the backing store to hold max(size, n) elements. */
	public final void normalize(int n) {
		// This can shrink the store, dropping any elements kept behind size.
		resize(Math.max(size, n));
	}

	public final void append(Object o) {
		insertAt(size, o);
	}

	public final Object first() {
		return size == 0 ? null : get(0);
	}

	public final Object last() {
		return size == 0 ? null : get(size - 1);
	}

	public final Object min() {
		// min and max scan every element, so they also work on an unsorted array. On an empty
		// array they give null.
		int m = 0;
		for (int i = 1; i < size; i++)
			if (compare(i, get(m)) < 0)
				m = i;
		return size == 0 ? null : get(m);
	}

	public final Object max() {
		int m = 0;
		for (int i = 1; i < size; i++)
			if (compare(i, get(m)) > 0)
				m = i;
		return size == 0 ? null : get(m);
	}

	public final void insertAt(int i, Object o) {
		ensureCapacity(size + 1);
		Object a = store();
		// i must lie in [0, size]; the elements from i move one place right.
		System.arraycopy(a, i, a, i + 1, size - i);
		size++;
		set(i, o);
	}

	/** Inserts the n elements of src starting at from, at position i. */
	public final void insertAt(int i, VArray src, int from, int n) {
		ensureCapacity(size + n);
		Object a = store();
		System.arraycopy(a, i, a, i + n, size - i);
		// src must hold the same store type, or arraycopy throws ArrayStoreException.
		System.arraycopy(src.store(), from, a, i, n);
		size += n;
	}

	public final void removeAt(int i) {
		removeAt(i, 1);
	}

	public final void removeAt(int i, int n) {
		Object a = store();
		// Needs i + n <= size.
		System.arraycopy(a, i + n, a, i, size - i - n);
		size -= n;
	}

	/** Moves [i, size) into a new array of the same class and returns it. */
	public final VArray splitAt(int i) {
		// The new array gets this array's capacity.
		VArray result = newInstance(Array.getLength(store()));
		result.insertAt(0, this, i, size - i);
		size = i;
		return result;
	}

	public final int bsearch(Object o) {
		return bsearch(o, 0, size);
	}

	/**
	 * Searches [from, to); gives the index of o, or -(insertion point)-1, both as indexes of the
	 * whole array.
	 */
	public final int bsearch(Object o, int from, int to) {
		int lo = from, hi = to - 1;
		while (lo <= hi) {
			// The unsigned shift keeps lo + hi from going negative.
			int mid = (lo + hi) >>> 1;
			int c = compare(mid, o);
			if (c < 0)
				lo = mid + 1;
			else if (c > 0)
				hi = mid - 1;
			else
				return mid;
		}
		// lo is the insertion point: searching 5 in [2, 4, 6] gives -3.
		return -lo - 1;
	}

	/**
	 * Gives the index of o if present (nothing inserted); else inserts it and gives
	 * -(position)-1.
	 */
	public final int binsert(Object o) {
		int idx = bsearch(o);
		if (idx < 0)
			insertAt(-idx - 1, o);
		// A negative result means o was inserted just now.
		return idx;
	}

	public final void binsert(VArray src) {
		// The sorted run is this array's whole content; src need not be sorted.
		binsert(src, 0, size);
	}

	/** Inserts each element of src that is absent from the sorted run [from, to), which grows. */
	public final void binsert(VArray src, int from, int to) {
		for (int i = 0; i < src.size; i++) {
			Object o = src.get(i);
			int idx = bsearch(o, from, to);
			if (idx < 0) {
				insertAt(-idx - 1, o);
				// The run grows with each insert, so it keeps covering what was added.
				to++;
			}
		}
	}

	public final boolean bremove(Object o) {
		int idx = bsearch(o);
		if (idx < 0)
			return false;
		removeAt(idx);
		return true;
	}

	public final boolean contains(Object o) {
		return bsearch(o) >= 0;
	}

	public final void insert(Object o) {
		binsert(o);
	}

	public final void remove(Object o) {
		bremove(o);
	}

	public final boolean accept(Object lower, Object upper, Visitor v) {
		int from = 0, to = size;
		if (lower != null) {
			from = bsearch(lower);
			if (from < 0)
				from = -from - 1;
		}
		if (upper != null) {
			to = bsearch(upper);
			// The upper bound is inclusive: if found, the walk ends after it. With [1, 3, 5] and
			// upper 4, bsearch gives -3, so to = 2 and 1 and 3 are visited.
			to = to < 0 ? -to - 1 : to + 1;
		}
		for (int i = from; i < to; i++)
			if (v.visit(get(i)))
				return true;
		return false;
	}
}
