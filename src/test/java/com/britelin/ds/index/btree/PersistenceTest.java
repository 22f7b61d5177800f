/*
 * Checks that three kinds of tree sharing one SegmentArray can be saved, reopened from the same
 * folder with their header bytes, and then still read and changed. header calls saveChanges before
 * writing the tree's header, so the bytes it returns go with pages already in the store.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class PersistenceTest {
	@After
	public void restore() {
		Stores.defaultCaches();
	}

	static byte[] header(ExternalBTree tree) throws Exception {
		tree.saveChanges();
		Output out = new Output();
		tree.writeTo(out);
		return out.toByteArray();
	}

	/** Trees saved through a small cache, which evicts and reads back pages, open again from their folder. */
	@Test
	public void savedTreesOpenAgainFromTheirFolder() throws Exception {
		Stores.smallCaches(6);
		File folder = Stores.folder();
		SegmentArray segments = new SegmentArray(folder);
		// All three trees share one SegmentArray and so one folder.
		BTreeMVIndex index = new BTreeMVIndex(segments, VType.STRING, (short) 8, VType.INT, (short) 4, false);
		BTreeVSet set = new BTreeVSet(segments, VType.STRING, (short) 8, false);
		BTreeVIndex values = new BTreeVIndex(segments, VType.INT, (short) 8, VType.STRING, false);
		for (int i = 0; i < 2000; i++) {
			// i % 40 gives 40 keys of 50 values each; k7 holds 7, 47, ..., 1967.
			index.put("k" + i % 40, i);
			set.insert("s" + i);
			values.put(i, "v" + i);
		}
		// "big" gets 1 and then 0..199, where 1 repeats, so it holds 200 values and makes a 41st
		// key.
		index.put("big", 1);
		for (int i = 0; i < 200; i++)
			index.put("big", i);
		byte[] indexHeader = header(index), setHeader = header(set), valuesHeader = header(values);
		BTreeCache.clear();

		// The trees are rebuilt from a new SegmentArray over the same folder and their saved
		// headers, after BTreeCache.clear.
		SegmentArray reopened = new SegmentArray(folder);
		index = new BTreeMVIndex(reopened, new Input(indexHeader));
		set = new BTreeVSet(reopened, new Input(setHeader));
		values = new BTreeVIndex(reopened, new Input(valuesHeader));
		assertEquals(41, index.size());
		assertEquals(50, index.getValueSetSize("k7"));
		assertTrue(index.contains("k7", 1967));
		assertEquals(200, index.getValueSetSize("big"));
		assertTrue(index.contains("big", 199));
		assertEquals(2000, set.size());
		assertTrue(set.contains("s1999"));
		assertFalse(set.contains("s2000"));
		assertEquals(2000, values.size());
		assertEquals("v1234", values.get(1234));

		// The reopened trees take changes: k7 goes from 50 to 51 values.
		index.put("k7", 5000);
		set.remove("s5");
		assertEquals(51, index.getValueSetSize("k7"));
		assertFalse(set.contains("s5"));
	}
}
