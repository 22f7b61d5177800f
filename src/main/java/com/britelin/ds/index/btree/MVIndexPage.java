package com.britelin.ds.index.btree;

import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.ObjectArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VUtil;
import com.britelin.util.adt.Visitor;

//=============================================================================
/**
* A <code>MVIndexPage</code> is a leaf page in a secondary index which 
* stores each row id associated with an index key in a <code>MVSet</code>.
*/
//=============================================================================
class MVIndexPage extends LeafPage {

	/**
	 * Only compared by identity in get, as a marker meaning "return the stored set itself"; it
	 * never holds values.
	 */
	static final MutableVSet REF_DUMMY = new IntArray(0);

	ObjectArray values; //array of MVSets, one for each key

	MVIndexPage(BTree owner, VArray keys, ObjectArray values) {
		super(owner, keys);
		this.values = values;
	}


	MVIndexPage(BTree owner, int sizeAdjust, 
		VArray keys, ObjectArray values
	) {
		super(owner, sizeAdjust, keys);
		this.values = values;
	}


	final int getPageType() {
		return LEAF_MVINDEX;
	}


	final VArray values() { return values; }


	protected int prefetch(Object lower) {

		int i = keys.bsearch(lower);
		// -1 when the key is not in this page.
		if(i < 0) return -1;
		return vset(i).prefetch();
	}


	//---------------------------------------------------------
	//retrieving
	//---------------------------------------------------------

	//target => null=get(lower).size()
	// MutableVSet= result set 
	protected final Object get(Object lowerKey, MutableVSet target) {

		ts = 60;

		//find key;
		int start = keys.bsearch(lowerKey);

		//if not exact match, then higher keys within range couldn't match
		if(start < 0) return null;

		//add all unique link values for the matching key
		VSet vset = vset(start);

		if(target == null) { //return size (only matching key)

			return new Integer(vset.size());
		}
		else if(target == REF_DUMMY) { //add the result set

			// The caller gets the set held by this page, not a copy.
			return vset; 
		}	
		else { //if target instanceof MutableSet

			// Values already present in the target are not added twice; this branch always returns
			// null.
			VUtil.insertAll(	//add unique values
				target, 	//target array
				vset		//source array
			);
			return null;
		}
	}


	//---------------------------------------------------------
	//inserting
	//---------------------------------------------------------

	protected final int insert(BTree tree, Object key, Object value)
	{
		ts = 60; 

		int ki = keys.binsert(key);
		if(ki >= 0) { //key already in page...

			// Only a value not yet in the set changes the value count and marks the page dirty.
			if(vset(ki).insert(value)) {

				tree.valuesChanged(1); //count it
				dirty = true;
			}
			return INS_NO_ACTION;
		}
		else {

			//locate new key in page
			int i = -ki -1;
			// values stays parallel to keys, so the new set goes in at the same index binsert gave
			// the key.
			MVSet vset = new MVSet(owner());
			values.insertAt(i, vset);
			tree.keyInserted();

			vset.insert(value);
			tree.valuesChanged(1);	
			dirty = true;
			int count = keys.size();
			if(count >= tree.getMaxValueArraySize()) 
				return INS_SPLIT_PAGE; //too many keys in page
			// Returns 0 normally, 2 when the page is full, 1 when the new key is last. For
			// example, 5 keys after insert with i=4 gives 1.
			return (i+1==count) ?  INS_ADJUST_MAX : INS_NO_ACTION; //adjust the max when the new key is the last one
		}
	}


	protected final int insert(BTree tree, Object key, VArray arr)
	{
		ts = 60; 

		int ki = keys.binsert(key);
		if(ki >= 0) { //key already in page...  

			//add unique link values for the matching key
			insertAll(tree, vset(ki), arr);
			return INS_NO_ACTION;
		}
		else { //locate new key in page
			int i = -ki -1; //locate new key in page
			MVSet vset = new MVSet(owner());
			values.insertAt(i, vset);
			tree.keyInserted();

			insertAll(tree, vset, arr);
			int count = keys.size();
			if(count >= tree.getMaxValueArraySize()) 
				return INS_SPLIT_PAGE; //too many keys in page
			return (i+1==count) ?  INS_ADJUST_MAX : INS_NO_ACTION; //adjust the max when the new key is the last one
		}
	}


	final void insertAll(BTree tree, MVSet target, VArray src) {

		ts = 60; 

		// Counts only values actually added. With size 4 and 3 inserted of which 1 was present,
		// size becomes 6 and moreCount is 2.
		int count = target.size;
		target.insertAll(src);
		int moreCount = target.size - count;

		if(moreCount > 0) {

			dirty = true;
			tree.valuesChanged(moreCount);
		}
	}


	//---------------------------------------------------------
	//removing
	//---------------------------------------------------------

	protected final boolean remove(BTree tree, Object key, Object value)
	{
		//find our key
		int ki = keys.bsearch(key);
		if(ki < 0)  //no match found
			return false;
		else { 	//key is in page

			MVSet vset = vset(ki);
			if(value == null) { //* means all links

				// The size is read before the set is deleted so the value total can be reduced by
				// it.
				int count = vset.size();
				keys.removeAt(ki);
				values.removeAt(ki);
				vset.delete();
				dirty = true;
				tree.keyRemoved();
				tree.valuesChanged(-count);
				dirty = true;
				return true;
			}
			else {

				//remove it
				if(!vset.remove(value)) return false;
				dirty = true;
				tree.valuesChanged(-1);

				//if no more links, delete key
				if(vset.size() == 0) {

					// A key with no values left is removed with its set; true is returned only
					// when a key disappears.
					keys.removeAt(ki);
					values.removeAt(ki);
					vset.delete();
					tree.keyRemoved();
					return true; //empty
				}
				else return false;
			}
		}
	}


	//--------------------------------------------------------------------------
	//iterating
	//--------------------------------------------------------------------------

	boolean accept(int opcode, 
		Object keyMin, Object upperKey,
		Visitor hook
	) {
		if(opcode == 0) { //visit keys

			return keys.accept(keyMin, upperKey, hook);
		}
		else {
			int start = 0;
			int end = keys.size();
			if(keyMin != null) {

				start = keys.bsearch(keyMin);
				if(start < 0) start = -start -1;
			}
			if(upperKey != null) {

				// An exact match is included. With keys [10,20,30], 20 gives 1 then end 2, and 25
				// gives -3 then end 2.
				end = keys.bsearch(upperKey);
				if(end < 0) {

					end = -end -1;
				}
				else ++end; //inclusive (not exclusive)
			}

			if(opcode == 1) { //visit values
	
				for(int i = start; i < end; i++) {
	
					MVSet vset = vset(i);
					// A visitor returning true stops the walk and true is passed up.
					if(vset.accept(null, null, hook))
						return true;
				}
			}

			return false;
		}
	}


	boolean accept(Object lower, Object upper, KeyValueVisitor hook) {

		int start = 0;
		int end = keys.size();
		if(lower != null) {

			start = keys.bsearch(lower);
			if(start < 0) start = -start -1;
		}
		if(upper != null) {

			end = keys.bsearch(upper);
			if(end < 0) {

				end = -end -1;
			}
			else ++end; //inclusive (not exclusive)
		}
		for(int i = start; i < end; i++) {

			final Object key = keys.get(i);
			MVSet vset = vset(i);
			if(vset.accept(null, null, 
				new Visitor() { 

					public boolean visit(Object value) {

						return hook.visit(key, value); 
					}
				}
			)) {
				return true;
			}
		}
		return false;
	}


	MVSet vset(int index) { return (MVSet)values.get(index); }


	//debugger stuff..
	void checkTree(int count[]) { 

		count[0] += keys.size();
		if(keys.size() != values.size()) {
			System.out.println("MVIndex Page keys/values size mismatch");
			System.out.println("  keys="+keys.size()+", values="+values.size());
		}

		for(int i = 0; i < values.size(); i++) {

			count[1] += vset(i).size();
		}
	}

}
