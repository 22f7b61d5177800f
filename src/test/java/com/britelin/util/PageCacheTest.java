/*
 * Walks a two-entry PageCache through lookups, holds, least-recently-used eviction through the
 * owner, peeks and counters. The Owner records which ids it created and which were removed.
 */
package com.britelin.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PageCacheTest {
	static class Entry extends PageCache.Entry {
		Entry(Object owner, int id) {
			super(owner, id);
		}
	}

	/** An owner that makes entries on demand and records what leaves the cache. */
	static class Owner implements PageCache.Owner {
		final List<Integer> loaded = new ArrayList<Integer>(), removed = new ArrayList<Integer>();

		public PageCache.Entry notifyCreate(PageCache cache, int id) {
			loaded.add(id);
			return new Entry(this, id);
		}

		public void notifyRemove(PageCache cache, PageCache.Entry entry) {
			removed.add(entry.id);
		}
	}

	@Test
	public void evictsLeastRecentlyUsedUnlockedEntriesThroughTheOwner() {
		PageCache cache = new PageCache(2);
		Owner owner = new Owner(), other = new Owner();
		PageCache.Entry one = cache.get(owner, 1);
		// A second get of 1 holds it twice, so a single unlock leaves it held.
		cache.get(owner, 1);
		cache.unlock(one);
		cache.unlock(cache.get(owner, 2));
		cache.unlock(cache.get(owner, 3));
		// 1 is still held once, so 2, the least recently used unlocked entry, goes.
		assertEquals(List.of(2), owner.removed);
		// tryEvict fails while the entry is still held and succeeds once its last hold is
		// released.
		assertFalse(cache.tryEvict(one));
		cache.unlock(one);
		assertTrue(cache.tryEvict(one));
		assertEquals(List.of(1, 2, 3), owner.loaded);
		assertNull(cache.peek(owner, 1));
		// Entries are found by owner and id, so other's 3 is not owner's 3.
		assertNull(cache.peek(other, 3));
		cache.unlock(cache.peek(owner, 3));
		// Hits are the second get of 1 and the peek of 3; misses are the three first gets; tries
		// also count the two failed peeks, so 2 + 3 + 2 = 7.
		assertEquals(2, cache.getHits());
		assertEquals(3, cache.getMisses());
		assertEquals(7, cache.getTries());

		PageCache.Entry fresh = new Entry(other, 3);
		cache.add(fresh);
		cache.discard(fresh);
		// discard drops an added entry without calling its owner's notifyRemove.
		assertTrue(other.removed.isEmpty());
		cache.setSize(0);
		// Shrinking to 0 evicts 3, after 2 and 1 left earlier.
		assertEquals(List.of(2, 1, 3), owner.removed);
		assertEquals(0, cache.getUsed());
	}
}
