/*
 * Checks the B-tree key set against java.util.TreeSet as a reference. It covers random inserts and
 * removes, inclusive range visits, taking out both ends, ascending inserts over many levels, and
 * batch and full removal.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

public class BTreeVSetTest {
	@Test
	public void keySetAgreesWithASortedSet() throws Exception {
		BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.INT, (short) 8, false);
		TreeSet<Integer> ref = new TreeSet<Integer>();
		// Seed 7 keeps the run repeatable; draws from 0..3999 repeat, so both inserts of present
		// keys and removes of absent keys occur.
		Random r = new Random(7);
		for (int i = 0; i < 3000; i++) {
			int v = r.nextInt(4000);
			set.insert(v);
			ref.add(v);
		}
		for (int i = 0; i < 1500; i++) {
			int v = r.nextInt(4000);
			set.remove(v);
			ref.remove(v);
		}
		assertEquals(ref.size(), set.size());
		for (int i = 0; i < 4000; i++)
			assertEquals(ref.contains(i), set.contains(i));
		List<Object> range = new ArrayList<Object>();
		// accept visits 1000..1200 in ascending order, both ends included, matching subSet(…,
		// true, …, true).
		set.accept(1000, 1200, o -> range.add(o) && false);
		assertEquals(new ArrayList<Object>(ref.subSet(1000, true, 1200, true)), range);
		// removeMin and removeMax return the key they take out, compared here with the TreeSet's
		// polls.
		assertEquals(ref.pollFirst(), set.removeMin());
		assertEquals(ref.pollLast(), set.removeMax());
		assertEquals(ref.size(), set.size());
	}

	/** The largest key stays reachable when keys arrive in ascending order over several levels. */
	@Test
	public void ascendingInsertsKeepTheLargestKey() throws Exception {
		BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.INT, (short) 4, false);
		// Each key is checked right after its insert, so a lost key fails at the insert that lost
		// it.
		for (int i = 0; i < 1000; i++) {
			set.insert(i);
			assertTrue("key " + i, set.contains(i));
		}
		assertEquals(999, set.max());
	}

	@Test
	public void batchRemoveAndRemoveAll() throws Exception {
		BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.INT, (short) 8, false);
		IntArray all = new IntArray(8);
		for (int i = 0; i < 200; i++)
			all.append(i);
		set.insertAll(all);
		IntArray evens = new IntArray(8);
		for (int i = 0; i < 200; i += 2)
			evens.append(i);
		// Removing the 100 even keys of 0..199 leaves the 100 odd ones.
		set.removeAll(evens);
		assertEquals(100, set.size());
		assertFalse(set.contains(10));
		assertTrue(set.contains(11));
		set.removeAll();
		assertEquals(0, set.size());
		// On an empty set removeMin returns null.
		assertNull(set.removeMin());
		set.insert(5);
		assertTrue(set.contains(5));
	}
}
