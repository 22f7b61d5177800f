/*
 * Multi-value B-tree index mapping each key to a value set, with direct operations and deferred
 * ones. putCached and removeCached try the change at once through a tag object; a tag still held
 * afterwards is pushed onto an in-memory queue. flushInserts and flushRemoves replay these queues:
 * they prefetch the owning pages in sorted id order, then retry each tag and keep those still
 * held. A flush is triggered by queue length, by a count of immediate successes, or explicitly by
 * flushCachedInserts and flushCachedRemoves.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MVIndex;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
 * Persistent B-Tree index that maps keys to sets of values, with queues
 * for deferred inserts and removes.
 */
public class BTreeMVIndex extends ExternalBTree.ValueBTree implements MVIndex
{
	/**
	 * Value-array capacity reported by getMaxValueArraySize; writeTo persists it after the
	 * superclass state, and the load constructor reads it back from the same position.
	 */
	short max_values;

	InsertTag insQueue;
	RemoveTag remQueue;

	int insQueueSize;
	int remQueueSize;

	/**
	 * Static, so these log counters are shared by all instances; flushLeft sums the tags left over
	 * by passes since the last log line.
	 */
	static int flushCount;
	static int flushLeft;

	/**
	 * Counts immediate successes since the last flush; multiplied by the queue size, it paces
	 * flushes of a small queue.
	 */
	int copcnt;


	// CREATE
	public
	BTreeMVIndex(SegmentArray segments, VType key_type,
		short max_keys, VType value_type, short max_values,
		boolean temporary)
	{
		super(segments, key_type, max_keys, value_type, temporary);

		this.max_values = max_values;

		createRoot();
	}

	// LOAD
	public
	BTreeMVIndex(SegmentArray segments, Input in)
		throws IOException
	{
		super(segments, in);

		max_values = in.readShort();
	}

	public final void
	writeTo(Output out)
		throws IOException
	{
		super.writeTo(out);

		out.writeShort(max_values);
	}

	// INIT
	final void
	createRoot()
	{
		// The MV root starts with a key array of capacity 4 rather than max_keys.
		setRoot(new MVIndexPage2(this, ktype.newVArray(4)));
	}


	// PROPERTIES
	protected final int
	getMaxValueArraySize()
	{
		return max_values;
	}

	void
	valuesChanged(int diff)
	{
		markDirty();
	}


	// INDEX
	public final int
	getValueSetSize(Object key)
	{
		// A null sink makes _get yield the value-set size as an Integer; a missing key gives 0.
		Integer size = (Integer)_get(key, null);

		return size == null ? 0 : size.intValue();
	}

	public boolean
	contains(final Object key,
		final Object value)
	{
		VSet vset = (VSet)_get(key, MVIndexPage.REF_DUMMY);

		return vset == null ? false : vset.contains(value);
	}

	public final VSet
	getVSet(Object key)
	{
		return (VSet)_get(key, MVIndexPage.REF_DUMMY);
	}

	public final Object
	get(Object key)
	{
		return _get(key, MVIndexPage.REF_DUMMY);
	}

	public final void
	put(final Object key,
		VSet rec)
	{
		if (rec instanceof VArray) {
			_insert(key, rec);
		}
		else {
			rec.accept(null, null, new Visitor() {
				public boolean
				visit(Object val)
				{
					_insert(key, val);

					return false;
				}
			});
		}
	}

	public final boolean
	putCached(Object key, Object value)
	{
		InsertTag ie = new InsertTag(key, value);

		if (value instanceof VArray) {
			_insertCached(key, (VArray)value, ie);
		}
		else {
			_insertCached(key, value, ie);
		}

		// A held tag could not be applied now; it goes to the queue head, and 1024 queued tags
		// force one replay pass.
		if (ie.isHeld()) {
			ie.next = insQueue;
			insQueue = ie;

			if (++insQueueSize >= 1024) {
				flushInserts(1);

				if (++flushCount % 100 == 0) {
					System.out.println("Deferred Inserts: "+flushCount+" multi left: "+flushLeft);
					flushLeft = 0;
				}
			}
		}
		else if (++copcnt * insQueueSize > 40000) {
			copcnt = 1;

			flushInserts(1);

			if (++flushCount % 500 == 0) {
				System.out.println("Deferred Inserts: "+flushCount+" multi left: "+flushLeft);
				flushLeft = 0;
			}
		}

		// True means the insert was applied immediately rather than deferred.
		return !ie.isHeld();
	}

	public final boolean
	removeCached(Object key, Object val_start, Object val_end)
	{
		RemoveTag re = new RemoveTag(key, val_start, val_end);

		_removeCached(key, re);

		if (re.isHeld()) {
			copcnt = 1;

			re.next = remQueue;
			remQueue = re;

			if (++remQueueSize >= 512) {
				flushRemoves(1);

				if (++flushCount % 500 == 0) {
					System.out.println("Deferred Removes: "+flushCount+" multi left: "+flushLeft);
					flushLeft = 0;
				}
			}
		}
		else if (++copcnt * remQueueSize > 40000) {
			copcnt = 1;

			flushRemoves(1);

			if (++flushCount % 100 == 0) {
				System.out.println("Deferred Removes: "+flushCount+" multi left: "+flushLeft);
				flushLeft = 0;
			}
		}

		return !re.isHeld();
	}

	public final void
	flushCachedRemoves()
	{
		flushRemoves(8192);

		// If 8192 passes still leave tags, a message is logged and one more pass runs.
		if (remQueueSize > 0) {
			System.out.println("Failed to flush all cached ops!");
			flushRemoves(1);
		}
	}

	public final void
	flushCachedInserts()
	{
		flushInserts(8192);

		if (insQueueSize > 0) {
			System.out.println("Failed to flush all cached ops!");
			flushInserts(1);
		}
	}

	// Retries queued inserts, at most 'passes' times while entries remain deferred.
	private void
	flushInserts(int passes)
	{
		do {
			// Owner page ids are binary-inserted so that the prefetch sees them sorted before any
			// tag is retried.
			IntArray pids = new IntArray(insQueueSize);
			InsertTag qe = this.insQueue;

			while (qe != null) {
				pids.binsert(qe.getOwner());
				qe = qe.next;
			}

			getSegmentArray().prefetch(pids.toArray());

			qe = this.insQueue;

			InsertTag list = null;
			int left = 0;

			while (qe != null) {
				InsertTag next = qe.next;

				if (qe.value instanceof VArray) {
					_insertCached(qe.key, (VArray)qe.value, qe);
				}
				else {
					_insertCached(qe.key, qe.value, qe);
				}

				// Still-held tags are relinked into a new list, which reverses their queue order.
				if (qe.isHeld()) {
					qe.next = list;
					list = qe;

					left++;
				}

				qe = next;
			}

			this.insQueue = list;
			insQueueSize = left;

			flushLeft += left;
		} while (--passes > 0 && insQueueSize > 0);
	}

	// Retries queued removes, at most 'passes' times while entries remain deferred.
	private void
	flushRemoves(int passes)
	{
		do {
			IntArray pids = new IntArray(insQueueSize);
			RemoveTag qe = this.remQueue;

			while (qe != null) {
				pids.binsert(qe.getOwner());
				qe = qe.next;
			}

			getSegmentArray().prefetch(pids.toArray());

			qe = this.remQueue;

			RemoveTag list = null;
			int left = 0;

			while (qe != null) {
				RemoveTag next = qe.next;

				_removeCached(qe.key, qe);

				if (qe.isHeld()) {
					qe.next = list;
					list = qe;

					left++;
				}

				qe = next;
			}

			this.remQueue = list;
			remQueueSize = left;

			flushLeft += left;
		} while (--passes > 0 && remQueueSize > 0);
	}

	public void
	getValues(Object key, MutableVSet vset)
	{
		_get(key, vset);
	}

	public void
	remove(Object key, Object val)
	{
		_remove(key, val);
	}

	public void
	remove(Object key, Object val_start, Object val_end)
	{
		_remove(key, val_start, val_end);
	}

	public boolean
	acceptKeyValueVisitor(Object lower, Object upper, KeyValueVisitor v)
	{
		return _acceptKVV(lower, upper, v);
	}

}
