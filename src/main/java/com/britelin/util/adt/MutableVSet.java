/*
 * A VSet that can also gain and lose elements, as VUtil uses.
 */
package com.britelin.util.adt;

public interface MutableVSet extends VSet {
	void insert(Object o);

	void remove(Object o);
}
