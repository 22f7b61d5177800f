/*
 * Checks the queued operations of the multi-value index under a cache shrunk by
 * Stores.smallCaches. The tests count a false return from putCached or removeCached as a queued
 * operation and then apply the queue with flushCachedInserts or flushCachedRemoves. restore puts
 * back the default cache size after each test, so later tests do not run with a tiny cache.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class DeferredTest {
	@After
	public void restore() {
		Stores.defaultCaches();
	}

	/** With a small cache, operations on pages that are not cached are queued and flushed later. */
	@Test
	public void deferredInsertsAndRemovesAllLand() throws Exception {
		// smallCaches(6) sets the shared cache to 12 pages, so pages are evicted while the 500
		// keys are filled.
		Stores.smallCaches(6);
		BTreeMVIndex index = new BTreeMVIndex(new SegmentArray(Stores.folder()), VType.INT, (short) 8, VType.INT, (short) 8, false);
		int deferred = 0;
		// i % 500 gives each key 12 values (6000 / 500), namely k, k+500, ..., k+5500; key 499
		// also gets 7000 and 7001, hence 14.
		for (int i = 0; i < 6000; i++)
			if (!index.putCached(i % 500, i))
				deferred++;
		IntArray batch = new IntArray(2);
		batch.append(7000);
		batch.append(7001);
		if (!index.putCached(499, batch))
			deferred++;
		// At least one operation must have been queued, or the flush would test nothing.
		assertTrue(deferred > 0);
		index.flushCachedInserts();
		assertEquals(500, index.size());
		for (int k = 0; k < 500; k++)
			assertEquals("key " + k, k == 499 ? 14 : 12, index.getValueSetSize(k));

		deferred = 0;
		// Even keys lose their values in 0..3000 inclusive: key 0 loses 0, 500, ..., 3000, seven
		// values, leaving 5; key 2 loses 2, 502, ..., 2502, six values, leaving 6.
		for (int k = 0; k < 500; k += 2)
			if (!index.removeCached(k, 0, 3000))
				deferred++;
		assertTrue(deferred > 0);
		index.flushCachedRemoves();
		for (int k = 0; k < 500; k++)
			assertEquals("key " + k, k % 2 == 1 ? (k == 499 ? 14 : 12) : k == 0 ? 5 : 6, index.getValueSetSize(k));
		// 2502 lies inside the removed range and 3002 just past it.
		assertFalse(index.contains(2, 2502));
		assertTrue(index.contains(2, 3002));
	}

	/** A deferred put of a value that is already there leaves the queue when it is flushed. */
	@Test
	public void deferredPutsOfPresentValuesAreNotLeftQueued() throws Exception {
		Stores.smallCaches(6);
		BTreeMVIndex index = new BTreeMVIndex(new SegmentArray(Stores.folder()), VType.INT, (short) 8, VType.INT, (short) 8, false);
		// Direct puts give each key 4 values; the cached puts that follow repeat exactly those
		// values.
		for (int i = 0; i < 2000; i++)
			index.put(i % 500, i);
		for (int i = 0; i < 2000; i++)
			index.putCached(i % 500, i);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is swapped to catch anything the flush prints, and the finally block
		// restores it even if the flush throws.
		System.setOut(new PrintStream(out));
		try {
			index.flushCachedInserts();
		} finally {
			System.setOut(stdout);
		}
		assertEquals("", out.toString());
		// The repeated values did not grow any set.
		assertEquals(4, index.getValueSetSize(499));
	}

	/** A deferred batch put on a spilled set whose pages were evicted lands when it is flushed. */
	@Test(timeout = 60000)
	public void deferredBatchPutOnAnEvictedSpilledSetLands() throws Exception {
		Stores.smallCaches(6);
		BTreeMVIndex index = new BTreeMVIndex(new SegmentArray(Stores.folder()), VType.INT, (short) 8, VType.INT, (short) 8, false);
		// Key 7 holds the 1000 even values 0..1998; keys 100..399 then bring other pages into the
		// small cache.
		for (int v = 0; v < 1000; v++)
			index.put(7, 2 * v);
		for (int k = 100; k < 400; k++)
			index.put(k, k);
		// 1, 1001 and 1997 are odd, so all three are new: 1000 + 3 = 1003.
		IntArray batch = new IntArray(3);
		batch.append(1);
		batch.append(1001);
		batch.append(1997);
		index.putCached(7, batch);
		index.flushCachedInserts();
		assertEquals(1003, index.getValueSetSize(7));
		assertTrue(index.contains(7, 1001));
		assertTrue(index.contains(7, 1998));
	}
}
