package com.britelin.util.adt;

/**
 * Visits the elements of a set; returning true stops the walk, which then returns true.
 */
public interface Visitor {
	/**
	 * Returning false goes on to the next element.
	 */
	boolean visit(Object o);
}
