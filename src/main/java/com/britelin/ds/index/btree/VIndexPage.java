/*
 * Leaf page mapping each sorted key to one value, with keys and values held in parallel arrays at
 * matching indexes. Lookups, inserts and removes binary-search the keys and apply the same index
 * to the values; the nested Internal kind differs only in its cache and page type.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.Visitor;
import com.britelin.util.PageCache;

class VIndexPage extends LeafPage {
	VArray values;

	VIndexPage(BTree owner, VArray keys, VArray values) {
		super(owner, keys);
		this.values = values;
	}

	VIndexPage(BTree owner, int pageId, VArray keys, VArray values) {
		super(owner, pageId, keys);
		this.values = values;
	}

	int getPageType() {
		return LEAF_VINDEX;
	}

	final VArray values() {
		return values;
	};

	protected Object get(Object key, MutableVSet aset) {
		ts = 45;
		int idx = keys.bsearch(key);
		if (idx < 0)
			return null;
		else
			return values.get(idx);
	}


	protected int insert(BTree owner, Object key, Object value) {
		ts = 45;
		dirty = true;
		// A found key gives its index and only the value is replaced; a new key gives -(insertion
		// point)-1, so -3 becomes index 2.
		int idx = keys.binsert(key);
		if (idx >= 0) {
			values.set(idx, value);
			owner.markDirty();
		} else {
			idx = -idx - 1;
			values.insertAt(idx, value);
			owner.keyInserted();
			int size = keys.size();
			// The split check comes first, so a full page reports a split even if its max key also
			// changed.
			if (size >= owner.getMaxKeyArraySize())
				return INS_SPLIT_PAGE;
			// The new key landed at the end, so it is the new max.
			if ((idx + 1) == size)
				return INS_ADJUST_MAX;
		}
		return INS_NO_ACTION;
	}

	protected boolean remove(BTree owner, Object key, Object v) {
		ts = 45;
		int idx = keys.bsearch(key);
		if (idx < 0)
			return false;
		keys.removeAt(idx);
		values.removeAt(idx);
		owner.keyRemoved();
		dirty = true;
		return true;
	}


	boolean accept(int mode, Object from, Object to, Visitor v) {
		ts = 45;
		if (mode == 0)
			return keys.accept(from, to, v);
		else {
			// The range is inclusive of to: for keys [10,20,30], to=20 is found at 1 and becomes
			// 2, while to=25 gives -3 and also becomes 2.
			int idx1 = 0, idx2 = keys.size();
			if (from != null) {
				idx1 = keys.bsearch(from);
				if (idx1 < 0)
					idx1 = -idx1 - 1;
			}
			if (to != null) {
				idx2 = keys.bsearch(to);
				if (idx2 < 0)
					idx2 = -idx2 - 1;
				else
					idx2++;
			}
			// Only mode 1 visits values in this branch.
			if (mode == 1) { // items are values
				for (int i = idx1; i < idx2; i++)
					if (v.visit(values.get(i)))
						return true;
			}
			return false;
		}
	}
	
	boolean accept(Object from, Object to, KeyValueVisitor v) {
		ts = 45;
		int idx1 = 0, idx2 = keys.size();
		if (from != null) {
			idx1 = keys.bsearch(from);
			if (idx1 < 0)
				idx1 = -idx1 - 1;
		}
		if (to != null) {
			idx2 = keys.bsearch(to);
			if (idx2 < 0)
				idx2 = -idx2 - 1;
			else
				idx2++;
			}
		for (int i = idx1; i < idx2; i++) {
			if (v.visit(keys.get(i), values.get(i)))
				return true;
		}
		return false;
	}


	void checkTree(int count[]) {
		count[0] += keys.size();
		count[1] += values.size();
		if (keys.size() != values.size()) {
			System.out.println("MVIndex Page keys/values size mismatch");
			System.out.println("  keys=" + keys.size() + ", values=" + values.size());
		}
	}

	
	static class Internal extends VIndexPage {
		
		Internal(BTree owner, VArray keys, VArray values) {
			super(owner, keys, values);
		}

		Internal(BTree owner, int pageId, VArray keys, VArray values) {
			super(owner, pageId, keys, values);
		}
		
		/**
		 * Internal pages use the internal cache instead of the default page cache.
		 */
		PageCache cache(){
			return BTree.internalCache;
		}

		int getPageType() {
			return LEAF_VINDEX_INTERNAL;
		}
	}
}
