/*
 * Base class for cached B-tree pages: each page holds a sorted key array, a dirty flag and a cache
 * lifetime counter, and subclasses add values or child page ids. New pages take a fresh id from
 * the owner's segment array, start dirty and register in their cache, while pages built from an
 * existing id start clean. Insert and remove overloads throw by default, so each page kind
 * overrides only what it supports, and insert results tell the caller to do nothing, update the
 * parent's max key, or split. Deleting a page frees its id after optionally recursing into child
 * pages and nested multi-value sets.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.DataServerException;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.ObjectArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.Visitor;
import com.britelin.util.PageCache;

abstract class Page extends PageCache.Entry {

	/**
	 * Page kind codes; split switches on them to build a sibling of the same kind.
	 */
	static final int LEAF_VSET = 0;
	static final int LEAF_VINDEX = 1;
	static final int LEAF_MVINDEX = 2;
	static final int INTERNAL_DEFAULT = 3;
	static final int LEAF_MVSET = 4;
	static final int INTERNAL_MVSET = 5;
	static final int LEAF_MVINDEX2 = 6;
	static final int INTERNAL_INTERNAL = 7;
	static final int LEAF_VINDEX_INTERNAL = 8;
	
	/**
	 * Turns the checked allocation failure into an unchecked BTreeException, so the constructor
	 * that calls it needs no throws clause.
	 */
	static int allocatePage(BTree owner) {
		try {
			return owner.getSegmentArray().allocate();
		} catch (DataServerException e) {
			throw new BTreeException("Page allocation failed", e);
		}
	}

	// ====================================================
	// INSTANCE
	// ====================================================
	VArray keys;

	/**
	 * Reset to 45 or 60 by subclass operations each time the page is used.
	 */
	int ts; // remaining cache lifetime
	boolean dirty;

	// results of insert operations
	static final int INS_NO_ACTION = 0;
	/**
	 * INS_ADJUST_MAX means the page's last key changed, so the parent's separator for it must be
	 * updated; INS_SPLIT_PAGE means the page reached the owner's max key count and must be split.
	 */
	static final int INS_ADJUST_MAX = 1;
	static final int INS_SPLIT_PAGE = 2;

	/**
	 * A brand-new page is dirty because it exists only in memory; cache() is a virtual call here,
	 * so an override runs before the subclass constructor body.
	 */
	Page(BTree owner, VArray keys) {
		super(owner, allocatePage(owner));
		this.keys = keys;
		dirty = true;
		cache().add(this);
		ts = 45;
	}

	/**
	 * Builds a page for an existing id: no allocation, not dirty, and not added to a cache by this
	 * constructor.
	 */
	Page(BTree owner, int pageId, VArray keys) {
		super(owner, pageId);
		this.keys = keys;
	}

	PageCache cache() {
		return BTree.pageCache;
	}

	final Page getPage(int pageId) {
		return (Page) cache().get(owner, pageId);
	}

	final int id() {
		return id;
	}

	final BTree owner() {
		return (BTree) owner;
	}

	final int size() {
		return keys.size();
	}

	/**
	 * Leaf kinds keep this null, and delete relies on that to skip recursion.
	 */
	IntArray children() {
		return null;
	};

	VArray values() {
		return null;
	};

	abstract int getPageType();

	abstract boolean isLeaf();

	/**
	 * Request for soft pre-fetching. The implementation may or may not decide
	 * to start loading the path to the given key. return the id of the
	 * component that is not in cache
	 * 
	 */
	protected abstract int prefetch(Object key);

	final void unlock() {
		cache().unlock(this);
	}
	
	/**
	 * deletes the page from disk.
	 */
	protected final void delete(boolean recursive) {
		// Every child is tried even if one fails; the last BTreeException seen is kept and
		// rethrown after this page itself has been discarded and freed.
		try {
			BTreeException bte = null;
			if (recursive) {
				IntArray ia = children();
				if (ia != null)
					for (int i = 0; i < ia.size(); i++)
						try {
							getPage(ia.getInt(i)).delete(recursive);
						} catch (BTreeException e) {
							bte = e;
						}
			}
			// Only LEAF_MVINDEX values are MVSets whose own tree pages must be freed; values()
			// must be non-null for this kind.
			if (getPageType() == LEAF_MVINDEX) {
				VArray values = values();
				for (int i = 0; i < values.size(); i++) {
					try {
						((MVSet) values.get(i)).delete();
					} catch (BTreeException be) {
						bte = be;
					}
				}
			}
			if (bte != null)
				throw bte;
		} catch (Throwable e) {
			dirty = false;
			cache().discard(this);
			try {
				owner().getSegmentArray().free(id);
			} catch (DataServerException e2) {
				throw new BTreeException("deleting page failed", e2);
			}
			throw e;
		}
		dirty = false;
		cache().discard(this);
		try {
			owner().getSegmentArray().free(id);
		} catch (DataServerException e2) {
			throw new BTreeException("deleting page failed", e2);
		}
	}

	protected abstract boolean contains(Object key);
	
	protected abstract Object get(Object key, MutableVSet set);

	protected abstract Object min();
	
	/**
	 * Keys are sorted, so the last one is the largest.
	 */
	protected final Object max() {
		return keys.last();
	}
	
	// ---------------------------------------------------

	protected int insert(BTree owner, Object key) {
		throw new RuntimeException("Illegal Operation");
	}

	protected int insert(BTree owner, VArray values) {
		throw new RuntimeException("Illegal Operation");
	}

	protected int insert(BTree owner, Object key, Object value) {
		throw new RuntimeException("Illegal Operation");
	}

	protected int insert(BTree owner, Object key, VArray values) {
		throw new RuntimeException("Illegal Operation");
	}

	/**
	 * These overloads release the tag, as nothing is deferred here, and run the plain insert.
	 */
	protected int insert(BTree owner, Object key, BTree.InsertTag tag) {
		// These overloads release the tag, as nothing is deferred here, and run the plain insert.
		tag.release();
		return insert(owner, key);
	}

	protected int insert(BTree owner, VArray values, BTree.InsertTag tag) {
		tag.release();
		return insert(owner, values);
	}

	protected int insert(BTree owner, Object key, Object value, BTree.InsertTag tag) {
		tag.release();
		return insert(owner, key, value);
	}

	protected int insert(BTree owner, Object key, VArray values, BTree.InsertTag tag) {
		tag.release();
		return insert(owner, key, values);
	}

	// ---------------------------------------------------

	protected abstract boolean remove(BTree owner, Object key, Object value);

	protected boolean remove(BTree owner, VArray keys) {
		throw new RuntimeException("Illegal Operation");
	}

	protected boolean remove(BTree owner, Object key, Object value, Object value2) {
		throw new RuntimeException("Illegal Operation");
	}

	protected boolean remove(BTree _owner, Object key, BTree.RemoveTag range) {
		throw new RuntimeException("Illegal Operation");
	}

	protected boolean remove(BTree _owner, BTree.RemoveTag range) {
		throw new RuntimeException("Illegal Operation");
	}

	protected boolean removeRange(BTree _owner, Object from, Object to) {
		throw new RuntimeException("Illegal Operation");
	}

	// ---------------------------------------------------

	/**
	 * Visit the keys in this page.
	 * 
	 * @param mode
	 *            : 0 = use adt visitor 1 = use value visitor 2 = use keyvalue
	 *            visitor
	 */
	abstract boolean accept(int mode, Object from, Object to, Visitor v);

	/**
	 * Visit the keys and values in this page.
	 */
	abstract boolean accept(Object from, Object to, KeyValueVisitor v);

	/**
	 * Visit the keys in this page and decide implementation for subpages also.
	 */
	boolean traverse(Object _owner, BTreeTraversal traversal) {
		return traversal.accept(keys);
	}

	// ---------------------------------------------------

	/**
	 * split the page into two pages.
	 * 
	 * @return the new page.
	 */
	protected Page split() {
		// The front half stays in this page and the tail from splitIndex moves to the returned
		// page; with 9 keys, splitIndex is 4, leaving 4 here and moving 5.
		int splitIndex = keys.size() >>> 1;
		BTree owner = owner();
		VArray keys = this.keys.splitAt(splitIndex);
		dirty = true;
		switch (getPageType()) {
		case LEAF_VSET:
			return new VSetPage(owner, keys);
		case LEAF_VINDEX:
			return new VIndexPage(owner, keys, values().splitAt(splitIndex));
		case LEAF_MVINDEX:
			return new MVIndexPage(owner, keys, (ObjectArray) values().splitAt(splitIndex));
		case INTERNAL_DEFAULT:
			return new InternalPage(owner, keys, (IntArray) children().splitAt(splitIndex));
		case LEAF_MVSET:
			int offset = owner().getMaxValueArraySize(); // get the max number
															// data elements
			this.keys.normalize(offset);
			keys.normalize(offset);
			return new MVSetPage(owner, keys);
		case INTERNAL_MVSET:
			return new InternalMVSetPage(owner, keys, (IntArray) children().splitAt(splitIndex));
		// The per-key size and data arrays split at the same key index, but inline values split at
		// the offset where the moved keys' values begin.
		case LEAF_MVINDEX2: {
			MVIndexPage2 p = (MVIndexPage2) this;
			IntArray size = (IntArray) p.size.splitAt(splitIndex);
			IntArray data = (IntArray) p.data.splitAt(splitIndex);
			int split = p.getValueSplitOffset(splitIndex);

			// Capacity is four thirds of the moved tail, so 30 moved values give room for 40.
			VArray inlineValues = owner().getValueType().newVArray(
					(4 * (p.inlineValues.size() - split)) / 3);
			inlineValues.insertAt(0, p.inlineValues, split, p.inlineValues.size() - split);
			p.inlineValues.setSize(split); // track across arrays
			MVIndexPage2 ret = new MVIndexPage2(owner, keys, size, data,
					inlineValues);
			ret.modcount = p.modcount;
			// Shifts the new page's start offsets by -split so they index into its own inline
			// array starting at 0.
			ret.updateStartOffsets(0, -split);
			return ret;
		}
		case INTERNAL_INTERNAL:
			return new InternalPage.CachedInternalPage(owner, keys, (IntArray) children().splitAt(
					splitIndex));
		case LEAF_VINDEX_INTERNAL:
			return new VIndexPage.Internal(owner, keys, values().splitAt(splitIndex));
		default:
			return null;
		}
	}

	/**
	 * dump is used to debug the tree.
	 */
	protected void dump(String prefix) {
		System.out.print(prefix + "Page = " + id + " :");
		for (int i = 0; i < keys.size(); i++) {
			System.out.print(" " + keys.get(i));
		}
		System.out.println();
	}

	abstract void checkTree(int count[]);

	// ------- Trimming
	void trim() {
	}

}
