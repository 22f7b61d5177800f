/*
 * Tests BTreeCache sizing and counters and a tree's prefetch with small caches. It puts the
 * default caches back after each test because the caches are shared.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;

import org.junit.After;
import org.junit.Test;

public class BTreeCacheTest {
	@After
	public void restore() {
		Stores.defaultCaches();
	}

	@Test
	public void sizingCountsAndPrefetch() throws Exception {
		Stores.smallCaches(50);
		BTreeCache.setSize(13);
		assertEquals(13, BTreeCache.getSize());
		BTreeCache.setSize(5);
		// The test expects a size below some floor to be raised to 12 rather than taken as given.
		assertEquals(12, BTreeCache.getSize());
		BTreeCache.setSize(100);

		BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.INT, (short) 8, false);
		for (int i = 0; i < 1000; i++)
			set.insert(i);
		// The cache is cleared first, so the look-ups below must load pages again and both
		// counters are expected to rise.
		BTreeCache.clear();
		long misses = BTreeCache.getPageMisses(), hits = BTreeCache.getPageHits();
		int notCached = set.prefetch(500);
		assertTrue(notCached >= 0);
		assertTrue(set.contains(500));
		// Once the key's pages are cached, and for a null key, prefetch is expected to return -1.
		assertEquals(-1, set.prefetch(500));
		assertEquals(-1, set.prefetch(null));
		assertTrue(BTreeCache.getPageMisses() > misses);
		assertTrue(BTreeCache.getPageHits() > hits);
		// The total miss count is expected to equal page misses plus value-page misses.
		assertEquals(BTreeCache.getPageMisses() + BTreeCache.getValuePageMisses(), BTreeCache.getMisses());
	}
}
