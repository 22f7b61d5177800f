/*
 * Checks SimilaritySearchTraversal, which walks a B-tree and passes on the keys that match a LIKE
 * pattern, and the LikePattern rules it relies on. Results are compared with a regular expression
 * built from each pattern, where % stands for any run of characters and _ for any one character.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;
import com.britelin.util.LikePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class SimilaritySearchTest {
	/**
	 * The visitor returns false so the traversal runs to the end, collecting matches in traversal
	 * order.
	 */
	static List<String> search(BTree tree, String pattern) {
		List<String> found = new ArrayList<String>();
		tree.traverse(new SimilaritySearchTraversal(new LikePattern(pattern), k -> found.add((String) k) && false));
		return found;
	}

	@Test
	public void findsExactlyTheKeysThatMatchTheLikePattern() throws Exception {
		BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.STRING, (short) 8, false);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < 3000; i++) {
			// Keys are base-36 strings of i*7919 mod 100000, short keys of mixed lengths.
			String w = Integer.toString(i * 7919 % 100000, 36);
			words.add(w);
			set.insert(w);
		}
		for (String pattern : new String[] { "a%", "%z", "_b_", "1%2", "%", "a_c%", "zzzzz" }) {
			TreeSet<String> expected = new TreeSet<String>();
			for (String w : words)
				if (w.matches(pattern.replace("%", ".*").replace("_", ".")))
					expected.add(w);
			// The TreeSet gives sorted order, so the traversal must yield matches in ascending key
			// order, each once.
			assertEquals(pattern, new ArrayList<String>(expected), search(set, pattern));
		}
		List<Object> first = new ArrayList<Object>();
		// A visitor that returns true stops at the first match, and traverse then returns true.
		assertTrue(set.traverse(new SimilaritySearchTraversal(new LikePattern("a%"), k -> first.add(k))));
		assertEquals(1, first.size());
	}

	/** The range test prunes only on a contradicting common prefix, and counts what it matched. */
	@Test
	public void patternRangeRule() {
		LikePattern p = new LikePattern("ab_d%");
		// The keys' common prefix "ab" agrees with the pattern's literal "ab", and the _ stops the
		// counted prefix at 2.
		assertTrue(p.canMatchBetween("abcd", "abzz"));
		assertEquals(2, p.matchedPrefix);
		assertTrue(p.matches("abxdz"));
		assertFalse(p.matches("abxe"));
		// The common prefix "ac" contradicts the pattern's second character, so the range is ruled
		// out.
		assertFalse(p.canMatchBetween("aca", "acz"));
		assertTrue(p.canMatchBetween("abcdef", "abcdzz"));
		// Here the common prefix "abcd" matches a, b, the _ and d, so 4 characters count.
		assertEquals(4, p.matchedPrefix);
		LikePattern exact = new LikePattern("ab");
		// A pattern with no wildcard cannot match keys that all run past it, but a range that
		// starts at "ab" covers "ab".
		assertFalse(exact.canMatchBetween("abcd", "abcz"));
		assertTrue(exact.canMatchBetween("ab", "abd"));
	}
}
