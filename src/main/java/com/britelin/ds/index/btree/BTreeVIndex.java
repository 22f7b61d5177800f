/*
 * Single-valued B-tree index: each key has one value, since getMaxValueArraySize returns 1, and
 * the root is a VIndexPage with key and value arrays of capacity max_keys. The Paged subclass
 * starts from an internal root page, creates cached internal pages, and resolves the root through
 * internalCache by root_id.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VIndex;
import com.britelin.util.adt.VType;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

public class BTreeVIndex
	extends ExternalBTree.ValueBTree
	implements VIndex
{

	public
	BTreeVIndex(SegmentArray segments,
		VType key_type, short max_keys,
		VType value_type, boolean temporary)
	{
		super(segments, key_type, max_keys, value_type, temporary);

		createRoot();
	}


	void
	createRoot()
	{
		setRoot(new VIndexPage(this, ktype.newVArray(max_keys), valueType.newVArray(max_keys)));
	}


	/**
	 * Loads the tree from the stream.
	 */
	public
	BTreeVIndex(SegmentArray segments,
		Input in)
		throws IOException
	{
		// The loaded tree keeps its stored root; createRoot runs only in the creating constructor.
		super(segments, in);
	}

	public final void
	writeTo(Output out)
		throws IOException
	{
		super.writeTo(out);
	}


	// PROPERTIES
	protected final int
	getMaxValueArraySize()
	{
		return 1;
	}


	public final Object
	get(Object key)
	{
		return _get(key, null);
	}


	public boolean
	acceptKeyValueVisitor(Object lower, Object upper, KeyValueVisitor v)
	{
		return _acceptKVV(lower, upper, v);
	}


	public static final class
	Paged
		extends BTreeVIndex
	{
		public
		Paged(SegmentArray segments,
			VType key_type, short max_keys,
			VType value_type, boolean temporary)
		{
			super(segments, key_type, max_keys, value_type, temporary);
		}

		void
		createRoot()
		{
			setRoot(new VIndexPage.Internal(this, ktype.newVArray(max_keys), valueType.newVArray(max_keys)));
		}


		InternalPage
		createInternalPage(VArray keys, IntArray sids)
		{
			return new InternalPage.CachedInternalPage(this, keys, sids);
		}


		Page
		root()
		{
			// Paged roots are read through internalCache instead of the inherited lookup;
			// cachedRoot uses peek rather than get on the same cache.
			return (Page)internalCache.get(this, root_id);
		}

		Page
		cachedRoot()
		{
			return (Page)internalCache.peek(this, root_id);
		}

	}

}
