/*
 * Holds object elements, such as the Strings of VType.STRING, in an Object[] for VArray.
 */
package com.britelin.util.adt;

public class ObjectArray extends VArray {
	Object[] a;

	public ObjectArray(int capacity) {
		a = new Object[capacity];
	}

	Object store() {
		return a;
	}

	void store(Object store) {
		a = (Object[]) store;
	}

	VArray newInstance(int capacity) {
		return new ObjectArray(capacity);
	}

	/**
	 * Casts to raw Comparable, so sorted use needs elements that compare with each other; others
	 * throw ClassCastException.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	int compare(int i, Object o) {
		return ((Comparable) a[i]).compareTo(o);
	}

	public Object get(int i) {
		return a[i];
	}

	public void set(int i, Object o) {
		a[i] = o;
	}

	public final Object[] unwrap() {
		return a;
	}
}
