/*
 * Leaf page of a plain sorted set that stores keys only, so get returns null and key-value
 * visiting throws. Each operation resets the cache lifetime to 60, marks the page dirty when keys
 * change, and reports the change in key count to the owner so its size stays in step. Inserts
 * report whether the page must split or its max key moved; range removes cut a contiguous slice of
 * keys.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.Visitor;

class VSetPage extends LeafPage {

	protected VSetPage(BTree tree, VArray keys) {
		super(tree, keys);
	}

	protected VSetPage(BTree tree, int pageId, VArray keys) {
		super(tree, pageId, keys);
	}
	
	protected int getPageType() {
		return LEAF_VSET;
	}

	protected final Object get(Object key, MutableVSet set) {
		return null;
	}

	protected final int insert(BTree owner, Object o) {
		ts = 60;
		int idx = keys.binsert(o);
		if (idx < 0) {
			dirty = true;
			owner.keyInserted();
			int size = keys.size();
			if (size >= owner.getMaxKeyArraySize())
				return INS_SPLIT_PAGE;
			// binsert returned -(position)-1, so -idx equals size only when the key went last;
			// with 4 keys after insert and position 3, idx is -4.
			if (-idx == size)
				return INS_ADJUST_MAX;
		}
		return INS_NO_ACTION;
	}

	protected final int insert(BTree owner, VArray values) {
		ts = 60;
		int oldSize = values.size();
		boolean maxChanged = false;
		int mySize = size();
		if (mySize == 0) {
			// An empty page takes the incoming values as they are, so they must already be sorted.
			keys.insertAt(0, values, 0, oldSize);
			maxChanged = true;
		} else {
			Object max = keys.last();
			keys.binsert(values);
			if (!max.equals(keys.last())) {
				maxChanged = true;
			}
		}
		// The incoming array is emptied, so callers cannot reuse its contents after this call.
		values.setSize(0);
		int now = size();
		if (mySize != now) {
			dirty = true;
			owner.keysChanged(now - mySize);
		}
		if (now >= owner.getMaxKeyArraySize())
			return INS_SPLIT_PAGE;
		if (maxChanged)
			return INS_ADJUST_MAX;
		return INS_NO_ACTION;
	}

	protected final boolean remove(BTree owner, Object o, Object v) {
		ts = 60;
		if (!keys.bremove(o))
			return false;
		owner.keyRemoved();
		dirty = true;
		return true;
	}

	protected final boolean remove(BTree owner, VArray values) {
		ts = 60;
		int removed = 0;
		for (int i = 0; i < values.size(); i++)
			if (keys.bremove(values.get(i)))
				removed++;
		if (removed > 0) {
			dirty = true;
			owner.keysChanged(-removed);
		}
		return (removed > 0);
	}

	protected boolean removeRange(BTree owner, Object from, Object to) {
		ts = 60;
		int idx1 = 0, idx2, len;
		idx1 = keys.bsearch(from);
		if (idx1 < 0)
			idx1 = -idx1 - 1;

		idx2 = keys.bsearch(to);
		if (idx2 < 0)
			idx2 = -idx2 - 1;
		else
			idx2++;
		// Both bounds are inclusive: from rounds up to its insertion point and a found to is
		// advanced past itself.
		len = idx2 - idx1;
		if (len > 0) {
			if(len > size())
				throw new RuntimeException("OOPS! " + len + " " + size() + keys.bsearch(from) +"  " + keys.bsearch(to));
			
			owner.keysChanged(-len);
			keys.removeAt(idx1, len);
			dirty = true;
			return true;
		}
		return false;
	}
	
	
	protected boolean remove(BTree owner, BTree.RemoveTag range) {
		ts = 60;
		// Releasing the tag fills in range.value and range.extra, which are read next.
		range.release(); // query the current bounds.
		int idx1 = 0, idx2, len;
		idx1 = keys.bsearch(range.value);
		if (idx1 < 0)
			idx1 = -idx1 - 1;

		idx2 = keys.bsearch(range.extra);
		if (idx2 < 0)
			idx2 = -idx2 - 1;
		else
			idx2++;
		len = idx2 - idx1;
		if (len > 0){
			owner.keysChanged(-len);
			keys.removeAt(idx1, len);
			dirty = true;
			// If the removed slice ran to the end, the last key is now different, so the parent
			// must adjust its max.
			return idx1 == size(); // did max key change?
		}
		return false;
	}

	boolean accept(int mode, Object from, Object to, Visitor v) {
		ts = 60;
		return keys.accept(from, to, v);
	}

	boolean accept(Object from, Object to, KeyValueVisitor v) {
		ts = 60;
		throw new RuntimeException("Should not happen");
	}

	void checkTree(int count[]) {
		count[0] += keys.size();
	}


}
