/*
 * Internal page type tagged INTERNAL_MVSET whose cache is the shared mvPageCache, so its hits and
 * misses count in BTreeCache's value-page statistics.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.PageCache;

class InternalMVSetPage
	extends InternalPage
{
	InternalMVSetPage(BTree tree,
		VArray keys, IntArray sids)
	{
		super(tree, keys, sids);
	}

	InternalMVSetPage(BTree tree,
		int page_id, VArray keys, IntArray sids)
	{
		super(tree, page_id, keys, sids);
	}


	int
	getPageType()
	{
		return INTERNAL_MVSET;
	}

	PageCache
	cache()
	{
		return BTree.mvPageCache;
	}


}
