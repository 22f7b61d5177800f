package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;
import com.britelin.util.e;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class SimilaritySearchTest {
	static List<String> search(BTree tree, String pattern) {
		List<String> found = new ArrayList<String>();
		tree.traverse(new SimilaritySearchTraversal(new e(pattern), k -> found.add((String) k) && false));
		return found;
	}

	@Test
	public void findsExactlyTheKeysThatMatchTheLikePattern() throws Exception {
		BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.STRING, (short) 8, false);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < 3000; i++) {
			String w = Integer.toString(i * 7919 % 100000, 36);
			words.add(w);
			set.insert(w);
		}
		for (String pattern : new String[] { "a%", "%z", "_b_", "1%2", "%", "a_c%", "zzzzz" }) {
			TreeSet<String> expected = new TreeSet<String>();
			for (String w : words)
				if (w.matches(pattern.replace("%", ".*").replace("_", ".")))
					expected.add(w);
			assertEquals(pattern, new ArrayList<String>(expected), search(set, pattern));
		}
		List<Object> first = new ArrayList<Object>();
		assertTrue(set.traverse(new SimilaritySearchTraversal(new e("a%"), k -> first.add(k))));
		assertEquals(1, first.size());
	}

	/** The range test prunes only on a contradicting common prefix, and counts what it matched. */
	@Test
	public void patternRangeRule() {
		e p = new e("ab_d%");
		assertTrue(p.a("abcd", "abzz"));
		assertEquals(2, p.do_);
		assertTrue(p.a("abxdz"));
		assertFalse(p.a("abxe"));
		assertFalse(p.a("aca", "acz"));
		assertTrue(p.a("abcdef", "abcdzz"));
		assertEquals(4, p.do_);
		e exact = new e("ab");
		assertFalse(exact.a("abcd", "abcz"));
		assertTrue(exact.a("ab", "abd"));
	}
}
