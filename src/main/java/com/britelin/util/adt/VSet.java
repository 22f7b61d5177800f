package com.britelin.util.adt;

/**
 * A sorted set of values.
 */
public interface VSet {
	int size();

	/**
	 * In VArray this is a binary search, which needs the elements kept sorted.
	 */
	boolean contains(Object o);

	/**
	 * Visits the elements between lower and upper, both inclusive; a null bound is open.
	 */
	boolean accept(Object lower, Object upper, Visitor v);
}
