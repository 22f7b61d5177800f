package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/** 
 *  MVSet can be in 2 states: 
 *  A) it consists of 1 array, containing <= 7 items. (complexity is linear)
 *  B) it is backed by a BTree.
 * ------------------------------------------
 * 
 */

/**
 * MVSet is a Set that holds Multiple Values per key (ex: key alias)
 */

class MVSet extends BTree implements VSet, Visitor {
	/**
	 * Up to this many values live inline in aset; adding one more moves them into tree pages.
	 */
	final int MAX_TSIZE = 7;
	// if the memset is stored as a valuearray, this points to the parent
	BTree parent;
	VArray aset; // if tsize <= MAX_TSIZE, then this holds all data.

	MVSet(BTree parent) {
		this.parent = parent;
		aset = getKeyType().newVArray(1);
	}

	/**
	 * Reads what writeTo wrote: the size first, then either the inline values or the root page id,
	 * picked by the same size test.
	 */
	MVSet(BTree parent, Input in) throws IOException {
		this.parent = parent;
		size = in.readVI();
		if (size <= MAX_TSIZE) {
			aset = getKeyType().readVArray(in, size, true);
		} else
			root_id = in.readInt();
	}

	final Page getCachedPage(int pageId) {
		return (Page) BTree.mvPageCache.peek(parent, pageId);
	}

	/**
	 * Preload root again, if needed.
	 * 
	 * @return the id of the rootPage, if it is not in cache.
	 */
	public final int prefetch() {
		// An inline set has no root page, so there is nothing to load.
		if (size <= MAX_TSIZE)
			return -1;
		// A page found here is unlocked at once, because only its presence in the cache matters.
		Page rootPage = getCachedPage(root_id);
		if (rootPage == null)
			return root_id;
		else {
			rootPage.unlock();
			return -1;
		}
	}

	/*
	 * Write this.size, then either the inline values or the root page id.
	 */
	void writeTo(Output out) throws IOException {
		out.writeVI(size);
		if (size <= MAX_TSIZE)
			getKeyType().writeVArray(out, aset, true);
		else
			out.writeInt(root_id);
	}

	InternalPage createInternalPage(VArray keys, IntArray children) {
		return new InternalMVSetPage(parent, keys, children);
	}

	Page root() {
		return (Page) BTree.mvPageCache.get(parent, root_id);
	}

	Page cachedRoot() {
		return (Page) BTree.mvPageCache.peek(parent, root_id);
	}

	protected final int getMaxKeyArraySize() {
		return parent.getMaxValueArraySize();
	}

	protected final int getMaxValueArraySize() {
		return 0;
	}

	protected final VType getKeyType() {
		return parent.getValueType();
	}

	protected final VType getValueType() {
		return null;
	}

	protected final SegmentArray getSegmentArray() {
		return parent.getSegmentArray();
	}

	/**
	 * MVSet roots are made by insert when the inline array overflows, never through this path.
	 */
	void createRoot() {
		throw new RuntimeException("SNH");
	}

	/**
	 * Return a boolean to indicate if something was inserted
	 * 
	 * @param o
	 * @return
	 */
	final boolean insert(Object o) {
		// binsert gives a non-negative index when the value is already present, so a duplicate
		// leaves size unchanged and returns false.
		int oldSize = size;
		if (size <= MAX_TSIZE) {
			int idx = aset.binsert(o);
			if (idx >= 0)
				return false;
			// The eighth distinct value turns the inline array into the first leaf page and drops
			// aset; from then on root_id locates the data.
			if ((++size) > MAX_TSIZE) {
				setRoot(new MVSetPage(parent, aset));
				aset = null;
			}
		} else
			_insert(o);
		return oldSize != size;
	}

	/**
	 * Inserts all given values.
	 * 
	 * @return true if the set changed
	 */
	final boolean insertAll(VArray values) {
		int oldSize = size;
		// Inline sets insert one value at a time, so the switch to a tree can happen partway
		// through.
		if (size > MAX_TSIZE)
			_insert(values);
		else
			for (int i = 0; i < values.size(); i++)
				insert(values.get(i));
		return oldSize != size;
	}

	/**
	 * Each visited value is added, and false is returned so the traversal never stops early.
	 */
	public final boolean visit(Object o) {
		insert(o);
		return false;
	}

	/**
	 * Removes a value; does not give back the old value.
	 * 
	 * @param o
	 * @return true if the value was removed
	 */
	final boolean remove(Object o) {
		int oldSize = size;
		if (size <= MAX_TSIZE) {
			if (aset.bremove(o)) {
				size--;
				return true;
			}
			return false;
		}
		// Tree removal updates size itself, so comparing it with oldSize shows whether anything
		// was removed.
		_remove(o, null);
		if (oldSize != size) {
			if (size <= MAX_TSIZE) {
				// If we got here, then tsize === MAX_TSIZE .. switch data storage
				int s = size;
				aset = getKeyType().newVArray(s);
				// The remaining values must be copied out in order before the tree pages are
				// freed.
				_accept(0, null, null, new Visitor() {
					public boolean visit(Object o) {
						aset.append(o);
						return false;
					}
				});
				_delete();
				size = s;
			}
			return true;
		}
		return false;
	}

	final void delete() { // free the backing tree pages, if any
		if (size > MAX_TSIZE)
			_delete();
	}

	public boolean contains(Object o) {
		if (size <= MAX_TSIZE)
			return aset.contains(o);
		return super.contains(o);
	}

	public Object min() {
		if (size <= MAX_TSIZE)
			return aset.min();
		return super.min();
	}

	public Object max() {
		if (size <= MAX_TSIZE)
			return aset.max();
		return super.max();
	}

	/**
	 * The largest value is returned because both storage states can supply it.
	 */
	public final Object any() {
		return max();
	}

	/**
	 * The same bounds go to whichever backend currently holds the data.
	 */
	public boolean accept(Object from, Object to, Visitor v) {
		if (size <= MAX_TSIZE) {
			return aset.accept(from, to, v);
		} else
			return _accept(0, from, to, v);
	}

}
