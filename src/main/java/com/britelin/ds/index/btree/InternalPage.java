/*
 * Routes B-tree operations from an internal page to its children: keys.get(i) is the largest key
 * of child i, and that child's page id is children.getInt(i), so a binary search on keys picks the
 * child to descend into. Most operations fetch a child page, delegate to it and unlock it in a
 * finally block. Child results flow back up: inserts return no-action, adjust-max or split-page
 * codes, and removes return whether this page's largest key may have changed. This page patches
 * its own keys and children to match those results. Overloads taking a tag can get a null child
 * when that child is not cached, and then return early so the work can be deferred.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.Visitor;
import com.britelin.util.PageCache;

class InternalPage extends Page {
	/**
	 * Parallel to keys: children.getInt(i) is the id of the child whose largest key is
	 * keys.get(i). checkTree reports a size mismatch or a key that differs from its child's
	 * maximum.
	 */
	IntArray children;

	static int scnt = 0;

	/**
	 * Counts splits absorbed by afterChildInsert; on every 20th one both arrays are normalized
	 * together.
	 */
	int modcount = 0;

	InternalPage(final BTree index, final VArray keys, 
			final IntArray children) {
		super(index, keys);
		this.children = children;
	}

	InternalPage(final BTree index, final int id, final VArray keys,
			final IntArray children) {
		super(index, id, keys);
		this.children = children;
	};

	int getPageType() {
		return INTERNAL_DEFAULT;
	}

	protected final boolean isLeaf() {
		return false;
	}

	final IntArray children() {
		return children;
	}

	/**
	 * Walks down through cached children only. Returns the id of the first uncached child on the
	 * key's path, or -1 when the key lies beyond this page's largest key or the walk reaches a
	 * leaf.
	 */
	protected final int prefetch(final Object key) {
		int idx = keys.bsearch(key);
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == keys.size())
				return -1;
		}

		final Page p = getCachedChildPage(idx);
		if (p == null) {
			return getChildPageId(idx);
		}

		try {
			return p.prefetch(key);
		} finally {
			p.unlock();
		}
	}

	/**
	 * An exact hit in keys means the key is some child's maximum, so it is present without
	 * descending. A key above the last separator cannot be in this subtree.
	 */
	protected final boolean contains(final Object key) {
		ts=90;
		int idx = keys.bsearch(key);
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == keys.size())
				return false;

			final Page p = getChildPage(idx);
			try {
				return p.contains(key);
			} finally {
				p.unlock();
			}

		}
		return true;
	}

	/**
	 * Child 0 holds the smallest keys, so the minimum is taken from it.
	 */
	protected final Object min() {
		ts=90;
		final Page p = getChildPage(0);
		try {
			return p.min();
		} finally {
			p.unlock();
		}

	}


	/**
	 * Routes like contains: a hit or an insertion point selects the child, and a key past the last
	 * separator yields null.
	 */
	protected final Object get(final Object key, 
			final MutableVSet subset) {
		ts=90;
		int idx = keys.bsearch(key);
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == keys.size())
				return null;
		} 
		final Page p = getChildPage(idx);
		try {
			return p.get(key, subset);
		} finally {
			p.unlock();
		}

	}

	/**
	 * Routes a key for insertion. Unlike lookups, a key larger than every separator goes to the
	 * last child rather than being rejected.
	 */
	private final int childIndex(final Object key) {
		return clampIndex(keys.bsearch(key));
	}

	/**
	 * Turns a bsearch result into a child index: a hit stays as it is, and a miss becomes its
	 * insertion point. A point past the end is pulled back to the last child, so with 3 keys,
	 * insertion point 3 gives 2.
	 */
	private final int clampIndex(int idx) {
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == keys.size()) {
				return idx - 1;
			}
		}
		return idx;
	}

	// Applies a child's insert result: 0 = no change, 1 = last key changed,
	// 2 = this page is full.
	private final int afterChildInsert(final BTree index,
			final int changeCode, final int idx, final Page cp) {
		// Only adjusting or splitting touches this page, so no-action leaves it clean.
		if (changeCode == INS_NO_ACTION)
			return changeCode;

		dirty = true;

		try {
			final int size = keys.size();
			if (changeCode == INS_ADJUST_MAX) {
				// The child's largest key grew. This page's own maximum changed only when idx is
				// the last child, so only then is the change passed up.
				keys.set(idx, cp.max());
				return idx + 1 == size ? 1 : 0;
			} else {
				final Object prevKey = keys.get(idx);
				// split leaves cp with the lower keys and returns a locked new page, linked in
				// right after cp; it must be unlocked here.
				final Page newPage = cp.split();
				final Object newPageKey = newPage.max();
				keys.set(idx, cp.max());
				keys.insertAt(idx + 1, newPageKey);
				children.insertAt(idx + 1, newPage.id());
				modcount++;

				if ((modcount % 20) == 0) {
					keys.normalize(index.getMaxKeyArraySize());
					children.normalize(index.getMaxKeyArraySize());
				}
				newPage.unlock();
				// With a maximum of 64 and 63 keys before the split, the page now has 64 entries
				// and asks its parent to split it.
				if (size + 1 >= index.getMaxKeyArraySize())
					return INS_SPLIT_PAGE;
				else if (idx + 1 == size && !prevKey.equals(newPageKey)) {
					return INS_ADJUST_MAX;
				} else {
					return INS_NO_ACTION;
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("cp "+cp.getClass()+"  "+cp.id());
			throw e;
		}
	}

	/**
	 * Descends to the child chosen by childIndex and lets afterChildInsert fold the child's result
	 * into this page.
	 */
	protected int insert(final BTree index, final Object key) {
		ts=90;
		final int pos = childIndex(key);
		final Page p = getChildPage(pos);
		try {
			return afterChildInsert(index, p.insert(index, key), pos,
					p);
		} finally {
			p.unlock();
		}

	}

	/**
	 * Inserts a key-ordered batch. On return, a holds only the elements still to insert, which the
	 * caller retries after handling a split.
	 */
	protected int insert(final BTree index, final VArray a) {
		ts=90;

		Object firstKey = a.get(0);
		int n = a.size();
		int firstPos = keys.bsearch(firstKey);
		// A batch end equal to a separator is already stored as a child's maximum, so it is
		// dropped and the new end is searched again.
		if (firstPos >= 0) {
			a.removeAt(0);
			n--;
			if (n == 0) 
				return INS_NO_ACTION;
			firstKey = a.first();
			firstPos = keys.bsearch(firstKey);
		} 
		int lastPos = keys.bsearch(a.last());
		if (lastPos >= 0) {
			a.removeAt(--n); // remove last element
			if (n == 0)
				return INS_NO_ACTION;
			lastPos = keys.bsearch(a.last());
		}
		// Equal search results mean every element lands in the same child, so the whole batch goes
		// down in one call.
		if (firstPos == lastPos) {
			final int pos = clampIndex(firstPos);
			final Page p = getChildPage(pos);
			try {
				return afterChildInsert(index, p.insert(index, a), pos, 
						p);
			} finally {
				p.unlock();
			}
		} else if (n > 16) {
			// Large batches spanning several children are halved recursively; the elements that
			// either half left unprocessed (a split below stopped it) are kept in a, in order, so
			// the caller can retry after splitting.
			final VArray b = a.splitAt(n >> 1);

			// If the first half stops on a split, b is appended untouched, so a again holds every
			// unprocessed element in order.
			final int fch = insert(index, a);
			if (fch == INS_SPLIT_PAGE) {
				a.insertAt(a.size(), b, 0, b.size());
				return fch;
			}

			final int sch = insert(index, b);

			a.insertAt(a.size(), b, 0, b.size());
			return sch;
		} else {
			// Small batches insert key by key and stop at the first split request, counting the
			// element that caused it as done. Any other result reflects only the last insert.
			int ch=INS_NO_ACTION;
			int idx = 0;
			while (idx < n && ch!=INS_SPLIT_PAGE) {
				ch = insert(index, firstKey);
				if (++idx<n)
					firstKey=a.get(idx);
			}
			a.removeAt(0, idx);
			return ch;
		}
	}

	protected int insert(final BTree index, final Object key,
			final Object obj) {
		ts=90;
		final int pos = childIndex(key);
		final Page p = getChildPage(pos);
		try {
			return afterChildInsert(index,
					p.insert(index, key, obj), pos, p);
		} finally {
			p.unlock();
		}

	}

	protected int insert(final BTree index, final Object key,
			final VArray a) {
		ts=90;
		final int pos = childIndex(key);
		final Page p = getChildPage(pos);
		try {
			return afterChildInsert(index,
					p.insert(index, key, a), pos, p);
		} finally {
			p.unlock();
		}

	}

	protected int insert(final BTree index, final Object key,
			final BTree.InsertTag tag) {
		ts=90;
		final int pos = childIndex(key);
		// Returns null when the child is not in the cache; tag then records the pending page id
		// and the insert is skipped with result 0.
		final Page p = getChildPage(pos, tag);
		if (p==null)
			return INS_NO_ACTION;
		try {
			return afterChildInsert(index,
					p.insert(index, key, tag), pos, p);
		} finally {
			p.unlock();
		}

	}

	/**
	 * Uses the same batch scheme as the untagged version, but it stops when tag becomes held,
	 * meaning a needed child was not cached, rather than on a split.
	 */
	protected int insert(final BTree index, final VArray a,
			final BTree.InsertTag tag) {
		ts=90;
		Object firstKey = a.get(0);
		int n = a.size();
		int firstPos = keys.bsearch(firstKey);
		if (firstPos >= 0) {
			a.removeAt(0);
			n--;
			// Calling tag.release() marks the batch as consumed when nothing is left to insert.
			if (n == 0) {
				tag.release();
				return INS_NO_ACTION;
			}
			firstKey = a.first();
			firstPos = keys.bsearch(firstKey);
		} 
		int lastPos = keys.bsearch(a.last());
		if (lastPos >= 0) {
			a.removeAt(--n); // remove last element
			if (n == 0) {
				tag.release();
				return INS_NO_ACTION;
			}
			lastPos = keys.bsearch(a.last());
		}
		if (firstPos == lastPos) {
			final int pos = clampIndex(firstPos);
			final Page p = getChildPage(pos, tag);
			if (p == null)
				return INS_NO_ACTION;
			try {
				return afterChildInsert(index, 
						p.insert(index, a, tag), pos, p);
			} finally {
				p.unlock();
			}
		} else if (n > 16) {
			final VArray b = a.splitAt(n >> 1);

			final int fch = insert(index, a, tag);
			// A held tag means a child load was deferred in the first half; the untouched second
			// half is appended so nothing is lost.
			if (tag.isHeld()) {
				a.insertAt(a.size(), b, 0, b.size());
				return fch;
			}

			final int sch = insert(index, b, tag);

			// Leftovers of b go in front of whatever a still holds.
			if (b.size() > 0) {
				a.insertAt(0, b, 0, b.size());
			}
			return sch;
		} else {
			int ch=INS_NO_ACTION;
			int idx = 0;
			// Keeps going after a split and combines the results: split outranks adjust-max, which
			// outranks no-action. On a held tag it breaks before counting the deferred element, so
			// that element stays in a.
			for (idx = 0; idx < n; ++idx) {
				int i = insert(index, a.get(idx) , tag);
				if (i==INS_SPLIT_PAGE) 
					ch = i;
				else if (i==INS_ADJUST_MAX && ch==INS_NO_ACTION)
					ch = i;
				if (tag.isHeld())
					break;
			}
			// When nothing was processed, tag stays held so the caller defers the whole batch.
			if (idx > 0)
				a.removeAt(0, idx);
			return ch;
		}
	}

	protected int insert(final BTree index, final Object key, 
			final Object obj, final BTree.InsertTag tag) {
		ts=90;
		final int pos = childIndex(key);
		final Page p = getChildPage(pos, tag);
		if (p==null)
			return INS_NO_ACTION;
		try {
			return afterChildInsert(index, 
					p.insert(index, key, obj, tag), pos, p);
		} finally {
			p.unlock();
		}

	}

	protected int insert(final BTree index, final Object key,
			final VArray a, final BTree.InsertTag tag) {
		ts=90;
		final int pos = childIndex(key);
		final Page p = getChildPage(pos, tag);
		if (p==null)
			return INS_NO_ACTION;
		try {
			return afterChildInsert(index, 
					p.insert(index, key, a, tag), pos, p);
		} finally {
			p.unlock();
		}

	}

	/**
	 * Returns true when the last child changed, since this page's largest key may then differ from
	 * the parent's separator. A key past the last separator is absent, so the tag is released at
	 * once.
	 */
	protected boolean remove(final BTree index, final Object key,
			final BTree.RemoveTag tag) {
		ts=90;
		int size = keys.size();
		int idx = keys.bsearch(key);
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == size) {
				tag.release();
				return false;
			}
		}

		// A null child means its load was deferred through tag; nothing changes here.
		Page p = getChildPage(idx, tag);
		if (p==null)
			return false;
		try {
			if (p.remove(index, key, tag) == true) {
				dirty = true;
				// An emptied child is unlinked and deleted. p is cleared so the finally block does
				// not unlock a deleted page.
				if (p.size() == 0) {
					keys.removeAt(idx);
					children.removeAt(idx);
					p.delete(false);
					p = null;
				} else {
					keys.set(idx, p.max());
				}
				// size was read before any removal, so this tests whether the changed child was
				// the last one.
				return idx+1 == size;
			}
		} finally {
			if (p!=null)
				p.unlock();
		}
		return false;

	}


	/**
	 * Removes the range from tag.value to tag.extra across the children that cover it, and stops
	 * early when a child load is deferred through tag.
	 */
	protected boolean remove(final BTree index, final BTree.RemoveTag tag) {
		ts=90;
		int size = keys.size();
		int idx1 = keys.bsearch(tag.value);
		// idx1 is the first child whose maximum reaches tag.value. idx2 is the child holding
		// tag.extra; an exact hit moves it one further, so the next child is also visited, and it
		// is clamped to the last child.
		if (idx1 < 0) idx1 = -idx1 - 1;			
		int idx2 = keys.bsearch(tag.extra);
		if (idx2 < 0) idx2 = -idx2 - 1;
		else idx2++;
		if (idx2==size) idx2--;

		boolean needReinsert = false;

		for (int idx=idx1; idx<=idx2; idx++) {
			Page p = getChildPage(idx, tag);
			if (p==null)
				return false;
			try {
				dirty = true;
				boolean removed = p.remove(index, tag);
				if (removed) {
					dirty = true;
					// Recomputed for each child that changed, so the returned value reflects only
					// the last one.
					needReinsert = idx+1 == keys.size();
					if (p.size() == 0) {
						keys.removeAt(idx);
						// Deleting child idx shifts later entries down, so idx and idx2 are both
						// decremented to stay aligned.
						children.removeAt(idx--);
						idx2--;
						p.delete(false);
						p = null;
					} else {
						keys.set(idx, p.max());
					}
				} 
				if (tag.isHeld())
					return needReinsert;
			} finally {
				if (p!=null)
					p.unlock();
			}

		}
		// idx2 below idx1 means no child is left in range: either tag.value was above every key,
		// or each child in range was emptied and removed. The tag is then released.
		if (idx1 > idx2) {
			tag.release();
		}

		return needReinsert;
	}


	/**
	 * Unlike the tagged version, this accumulates needReinsert over all children, and it also
	 * reports true once this page holds nothing.
	 */
	protected boolean removeRange(BTree index, Object key1, Object key2) {
		ts=90;
		int idx1 = keys.bsearch(key1);
		if (idx1 < 0) idx1 = -idx1 - 1;			
		int idx2 = keys.bsearch(key2);
		if (idx2 < 0) idx2 = -idx2 - 1;
		else idx2++;
		if (idx2==size()) idx2--;

		boolean needReinsert = false;
		for (int idx=idx1; idx<=idx2; idx++) {
			Page p = getChildPage(idx);
			try {
				if (p.removeRange(index, key1, key2)) {
					if (p.size()==0) {
						keys.removeAt(idx);
						children.removeAt(idx--);
						idx2--;
						p.delete(false);
						p = null;
						dirty = true;
						// Evaluated after idx-- and the removal: with three children and child 2
						// removed, idx is 1 and keys has 2 entries, so the test is true and the
						// removed child was the last.
						needReinsert = needReinsert || (idx+1 == keys.size());
					}
					else if (!keys.get(idx).equals(p.max())) {
						keys.set(idx, p.max());
						dirty = true;
						needReinsert = needReinsert || (idx+1 == keys.size());
					}
				}
			} finally {
				if (p!=null)
					p.unlock();
			}
		}
		return needReinsert || size()==0;
	}

	/**
	 * An emptied child always gives true. Otherwise the result is true only when the child's
	 * maximum changed and it is the last child.
	 */
	protected boolean remove(final BTree index, final Object key, 
			final Object obj1, final Object obj2) {
		ts=90;
		int idx = keys.bsearch(key);
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == keys.size()) 
				return false;
		}

		Page p = getChildPage(idx);
		try {
			if (p.remove(index, key, obj1, obj2)) {
				if (p.size() == 0) {
					keys.removeAt(idx);
					children.removeAt(idx);
					p.delete(false);
					p = null;
					dirty = true;
					return true;
				} else if (!keys.get(idx).equals(p.max())) {
					keys.set(idx, p.max());
					dirty = true;
					return idx+1 == keys.size();
				}
			}
		} finally {
			if (p != null)
				p.unlock();
		}
		return false;
	}

	/**
	 * Follows the same result rules as the four-argument remove.
	 */
	protected final boolean remove(final BTree index, final Object key, 
			final Object obj) {
		ts=90;
		int idx = keys.bsearch(key);
		if (idx < 0) {
			idx = -idx - 1;
			if (idx == keys.size()) 
				return false;
		}

		Page p = getChildPage(idx);
		try {
			if (p.remove(index, key, obj)) {
				if (p.size() == 0) {
					keys.removeAt(idx);
					children.removeAt(idx);
					p.delete(false);
					p = null;
					dirty = true;
					return true;
				} else if (!keys.get(idx).equals(p.max())) {
					keys.set(idx, p.max());
					dirty = true;
					return idx+1 == keys.size();
				}
			}
		} finally {
			if (p != null)
				p.unlock();
		}
		return false;
	}


	/**
	 * Batch removal shaped like the batch insert. Positions past the end are clamped to the last
	 * child.
	 */
	protected boolean remove(final BTree index, final VArray a) {
		ts=90;
		final Object firstKey = a.get(0);
		final int n = a.size();

		int firstPos = keys.bsearch(firstKey);
		if (firstPos < 0) { 
			firstPos = -firstPos - 1;
			if (firstPos==keys.size()) firstPos--;
		}

		int lastPos = keys.bsearch(a.last());
		if (lastPos < 0) {
			lastPos = -lastPos - 1;
			if (lastPos==keys.size()) lastPos--;
		}

		if (firstPos == lastPos) { // all on same page
			Page p = getChildPage(firstPos);
			try {
				if (p.remove(index, a)) {
					if (p.size() == 0) {
						keys.removeAt(firstPos);
						children.removeAt(firstPos);
						p.delete(false);
						p = null;
						dirty = true;
						return true;
					} else if (!keys.get(firstPos).equals(p.max())) {
						keys.set(firstPos, p.max());
						dirty = true;
						return firstPos+1 == keys.size();
					}
				}
				return false;
			} finally {
				if (p != null)
					p.unlock();
			}
		} else if (n > 16) {
			final VArray b = a.splitAt(n >> 1);
			// The non-short-circuit | runs both halves even when the first reports a change.
			return 	remove(index, a) | remove(index, b);
		} else {
			final int s = size();
			final Object max = keys.last();
			int idx = 0;

			while (idx< n && size() > 0) {
				// The cast selects the Object overload, passing a null object, rather than the
				// RemoveTag overload. The loop stops once this page is empty.
				remove(index, a.get(idx), (Object) null);
				idx++;
			}
			// Reports a change when this page lost children or its largest key changed.
			return size() < s || !max.equals(keys.last());
		}
	}

	/**
	 * Visits keys from key1 to key2, where a null bound means open. The first child gets only the
	 * lower bound, middle children are visited whole and the last gets only the upper bound. A
	 * true result from a child stops the walk and is returned; when key1 lies past the last key,
	 * idx1 exceeds idx2 and nothing is visited.
	 */
	boolean accept(final int ts, final Object key1, final Object key2,
			final Visitor visitor) {
		int idx1 = 0, idx2 = keys.size() - 1;
		if (key1 != null)
			if ((idx1 = keys.bsearch(key1)) < 0)
				idx1 = -idx1 - 1;
		if (key2 != null) {
			idx2 = keys.bsearch(key2);
			if (idx2 < 0) {
				idx2 = -idx2 - 1;
				if (idx2 == keys.size())
					--idx2;
			}
		}

		// p holds the single locked child. It is nulled after each explicit unlock so the finally
		// block never unlocks it twice.
		Page p = null;
		try {
			if (idx1 == idx2) {
				p = getChildPage(idx1);
				if (p.accept(ts, key1, key2, visitor))
					return true;
			} else if (idx1 < idx2) {
				p = getChildPage(idx1++);
				if (p.accept(ts, key1, null, visitor)) 
					return true;
				p.unlock();
				p = null;
				while (idx1 < idx2) {
					p = getChildPage(idx1++);
					if (p.accept(ts, null, null, visitor))
						return true;
					p.unlock();
					p = null;
				}
				p = getChildPage(idx1);
				if (p.accept(ts, null, key2, visitor))
					return true;
			}
			return false;
		} finally {
			if (p != null)
				p.unlock();
		}
	}

	/**
	 * Uses the same child selection and locking as the other accept, for a KeyValueVisitor.
	 */
	boolean accept(final Object key1, final Object key2, final KeyValueVisitor visitor) {
		int idx1 = 0, idx2 = keys.size() - 1;
		if (key1 != null)
			if ((idx1 = keys.bsearch(key1)) < 0)
				idx1 = -idx1 - 1;
		if (key2 != null) {
			idx2 = keys.bsearch(key2);
			if (idx2 < 0) {
				idx2 = -idx2 - 1;
				if (idx2 == keys.size())
					--idx2;
			}
		}

		Page p = null;
		try {
			if (idx1 == idx2) {
				p = getChildPage(idx1);
				if (p.accept(key1, key2, visitor))
					return true;
			} else if (idx1 < idx2) {
				p = getChildPage(idx1++);
				if (p.accept(key1, null, visitor)) 
					return true;
				p.unlock();
				p = null;
				while (idx1 < idx2) {
					p = getChildPage(idx1++);
					if (p.accept(null, null, visitor))
						return true;
					p.unlock();
					p = null;
				}
				p = getChildPage(idx1);
				if (p.accept(null, key2, visitor))
					return true;
			}
			return false;
		} finally {
			if (p != null)
				p.unlock();
		}
	}

	boolean traverse(final Object firstKey, final BTreeTraversal visitor) {
		return traverse(firstKey, visitor, 0, keys.size());
	}

	/**
	 * Covers children i1 to i2-1, with firstKey as the lower bound, and lets the visitor prune a
	 * whole span by refusing keys up to the span's largest key. Spans of 8 or more are halved:
	 * 0..20 splits at pivot 10 into children 0..9 and 10..19.
	 */
	final boolean traverse(Object firstKey, final BTreeTraversal visitor, 
			final int i1, final int i2) {
		if (visitor.visitChildrenBetween(firstKey, this.keys.get(i2 - 1))) {
			if (i2 - i1 >= 8) {
				final int pivot = (i1 + i2) / 2;
				if (traverse(firstKey, visitor, i1, pivot))
					return true;
				/*
				 * The second half starts after the last key of the first half,
				 * which restricts the search in the following child pages.
				 */
				firstKey = this.keys.get(pivot - 1);
				return traverse(firstKey, visitor, pivot, i2);
			}
			for (int i = i1; i < i2; i++) {
				final Object maxKey = keys.get(i);
				if (visitor.visitChildrenBetween(firstKey, maxKey)) {
					final Page p = getChildPage(i);
					try {
						if (p.traverse(firstKey, visitor))
							return true;
					} finally {
						p.unlock();
					}
				}
				// Each child's maximum becomes the lower bound of the next child.
				firstKey = maxKey;
			}
		}
		return false;
	}

	/**
	 * Every caller here unlocks the returned page when done with it.
	 */
	final Page getChildPage(final int idx) {
		return getPage(children.getInt(idx));
	}

	/**
	 * Returns null when the child is not cached and tag takes the page id for deferred work, so
	 * callers must handle a null result.
	 */
	final Page getChildPage(final int idx, final BTree.Tag tag) {
		final int childPageId = getChildPageId(idx);
		final PageCache cache = this.cache();
		Page p = (Page) cache.peek(owner, childPageId);
		if (p!=null) 
			return p;
		else if (tag.claim(childPageId))
			return null;
		// When tag does not claim the id, the page is loaded through the cache instead.
		return (Page)cache.get(owner, childPageId);
	}

	/**
	 * Only peeks: returns null when the child is not cached and loads nothing.
	 */
	final Page getCachedChildPage(final int idx) {
		return (Page) cache().peek(owner, children.getInt(idx));
	}

	final int getChildPageId(final int idx) {
		return children.getInt(idx);
	}

	/**
	 * Diagnostic walk: mismatches are printed to standard output rather than thrown, and every
	 * child is checked recursively.
	 */
	void checkTree(int[] levels) {
		if (this.keys.size() != this.children.size()) {
			System.out.println("Internal Page keys/children size mismatch");
			System.out.println("  keys=" + this.keys.size() + ", children="
					+ this.children.size());
		}
		for (int s = 0; s < keys.size(); ++s) {
			Page p = getChildPage(s);
			if (!this.keys.get(s).equals(p.max())) {
				System.out.println("Internal Page/Child page key mismatch");
				System.out.println("  pos= " + s + ": " + keys.get(s) + " <> "
						+ p.max());
			}
			p.checkTree(levels);
			p.unlock();
		}
	}

	public String toString() {
		return this.getClass().getName()+", key="+key();
	}

	/**
	 * Internal page variant held in BTree.internalCache, reporting INTERNAL_INTERNAL as its type.
	 */
	static class CachedInternalPage extends InternalPage {

		CachedInternalPage(final BTree index, final VArray keys, 
				IntArray children) {
			super(index, keys, children);
		}

		CachedInternalPage(final BTree index, final int id,
				final VArray keys, final IntArray children) {
			super(index, id, keys, children);
		};

		int getPageType() {
			return INTERNAL_INTERNAL;
		}

		PageCache cache() {
			return BTree.internalCache;
		}
	}

}
