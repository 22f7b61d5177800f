/*
 * Leaf page for the tree behind a multi-value set: it keeps sorted keys with no values, reports
 * its own page type, and is held in the separate multi-value page cache.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.VArray;
import com.britelin.util.PageCache;

/**
 * MVSetPage is a VSetPage with special MV cache.
 */

class MVSetPage extends VSetPage {

	protected MVSetPage(BTree tree, VArray keys) {
		super(tree, keys);
	}

	protected MVSetPage(BTree tree, int pageId, VArray keys) {
		super(tree, pageId, keys);
	}

	protected int getPageType() {
		return LEAF_MVSET;
	}

	void checkTree(int count[]) {
		count[0] += keys.size();
	}

	PageCache cache() {
		return BTree.mvPageCache;
	}

}
