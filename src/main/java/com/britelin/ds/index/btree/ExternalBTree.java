/*
 * Base for B-trees whose pages live in a SegmentArray, holding the key type, key capacity, dirty
 * flag and temporary flag. Serialized state is the BTree state, then max_keys as a short, then the
 * key type; ValueBTree appends the value type, and load constructors read in that order.
 * ValueBTree adds key, value and bulk-removal operations shared by the index classes.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

abstract class ExternalBTree extends BTree
{
	SegmentArray segments;

	VType ktype;
	short max_keys;

	boolean dirty;
	boolean temporary;


	public
	ExternalBTree(SegmentArray segments,
		VType ktype,
		short max_keys,
		boolean temporary)
	{
		super();

		this.segments = segments;

		this.ktype = ktype;
		this.max_keys = max_keys;
		this.temporary = temporary;
	}

	public
	ExternalBTree(SegmentArray segments, Input in)
		throws IOException
	{
		// Reads must mirror writeTo field by field; temporary is not stored, so a loaded tree has
		// it false.
		super(in);

		this.segments = segments;

		max_keys = in.readShort();
		ktype = VType.readVType(in);
	}

	void
	writeTo(Output out)
		throws IOException
	{
		super.writeTo(out);

		out.writeShort(max_keys);
		ktype.writeTo(out);
	}


	protected void
	finalize()
	{
		// On collection a temporary tree deletes its pages, ignoring any failure; a persistent one
		// only clears its dirty pages.
		if (temporary) {
			try {
				_delete();
			} catch (Exception ignore) {
			}
		}
		else {
			clearDirtyPages();
		}
	}


	public final SegmentArray
	getSegmentArray()
	{
		return segments;
	}


	protected final int
	getMaxKeyArraySize()
	{
		return max_keys;
	}


	public final VType
	getKeyType()
	{
		return ktype;
	}


	public final void
	markDirty()
	{
		dirty = true;
	}

	public final boolean
	isDirty()
	{
		return dirty;
	}

	public void
	saveChanges()
	{
		// Pages are saved before the flag is cleared, so a failing save leaves the tree marked
		// dirty.
		savePages();

		dirty = false;
	}


	abstract static class
	ValueBTree extends ExternalBTree
	{
		VType valueType;

		ValueBTree(SegmentArray segments, VType ktype,
			short max_keys, VType value_type, boolean temporary)
		{
			super(segments, ktype, max_keys, temporary);

			this.valueType = value_type;
		}

		ValueBTree(SegmentArray segments, Input in)
			throws IOException
		{
			super(segments, in);

			this.valueType = VType.readVType(in);
		}

		protected final VType
		getValueType()
		{
			return valueType;
		}

		void
		writeTo(Output out)
			throws IOException
		{
			super.writeTo(out);

			valueType.writeTo(out);
		}

		abstract void
		createRoot();


		public final Object
		minKey()
		{
			return min();
		}
		public final Object
		maxKey()
		{
			return max();
		}

		public final Object
		anyKey()
		{
			return max();
		}


		public final void
		put(Object k, Object v)
		{
			if (v instanceof VArray) {
				_insert(k, (VArray)v);
			}
			else {
				_insert(k, v);
			}
		}

		public final void
		remove(Object key)
		{
			_remove(key, null);
		}

		public final void
		removeAll()
		{
			// Dirty pages are dropped and this tree's entries evicted from all three shared caches
			// before the fast delete; a fresh root is then created.
			clearDirtyPages();

			pageCache.evict(this);
			mvPageCache.evict(this);
			internalCache.evict(this);

			_deleteFast();
			createRoot();
		}


		public final boolean
		acceptKeys(Object lower, Object upper, Visitor v)
		{
			return _accept(0, lower, upper, v);
		}

		public final boolean
		acceptValues(Object lower, Object upper, Visitor v)
		{
			// Column 1 visits values, where acceptKeys uses column 0.
			return _accept(1, lower, upper,  v);
		}

	} // ValueBTree

} // ExternalBTree
