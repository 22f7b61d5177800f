package com.britelin.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PageCacheTest {
	static class Entry extends k.a {
		Entry(Object owner, int id) {
			super(owner, id);
		}
	}

	/** An owner that makes entries on demand and records what leaves the cache. */
	static class Owner implements k.d {
		final List<Integer> loaded = new ArrayList<Integer>(), removed = new ArrayList<Integer>();

		public k.a notifyCreate(k cache, int id) {
			loaded.add(id);
			return new Entry(this, id);
		}

		public void notifyRemove(k cache, k.a entry) {
			removed.add(entry.do_);
		}
	}

	@Test
	public void evictsLeastRecentlyUsedUnlockedEntriesThroughTheOwner() {
		k cache = new k(2);
		Owner owner = new Owner(), other = new Owner();
		k.a one = cache.get(owner, 1);
		cache.get(owner, 1);
		cache.do_(one);
		cache.do_(cache.get(owner, 2));
		cache.do_(cache.get(owner, 3));
		// 1 is still held once, so 2, the least recently used unlocked entry, goes.
		assertEquals(List.of(2), owner.removed);
		assertFalse(cache.int_(one));
		cache.do_(one);
		assertTrue(cache.int_(one));
		assertEquals(List.of(1, 2, 3), owner.loaded);
		assertNull(cache.peek(owner, 1));
		assertNull(cache.peek(other, 3));
		cache.do_(cache.peek(owner, 3));
		assertEquals(2, cache.getHits());
		assertEquals(3, cache.getMisses());
		assertEquals(7, cache.try_());

		k.a fresh = new Entry(other, 3);
		cache.new_(fresh);
		cache.for_(fresh);
		assertTrue(other.removed.isEmpty());
		cache.setSize(0);
		assertEquals(List.of(2, 1, 3), owner.removed);
		assertEquals(0, cache.for_());
	}
}
