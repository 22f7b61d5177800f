/*
 * Checks the single-value B-tree index, where a later put to a key replaces its value, and the
 * Paged variant with int keys and string values. Both tests fill, remove and visit ranges, then
 * compare what they get with what the fill implies.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BTreeVIndexTest {
	@Test
	public void keyToValueIndex() throws Exception {
		BTreeVIndex index = new BTreeVIndex(new SegmentArray(Stores.folder()), VType.STRING, (short) 8, VType.INT, false);
		for (int i = 0; i < 500; i++)
			index.put(String.format("k%03d", i), i);
		// Putting an existing key replaces its value, so size stays at 500.
		index.put("k007", 700);
		assertEquals(500, index.size());
		assertEquals(700, index.get("k007"));
		assertEquals(499, index.get("k499"));
		assertNull(index.get("zzz"));
		index.remove("k008");
		assertNull(index.get("k008"));
		assertEquals(499, index.size());
		assertEquals("k000", index.minKey());
		assertEquals("k499", index.maxKey());

		List<Object> values = new ArrayList<Object>();
		index.acceptValues("k005", "k009", v -> values.add(v) && false);
		// k008 was removed, so the inclusive range k005..k009 yields four values, with k007's
		// replacement 700.
		assertEquals(List.of(5, 6, 700, 9), values);
		List<Object> pairs = new ArrayList<Object>();
		index.acceptKeyValueVisitor("k010", "k011", (k, v) -> pairs.add(k + "=" + v) && false);
		assertEquals(List.of("k010=10", "k011=11"), pairs);
	}

	@Test
	public void pagedIndex() throws Exception {
		BTreeVIndex.Paged index = new BTreeVIndex.Paged(new SegmentArray(Stores.folder()), VType.INT, (short) 8, VType.STRING, false);
		// Keys are put from 999 down to 0, the reverse of key order.
		for (int i = 999; i >= 0; i--)
			index.put(i, "v" + i);
		assertEquals(1000, index.size());
		for (int i = 0; i < 1000; i += 37)
			assertEquals("v" + i, index.get(i));
		List<Object> keys = new ArrayList<Object>();
		index.acceptKeys(500, 503, k -> keys.add(k) && false);
		assertEquals(List.of(500, 501, 502, 503), keys);
		// After removeAll the index is empty and still takes new puts.
		index.removeAll();
		assertEquals(0, index.size());
		assertNull(index.get(5));
		index.put(5, "again");
		assertEquals("again", index.get(5));
	}
}
