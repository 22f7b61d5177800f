/*
 * Walks a page's sorted keys as strings, visiting those that match a like-pattern and pruning any
 * range whose first and last keys show no match can lie between them.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.VArray;
import com.britelin.util.adt.Visitor;
import com.britelin.util.LikePattern;

public class SimilaritySearchTraversal extends BTreeTraversal {
	LikePattern pattern;
	Visitor visitor;

	public SimilaritySearchTraversal(LikePattern pattern, Visitor v) {
		this.pattern = pattern;
		this.visitor = v;
		
	}
	public boolean visitChildrenBetween(Object from, Object to){
		return pattern.canMatchBetween(from.toString(), to.toString());
	}

	public boolean accept(VArray keys) {
		pattern.matchedPrefix = 0;
		return traverse(keys, 0, keys.size(), 0);
	}
	

	// Convert to String first, then use pattern for comparison.
	public final boolean traverse(VArray keys, int from, int to, int pLen) {
		// Ranges of four or fewer keys are tested one by one, since splitting them further saves
		// little.
		if ((to - from) <= 4) {
			for (int i = from; i < to;) {
				String k = keys.getString(i++);
				if (pattern.matches(k)) {
					if (visitor.visit(k))
						return true;
				}
			}
		} else if (pattern.canMatchBetween(keys.getString(from), keys.getString(to - 1))) {
			int mid = (from + to) / 2;
			// The prefix state is saved before the left half and restored so the right half starts
			// from the same state.
			int mid_pLen = pattern.matchedPrefix;
			if (traverse(keys, from, mid, pLen))
				return true;
			pattern.matchedPrefix = mid_pLen;
			return traverse(keys, mid, to, pLen);
		}
		return false;
	}

}
