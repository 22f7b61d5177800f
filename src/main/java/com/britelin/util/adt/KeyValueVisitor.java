package com.britelin.util.adt;

/**
 * Visits the key/value pairs of an index; returning true stops the walk, which then returns true.
 */
public interface KeyValueVisitor {
	/**
	 * Returning false moves on to the next pair.
	 */
	boolean visit(Object key, Object value);
}
