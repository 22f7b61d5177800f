/*
 * Static facade over BTree's two shared page caches, pageCache and mvPageCache: counters are
 * summed across both or read singly, and one total size is split between them.
 */
package com.britelin.ds.index.btree;

public final class
BTreeCache
{
	private BTreeCache()
	{
	}


	public static int
	getSize()
	{
		return BTree.pageCache.getSize() + BTree.mvPageCache.getSize();
	}

	public static void
	setSize(int size)
	{
		// Sizes below 12 become 12; pageCache gets the floor half and mvPageCache the rest, so 25
		// gives 12 and 13.
		if (size < 12) {
			size = 12;
		}

		int minor = size / 2;
		int major = size - minor;

		BTree.pageCache.setSize(minor);
		BTree.mvPageCache.setSize(major);
	}

	public static long
	getHits()
	{
		return BTree.pageCache.getHits() + BTree.mvPageCache.getHits();
	}

	public static long
	getMisses()
	{
		return BTree.pageCache.getMisses() + BTree.mvPageCache.getMisses();
	}

	public static void
	clear()
	{
		BTree.pageCache.clear();
		BTree.mvPageCache.clear();
	}

	public static long
	getPageHits()
	{
		return BTree.pageCache.getHits();
	}

	public static long
	getValuePageHits()
	{
		return BTree.mvPageCache.getHits();
	}

	public static long
	getPageMisses()
	{
		return BTree.pageCache.getMisses();
	}

	public static long
	getValuePageMisses()
	{
		return BTree.mvPageCache.getMisses();
	}

}
