/*
 * Base for leaf pages: contains and min read its own keys, and prefetch always returns -1 because
 * a leaf has no children to load.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.VArray;

abstract class LeafPage extends Page {

	LeafPage(BTree index, VArray keys) {
		super(index, keys);
	}

	LeafPage(BTree index, int id, VArray keys) {
		super(index, id, keys);
	}

	protected final boolean isLeaf() {
		return true;
	}

	protected final boolean contains(final Object key) {
		return keys.contains(key);
	}

	protected int prefetch(final Object key) {
		return -1;
	}

	protected final Object min() {
		return keys.get(0);
	}

}
