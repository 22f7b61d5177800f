/*
 * Key-only persistent set with no value type and a value array size of 0, whose set operations map
 * onto the inherited B-tree primitives. Operations that take an arbitrary element pick the
 * maximum, and bulk inserts and removes go through VUtil.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.VUtil;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
 * Persistent B-Tree holding a set of keys without values.
 */
public class BTreeVSet extends ExternalBTree implements MutableVSet
{
	// CREATE
	public
	BTreeVSet(SegmentArray segments, VType key_type, short max_keys, boolean temp)
	{
		super(segments, key_type, max_keys, temp);

		createRoot();
	}

	// LOAD
	public
	BTreeVSet(SegmentArray segments, Input in)
		throws IOException
	{
		super(segments, in);
	}

	public final void
	writeTo(Output out)
		throws IOException
	{
		super.writeTo(out);
	}


	// INIT
	protected final VType
	getValueType()
	{
		return null;
	}

	protected final int
	getMaxValueArraySize()
	{
		return 0;
	}

	final void
	createRoot()
	{
		setRoot(new VSetPage(this, ktype.newVArray(max_keys)));
	}


	public final Object
	any()
	{
		return max();
	}


	public void
	insert(Object el)
	{
		_insert(el);
	}

	public void
	insertAll(VSet set)
	{
		VUtil.insertAll(this, set);
	}

	public void
	remove(Object el)
	{
		_remove(el, null);
	}

	public void
	removeAll(VSet set)
	{
		VUtil.removeAll(this, set);
	}

	public void
	removeAll()
	{
		// The tree is deleted and a fresh empty root created, so the set stays usable afterwards.
		_delete();
		createRoot();
	}


	public Object
	removeMin()
	{
		Object el = min();

		// An empty set yields null from min, so null is returned without removing anything.
		if (el == null) {
			return null;
		}

		_remove(el, null);

		return el;
	}

	public Object
	removeMax()
	{
		Object el = max();

		if (el == null) {
			return null;
		}

		_remove(el, null);

		return el;
	}

	public Object
	removeAny()
	{
		// Uses the same choice of element as any, which returns max.
		return removeMax();
	}


	public boolean
	accept(Object lower, Object upper, Visitor v)
	{
		// Column 0 selects the keys handed to the visitor between the bounds.
		return _accept(0, lower, upper, v);
	}

}
