/*
 * Checks a multi-value B-tree index whose keys each map to a sorted set of int values, including a
 * set large enough to be held as a MVIndexPage2.SubTree instead of inline. fill builds a fresh
 * index before each test, so every test starts from the same 51 keys. The tests then compare
 * sizes, membership and visit order against counts worked out from that fill, reading a key's
 * whole set through the values helper.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class BTreeMVIndexTest {
	BTreeMVIndex index;

	/** Key k holds the values k, k+10, ...; key 1 holds 0..299, far more than a page holds inline. */
	@Before
	public void fill() throws Exception {
		index = new BTreeMVIndex(new SegmentArray(Stores.folder()), VType.INT, (short) 8, VType.INT, (short) 4, false);
		for (int i = 0; i < 300; i++)
			index.put(1, i);
		// Key k gets k, k+10, ... below 100, so key 15 holds 9 values and key 59 holds 5.
		for (int k = 10; k < 60; k++)
			for (int v = k; v < 100; v += 10)
				index.put(k, v);
	}

	/**
	 * Gathers one key's whole value set into a fresh IntArray, in the order getValues appends it.
	 */
	static IntArray values(BTreeMVIndex index, int key) {
		IntArray result = new IntArray(8);
		index.getValues(key, result);
		return result;
	}

	@Test
	public void multiValueIndexWithSpilledValueSets() {
		// 51 keys: key 1 plus the 50 keys 10 to 59.
		assertEquals(51, index.size());
		assertEquals(300, index.getValueSetSize(1));
		VSet spilled = index.getVSet(1);
		assertTrue(spilled instanceof MVIndexPage2.SubTree);
		assertTrue(spilled.contains(299));
		assertEquals(300, values(index, 1).size());
		assertArrayEquals(new int[] { 15, 25, 35, 45, 55, 65, 75, 85, 95 }, values(index, 15).toArray());
		assertTrue(index.contains(15, 45));
		assertFalse(index.contains(15, 46));
		// A key that was never put reports an empty set and does not fail.
		assertEquals(0, index.getValueSetSize(99));

		// Putting a value that is already in the set leaves the size at 300.
		index.put(1, 5);
		assertEquals(300, index.getValueSetSize(1));
		index.remove(1, 150);
		// The range remove includes both ends, so 200..249 drops 50 values: 300 - 1 - 50 = 249,
		// and 250 stays.
		index.remove(1, (Object) 200, (Object) 249);
		assertEquals(249, index.getValueSetSize(1));
		assertFalse(index.contains(1, 150));
		assertFalse(index.contains(1, 220));
		assertTrue(index.contains(1, 250));
		assertEquals(249, values(index, 1).size());

		// Emptying key 15 of all nine values drops the key itself, so size falls from 51 to 50.
		index.remove(15, (Object) 0, (Object) 99);
		assertEquals(0, index.getValueSetSize(15));
		assertEquals(50, index.size());
		// remove with only a key drops its whole set, taking size to 49.
		index.remove(1);
		assertEquals(0, index.getValueSetSize(1));
		assertEquals(49, index.size());
	}

	/** A batch put on a spilled set lands whole, though it splits pages on several levels. */
	@Test
	public void batchPutOnASpilledSet() {
		// The 35 values 0, 3, ..., 102 all lie in 0..999, so after the batch the set must hold
		// exactly 1000 values, each counted once.
		IntArray inline = new IntArray(35), batch = new IntArray(1000);
		for (int v = 0; v < 35; v++)
			inline.append(3 * v);
		for (int v = 0; v < 1000; v++)
			batch.append(v);
		index.put(7, inline);
		index.put(7, batch);
		assertEquals(1000, index.getValueSetSize(7));
		for (int v = 0; v < 1000; v++)
			assertTrue("value " + v, index.contains(7, v));
	}

	/** A batch spanning several leaves of a spilled set removes exactly its values. */
	@Test
	public void batchRemoveFromASpilledSet() {
		IntArray small = new IntArray(4), large = new IntArray(40);
		small.append(3);
		small.append(150);
		small.append(151);
		for (int v = 50; v < 90; v++)
			large.append(v);
		// 3 + 40 values go, so 300 - 43 = 257 remain.
		index.remove(1, small);
		index.remove(1, large);
		assertEquals(257, index.getValueSetSize(1));
		IntArray left = values(index, 1);
		assertEquals(257, left.size());
		// Each value is checked both by lookup and in the copied-out array, so the walk and
		// contains must agree.
		for (int v = 0; v < 300; v++) {
			boolean kept = v != 3 && v != 150 && v != 151 && (v < 50 || v >= 90);
			assertEquals("value " + v, kept, index.contains(1, v));
			assertEquals("value " + v, kept, left.contains(v));
		}
	}

	/** After range and batch removes on spilled sets, no removed value is found any more. */
	@Test
	public void removedValuesAreGoneFromSpilledSets() throws Exception {
		// Seed 1 makes every trial repeatable, and each trial uses a new index over a new folder.
		Random r = new Random(1);
		for (int trial = 0; trial < 30; trial++) {
			BTreeMVIndex tree = new BTreeMVIndex(new SegmentArray(Stores.folder()), VType.INT, (short) 6, VType.INT, (short) 4, false);
			TreeSet<Integer> left = new TreeSet<Integer>();
			// Draws from 0..199 may repeat, so the TreeSet mirrors what the set really holds.
			for (int i = 0; i < 60; i++) {
				int v = r.nextInt(200);
				tree.put(1, v);
				left.add(v);
			}
			// to reaches at most 238 and a batch value at most 228, so checking 0..239 covers
			// every value any step can touch.
			int from = r.nextInt(200), to = from + r.nextInt(40);
			tree.remove(1, (Object) from, (Object) to);
			// Both ends inclusive, matching the index's range remove.
			left.subSet(from, true, to, true).clear();
			IntArray batch = new IntArray(12);
			int base = r.nextInt(200);
			for (int i = 0; i < 12; i++)
				batch.binsert(base + r.nextInt(30));
			for (int i = 0; i < batch.size(); i++)
				left.remove(batch.get(i));
			tree.remove(1, batch);
			for (int v = 0; v < 240; v++)
				assertEquals("trial " + trial + ", value " + v, left.contains(v), tree.contains(1, v));
		}
	}

	@Test
	public void visitsValuesAndPairsInKeyOrder() {
		List<Object> seen = new ArrayList<Object>();
		// The visitor returns false to keep going; keys 20 and 21 hold eight values each, 20..90
		// and 21..91, so 16 in all with 21 at index 8.
		index.acceptValues(20, 21, v -> seen.add(v) && false);
		assertEquals(16, seen.size());
		assertEquals(20, seen.get(0));
		assertEquals(21, seen.get(8));
		List<Object> pairs = new ArrayList<Object>();
		// Returning true after the third pair stops the walk, and acceptKeyValueVisitor then
		// returns true; key 1's values arrive in ascending order.
		assertTrue(index.acceptKeyValueVisitor(1, 1, (k, v) -> pairs.add(k + ":" + v) && pairs.size() == 3));
		assertEquals(List.of("1:0", "1:1", "1:2"), pairs);
	}
}
