/*
 * Implements a B-tree leaf page that maps each key to a sorted set of values, keeping small sets
 * inline and large ones in separate sub-trees. Keys, size and data are parallel arrays indexed by
 * key position. A non-negative data entry is where that key's run starts in the single shared
 * inlineValues array, and a negative one encodes a sub-tree root id as -data-1. Inline runs lie in
 * key order, so any insert or removal inside a run must shift the start offsets of the later
 * inline slots. Once the shared array reaches five times the tree's maximum key array size, the
 * largest run moves into a new SubTree, a BTree whose pages are fetched by root id through the
 * parent tree.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.VUtil;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

public class MVIndexPage2 extends LeafPage {
	
	//TODO: Make this adjustable in the BTree config
	final static int MAXVALUES = 1280;
	
	//-------------------------------------------------------------------------
	
	// Number of values/sub-sets (size) associated to each key. This array always has the
	// same size as keys. 
	final IntArray size;
	
	// If non-negative, the values for key i are stored in the inlineValues array starting
	// at data[i] (with size[i] elements). If negative, the root_id of the sub tree
	// containing the corresponding values is (-data[i] - 1).
	final IntArray data;
    
    
    // This array is shared by all multi-values associated to keys in the page.
    final VArray inlineValues;
    
    /**
     * Counts changes since the keys array was last normalized. Each insert call adds one and each
     * new key adds 19 more; the count resets to 0 after normalization.
     */
    int modcount;
    static int ccount;
    
    static int csize;
    static int minsize = Integer.MAX_VALUE;
    static int bigsize;
    
    //-------------------------------------------------------------
    
    MVIndexPage2(BTree tree, VArray keys, IntArray size, IntArray data, 
			VArray values)
	{
		// Adopts the given arrays as they are, so the caller must supply size and data with one
		// entry per key and offsets that match values.
		super(tree, keys);
		this.size = size;
		this.data = data;
		inlineValues = values;
	}
    
    MVIndexPage2(BTree tree, VArray keys) {
        super(tree, keys);
        size = new IntArray(keys.size());
        data = new IntArray(keys.size());
        // With no keys the shared array starts with room for 5 values, plus 5 per key; for
        // example, 10 keys give 55.
        inlineValues = tree.getValueType().newVArray((1+keys.size())*5);
    }
    
    MVIndexPage2(BTree tree, int id, VArray keys, Input is) throws IOException {
        super(tree, id, keys);
        int psize = keys.size();
        
        // Two spare entries of capacity are reserved while the logical size is set to the key
        // count.
        size = new IntArray(psize+2);
        size.setSize(psize);
        int sa[] = size.a;
        for (int i=0; i<psize; i++)
        	sa[i] = is.readVI();
                
        data = new IntArray(psize+2);
        data.setSize(psize);
        int da[] = data.a;
        for (int i=0; i<psize; i++) {
			int n = is.readVI();
			// The low bit tags the entry: even means an inline start offset (n>>>1), odd means a
			// sub-tree root id stored as -id-1. For example, 7 decodes to root id 3 and data -4,
			// while 14 decodes to offset 7.
			int value = n >>> 1;
			if ((n & 1) == 0) {
				da[i] = value; 
			}
			else {
				da[i] = -value - 1;
			}
		}
        
        VType valType = tree.getValueType();
        
        // Initial capacity is the key count plus a quarter (100 keys give 125), capped at the
        // spill threshold of five times the maximum key array size.
        int initialSize = psize + (psize >> 2);
        inlineValues = valType.newVArray(Math.min(initialSize, 5*tree.getMaxKeyArraySize()));
        
        // Read all the inlined value sets
        int cvalues = 0;
        // Runs are appended in slot order, the same order write emits them; sub-tree slots add
        // nothing here.
        for (int i=0; i<psize; i++) {
        	if (da[i] >= 0) {
        		int vsize = sa[i];
        		VArray values = valType.readVArray(is, vsize, true);
        		inlineValues.insertAt(cvalues, values, 0, vsize);
        		cvalues += vsize;
        	}
        }
    }
    
    /**
     * Writes three sections in the order the reading constructor expects: every size, every tagged
     * data entry, then each inline run as its own value array. Sub-tree contents are not written
     * here, only their root ids.
     */
    final void write(Output os) throws IOException {
        int psize = keys.size();
        
        // Put all size entries
        int[] sa = size.a;
        for (int i=0; i<psize; i++) {
        	os.writeVI(sa[i]);
        }
        
        // Put all data entries
        int [] da = data.a;
        int maxLocalSize = 0;
        for (int i=0; i<psize; i++) {
			int d = da[i];
			if (d < 0)
				os.writeVI(((-d-1) << 1) | 1); // It's a root_id
			else {
				// The largest inline start offset seen is kept only to size the scratch array
				// below.
				if (d > maxLocalSize)
					maxLocalSize = d;
				os.writeVI(d << 1);  // it's a local data
			}
		}
        
        // Put all the inlined value sets
        VType valueType = owner().getValueType();
        // One scratch array is reused for every run and cleared before each copy, so each write
        // holds exactly one key's values.
        VArray toFlush = valueType.newVArray(maxLocalSize);
        for (int i=0; i<psize; i++) {
        	if (da[i] >= 0) {
        		int vsize = sa[i];
        		toFlush.setSize(0);
        		toFlush.insertAt(0, inlineValues, da[i], vsize);
        		valueType.writeVArray(os, toFlush, true);
        	}
        }
        
    }
    
    final int getPageType() {
    	return LEAF_MVINDEX2;
    }
    
    /**
     * Returns the start of the first inline slot at or after start, or the end of the shared array
     * if there is none; a new empty run must sit there to keep runs in key order. For example,
     * data [0, -3, 5] gives 5 for start 1 and inlineValues.size() for start 3.
     */
    private int firstValueOffset(int start) {
		int i = start;
		int[] da = data.a;
		for (; i<data.size(); i++) {
			if (da[i] >= 0)
				return da[i];
		}
		return inlineValues.size();
	}
    
    /**
     * Returns where the inline values of slots before pos end: the end of the nearest earlier
     * inline run, or 0 if there is none. For example, data [0, -3, 5] with sizes [5, 10, 2] gives
     * 5 for pos 2, since slot 1 is a sub-tree.
     */
    final int getValueSplitOffset(int pos) {
		int[] da = data.a;
		while(--pos >= 0) {
			if (da[pos] >= 0)
				return da[pos]+size.getInt(pos);
		}
		return 0;
	}
    
    /**
     * Adds increment to the start offset of every inline slot from pos onward and leaves sub-tree
     * slots untouched; callers pass pos+1 after resizing the run of slot pos. An offset falling
     * below zero throws, because it would then read as a sub-tree reference.
     */
    final void updateStartOffsets(int pos, int increment) {
		int da[] = data.a;
		for (int i=pos; i<data.size(); i++) {
			if (da[i] >= 0) {
				da[i] += increment;
				if (da[i] < 0)
					throw new RuntimeException("OOPS!");
			}
		}
	}
    
    /**
     * Does nothing until the shared array holds at least five times the tree's maximum key array
     * size, for example 1280 values for a size of 256. This local threshold is the one used, not
     * the class constant.
     */
    private void spillLargestRun(BTree tree) {
    	int MAXVALUES = 5*tree.getMaxKeyArraySize();
		if (inlineValues.size() < MAXVALUES)
			return;
		
		// Find the biggest inlined set
		int[] size = this.size.a;
		int [] da = this.data.a;
		int selectedNode = -1;
		int maxSize = -1;
		for (int i=0; i<data.size(); i++) {
			// The strict comparison keeps the first slot when two runs tie for largest.
			if (da[i] >= 0 && size[i] > maxSize) {
				selectedNode = i;
				maxSize = size[i];
			}
		}
		
		// Spill the selected inline set into a new sub-tree 
		VArray values = tree.getValueType().newVArray(maxSize);
		int data = da[selectedNode];
		//TODO: I should do a swap instead of a remove and then insert
		values.insertAt(0, inlineValues, data, maxSize);
		inlineValues.removeAt(data, maxSize);
		inlineValues.normalize(MAXVALUES);
		
		// FIXME: BTree should be abstract and we should have a SpillBTree
		//        of enforce exclusion of this tree in the recursive insert
		BTree tree2 = new SubTree(tree);
		tree2._insert(values);
		da[selectedNode] = -tree2.root_id-1;
		size[selectedNode] = tree2.size;
		updateStartOffsets(selectedNode+1, -maxSize);
		
		dirty = true;
	}
    
    // -------------------------- Basic value insertion methods ----------------------------
    
    private void updateSubTreeSlot(int pos, SubTree tree, BTree owner) {
    	// Rewrites the slot after a sub-tree operation moved its root. It stores the new root id
    	// and, if the sub-tree's count differs from the stored size, updates the size and reports
    	// the difference to the owning tree.
    	data.a[pos] = -tree.root_id - 1;
		int diff = tree.size - size.a[pos];
		
		if (diff != 0) {
			size.a[pos] = tree.size;
			owner.valuesChanged(diff);
		}
		
		dirty = true;
    }
    
    /**
     * Adds one value to the set of the key at pos. For a sub-tree slot, a SubTree view built from
     * the stored size and root id does the insert, and the slot is rewritten only when that view
     * reports rootChanged.
     */
    private void insertValue(int pos, BTree tree, Object value) {
        int[] sa = size.a;
        
        int offset = data.a[pos];
        int vsize = sa[pos];
        
        if (offset < 0) {
            SubTree mt = new SubTree(tree, vsize, -offset-1);
            mt._insert(value);
            if (mt.rootChanged) {
            	updateSubTreeSlot(pos, mt, tree);
            }
        }
        else {
        	
        	int insOffset;
        	
        	if (vsize == 0)
        		insOffset = offset;
        	else {
        		// bsearch returns -(insertion point)-1 for a missing value, so negating it gives
        		// the insertion point, and a value already present gives a negative insOffset and
        		// is ignored. For example, run [a, c, e] at offset 10 and value d give bsearch -13
        		// and insOffset 12.
        		insOffset = -inlineValues.bsearch(value, offset, offset+vsize)-1;
            	if (insOffset < 0)
            		return;
        	}
        	
            // Later inline starts are shifted before any spill, because spillLargestRun reads
            // those offsets to find and cut a run.
            sa[pos]++;
            inlineValues.insertAt(insOffset, value);
            updateStartOffsets(pos+1, 1);
            spillLargestRun(tree);
            tree.valuesChanged(1);
            dirty = true;
        }
    }
    
    /**
     * Same as insertValue but carries an InsertTag; a duplicate inline value also releases the tag
     * before returning.
     */
    private void insertValueCached(int pos, BTree tree, Object value, BTree.InsertTag tag) {
        int[] sa = size.a;
        
        int offset = data.a[pos];
        int vsize = sa[pos];
        
        if (offset < 0) {
            SubTree mt = new SubTree(tree, vsize, -offset-1);
            mt._insertCached(value, tag);
            if (mt.rootChanged) {
            	updateSubTreeSlot(pos, mt, tree);
            }
        }
        else {
        	
        	int insOffset;
        	
        	if (vsize == 0)
        		insOffset = offset;
        	else {
        		insOffset = -inlineValues.bsearch(value, offset, offset+vsize)-1;
            	if (insOffset < 0) {
            		tag.release();
            		return;
            	}
        	}
        	
            sa[pos]++;
            inlineValues.insertAt(insOffset, value);
            updateStartOffsets(pos+1, 1);
            spillLargestRun(tree);
            tree.valuesChanged(1);
            dirty = true;
            
            // The tag is released only on the inline path. On the sub-tree path, _insertCached
            // is given the tag directly.
            tag.release();
        }
    }
    
    /**
     * Adds a batch of values to the set at pos in rounds. Each inline round caps the batch so the
     * shared array cannot pass the spill threshold, merges it with binsert and then spills.
     * Leftovers go to the next round, where the slot may by then be a sub-tree.
     */
    private final void insertValues(int pos, BTree tree, VArray values) {
    	int MAXVALUES = 5*tree.getMaxKeyArraySize();
		while (values.size() > 0) {
			int offset = data.getInt(pos);
			int vsize = size.getInt(pos);
			if (offset < 0) {
				SubTree mt = new SubTree(tree, vsize, -offset-1);
				mt._insert(values);
				if (mt.rootChanged) {
	            	updateSubTreeSlot(pos, mt, tree);
	            }
			}
			else {
				
				int actualSize = values.size();
				
				// Only insert as many values as fit below the spill threshold
				int beforeSize = inlineValues.size();
				if (MAXVALUES-beforeSize < actualSize)
					values.setSize(MAXVALUES-beforeSize);
				
				inlineValues.binsert(values, offset, offset+vsize);
				
				// The number actually added comes from the growth of the shared array, so values
				// binsert did not add are not counted. For example, with threshold 1280, 1200
				// stored and 200 incoming, 80 go in this round and 120 remain.
				int actualSize2 = (inlineValues.size() - beforeSize);
				vsize += actualSize2;
				size.set(pos, vsize);
				updateStartOffsets(pos+1, actualSize2);
				tree.valuesChanged(actualSize2);
				if (actualSize2 > 0)
					dirty = true;
				
				spillLargestRun(tree);
				// The loop ends here when the whole batch fitted in this round.
				if (MAXVALUES-beforeSize >= actualSize)
					break;
				// Restores the full length hidden by the earlier setSize, then drops the
				// MAXVALUES-beforeSize values that this round already handled.
				values.setSize(actualSize);
				values.removeAt(0, MAXVALUES-beforeSize);
			}
		}
		
	}
    
    /**
     * Batch form of insertValueCached, with the same rounds as insertValues; each exit from the
     * inline branch releases the tag, as does the end of the loop.
     */
    private final void insertValuesCached(int pos, BTree tree, VArray values, BTree.InsertTag tag) {
    	int MAXVALUES = 5*tree.getMaxKeyArraySize();
		while (values.size() > 0) {
			int offset = data.getInt(pos);
			int vsize = size.getInt(pos);
			if (offset < 0) {
				SubTree mt = new SubTree(tree, vsize, -offset-1);
				mt._insertCached(values, tag);
				if (mt.rootChanged) {
	            	updateSubTreeSlot(pos, mt, tree);
	            }
				// isHeld() on the tag ends the loop early after a sub-tree insert. Otherwise the
				// sub-tree branch runs again while values is still non-empty.
				if (tag.isHeld())
					return;
			}
			else {
				
				int actualSize = values.size();
				
				// Only insert as many values as fit below the spill threshold
				int beforeSize = inlineValues.size();
				if (MAXVALUES-beforeSize < actualSize)
					values.setSize(MAXVALUES-beforeSize);
				
				inlineValues.binsert(values, offset, offset+vsize);
				
				int actualSize2 = (inlineValues.size() - beforeSize);
				vsize += actualSize2;
				size.set(pos, vsize);
				updateStartOffsets(pos+1, actualSize2);
				tree.valuesChanged(actualSize2);
				if (actualSize2 > 0)
					dirty = true;
				
				spillLargestRun(tree);
				if (MAXVALUES-beforeSize >= actualSize) {
					tag.release();
					return;
				}
				values.setSize(actualSize);
				values.removeAt(0, MAXVALUES-beforeSize);
			}
		}
		
		tag.release();
	}
    
    /**
     * Opens an empty slot at pos whose start is where the next inline run begins, so no other
     * offset needs to move. It must follow a key insert at the same position.
     */
    private void insertSlot(int pos) {
        int offset = firstValueOffset(pos);
        size.insertAt(pos, 0);
        data.insertAt(pos, offset);
	}
    
    /**
     * Drops the slot's size and data entries; any inline values of the slot must already be
     * removed and the later offsets shifted.
     */
    private void removeSlot(int pos) {
        size.removeAt(pos);
        data.removeAt(pos);
	}
    
    //------------------------------- Basic value removal  methods ----------------------
    
    private void verifySize(int pos) {
    	
    	// Checks a sub-tree slot by visiting its whole sub-tree and comparing the count with the
    	// stored size, throwing on a difference; inline slots are not checked.
    	int offset = data.getInt(pos);
    	if (offset < 0) {
			if (offset < 0) {
				final BTree parentTree = owner();
				SubTree st = new SubTree(parentTree, 0, -offset-1);
				final int[] at = new int[1];
				// Counts the visited values and reports the count through hashCode()
				Visitor v = new Visitor() {
					public boolean visit(Object value) {
						at[0]++;
						return false;
					}
					public int hashCode() {
						return at[0];
					}
				};
				
				// Null bounds make the visit cover the whole sub-tree, and the visitor returns
				// false so it never stops early.
				st.accept(null, null, v);
	        	
	            if (v.hashCode() != size.getInt(pos))
	            	throw new RuntimeException("Size mismatch: "+
	            			v.hashCode()+"!="+size.getInt(pos));
			}
    	}
    }
    
    //------------------------------------- MVIndex reading methods -----------------------
    
    protected final Object get(Object key, MutableVSet values) {
    	ts = 90;
        // A missing key gives null. With values null, the stored count is returned; with
        // REF_DUMMY, a SubTree view or a copy of the inline run is returned; otherwise the values
        // are added to the given set and null is returned.
        int pos = keys.bsearch(key);
        if (pos >= 0) {
            if (values == null) 
                return size.get(pos);
            
			final int offset = data.getInt(pos);
			int size2 = size.getInt(pos);
			if (values == MVIndexPage.REF_DUMMY) {
				if (offset < 0) {
					return new SubTree(owner(), size2, -offset-1);
				}
				else {
					VType type = owner().getValueType();
					VArray result = type.newVArray(size2);
					result.insertAt(0, inlineValues, offset, size2);
					return result;
				}
			}
			else {
				if (offset < 0)
					VUtil.insertAll(values, 
							new SubTree(owner(), size2, -offset-1));
				else { 
					for (int i=0; i<size2; i++)
						values.insert(inlineValues.get(offset+i));
				}
			}
        }
        return null;
    }
    
    //------------------------------- Basic value insertion operations -----------------------
    
    /**
     * Find an existing entry with the given key. If no matching key is found, 
     * it creates a new entry with an empty value set at the corresponding key index.
     * 
     * @param key
     * @return the key index of the entry
     */
    private int findOrAddKey(Object key) {
        // A negative result from binsert marks a key just inserted at -pos-1, which then needs a
        // matching empty slot so keys, size and data stay the same length.
        int pos = keys.binsert(key);
        if (pos < 0) {
            pos = -pos-1;
			insertSlot(pos);
			dirty = true;
        }
        return pos;
	}
    
    
    /**
     * Inserts one or more values with the specified key.
     * <p>
     * If the inlined values of the page exceed the threshold, the biggest
     * inlined value set is spilled into a sub-tree.
     * 
     * @param tree
     * @param key
     * @param value
     * @return 2 if the page reached the maximum key count, 1 if a new key
     *         was appended at the end, 0 otherwise
     */
    private final int insertEntry(BTree tree, Object key, 
    		Object value, VArray values) 
    {
    	ts = 90;
    	// Key count before the insert, compared afterwards to learn whether findOrAddKey added a
    	// key.
    	int oldsize = size();
    	
    	// Add the key
        int pos = findOrAddKey(key);

        // Add the values
        if (value == null)
        	insertValues(pos, tree, values);
        else
        	insertValue(pos, tree, value);
        
        // Report whether a new key was added
        int ret = INS_NO_ACTION;
        if (oldsize != size()) {
        	tree.keyInserted();
        	
        	// A split is requested by the insert that brings the key count to the maximum key
        	// array size; with a maximum of 64, that is the 64th key. Otherwise a key placed at
        	// the end needs the page maximum adjusted.
        	if (oldsize+1 >= tree.getMaxKeyArraySize())
        		ret = INS_SPLIT_PAGE;
        	else if (pos == oldsize)
        		ret = INS_ADJUST_MAX;
        	
        	// Each new key weighs 20 in total with the increment below, so keys are normalized
        	// after about 100 new keys or after 2001 calls that add none.
        	modcount+=19;
        }
        
        if (++modcount > 2000) {
            keys.normalize(tree.getMaxKeyArraySize());
            modcount = 0;
        }
        return ret;
    }
    
    /**
     * Differs from insertEntry in order: key bookkeeping and normalization, with a threshold of
     * 1000, happen before the values are stored, and the value methods release the tag.
     */
    private final int insertEntryCached(BTree tree, Object key, 
    		Object value, VArray values, BTree.InsertTag tag) 
    {
    	ts = 90;
    	int oldsize = size();
    	
    	// Add the key
        int pos = findOrAddKey(key);
        
        // Report whether a new key was added
        int ret = INS_NO_ACTION;
        if (oldsize != size()) {
        	tree.keyInserted();
        	
        	if (oldsize+1 >= tree.getMaxKeyArraySize())
        		ret = INS_SPLIT_PAGE;
        	else if (pos == oldsize)
        		ret = INS_ADJUST_MAX;
        	
        	modcount+=19;
        }
        
        if (++modcount > 1000) {
            keys.normalize(tree.getMaxKeyArraySize());
            modcount = 0;
        }
        
        // Add the values.
        if (value == null)
        	insertValuesCached(pos, tree, values, tag);
        else
        	insertValueCached(pos, tree, value, tag);
        
        return ret;
    }
    
    /**
     * A null value selects the batch path in insertEntry, so the single value passed here must be
     * non-null.
     */
    protected final int insert(BTree tree, Object key, Object value) {
        return insertEntry(tree, key, value, null);
    }

    protected final int insert(BTree tree, Object key, VArray values) {
        return insertEntry(tree, key, null, values);
    }
    
    protected final int insert(BTree tree, Object key, Object value, BTree.InsertTag tag) {
        return insertEntryCached(tree, key, value, null, tag);
    }

    protected final int insert(BTree tree, Object key, VArray values, BTree.InsertTag tag) {
        return insertEntryCached(tree, key, null, values, tag);
    }
    
    //----------------------------------- Deletion operations ----------------------
    
    protected boolean remove(BTree tree, Object key, BTree.RemoveTag range) {
    	// Removes the values from range.value to range.extra, both inclusive, from the set of key;
    	// a missing key releases the tag and returns false. When the set becomes empty the key and
    	// slot are removed, and the result is true if it was the last key or the page is now
    	// empty.
    	ts = 90;
    	int pos = keys.bsearch(key);
		if (pos < 0) {
			range.release();
			return false;
		}
		
		int newSize = 0;
		
		int offset = data.getInt(pos);
        int vsize = size.getInt(pos);
		
		SubTree subtree = null;
		if (offset < 0) {
			subtree = new SubTree(tree, vsize, -offset-1);
		}
		
		if (subtree == null) {
			int offEnd = offset+vsize;
			
			// so1 is the first index whose value is not below the lower bound, and so2 is one past
			// the last value not above the upper bound, so a found upper bound is included. For
			// example, run [2, 4, 6, 8] at offset 0 with bounds 3 and 6 gives so1 1 and so2 3,
			// removing 4 and 6.
			int so1 = inlineValues.bsearch(range.value, offset, offEnd);
			if (so1 < 0)
				so1 = -so1-1;
			
			int so2 = inlineValues.bsearch(range.extra, offset, offEnd);
			if (so2 < 0)
				so2 = -so2-1;
			else
				so2++;
			
			if (so1 >= 0 && so2 > 0) {
				int eliminated = so2-so1;
				if (eliminated > vsize)
					throw new RuntimeException("OOPS1");
				if (eliminated > 0) {
					inlineValues.removeAt(so1, eliminated);
					newSize -= eliminated;
					updateStartOffsets(pos+1, -eliminated);
				}
				
			}
			range.release();
		}
		else {
			// The sub-tree consumes the tag. The change in count is known only if the root was
			// rewritten; otherwise newSize stays 0.
			subtree._removeCached(range);
			if (subtree.rootChanged) {
				 updateSubTreeSlot(pos, subtree, tree);
				 newSize = subtree.size - vsize;
				 if (subtree.size < 0)
					 throw new RuntimeException("OOPS2");
			}
		}
		
		// newSize is the negative change in count. A count that reaches zero deletes the sub-tree,
		// if any, then the key and its slot.
		if (newSize < 0) {
			tree.valuesChanged(newSize);
			dirty = true;
			
			if (vsize+newSize == 0) {
				if (subtree != null)
					subtree._delete();
				keys.removeAt(pos);
				removeSlot(pos);
				tree.keyRemoved();
				return pos == keys.size() || keys.size() == 0;
			}
			else
				size.set(pos, vsize+newSize);
		}
		
		return false;
    }
    
    
    /**
     * Same range removal as the tag form but with explicit bounds. A removed key always returns
     * true, and sub-tree slots are checked with verifySize after removal.
     */
    protected boolean remove(BTree tree, Object key, Object from, Object to) {
    	ts = 90;
    	int pos = keys.bsearch(key);
		if (pos < 0)
			return false;
		
		int newSize = 0;
		
		int offset = data.getInt(pos);
        int vsize = size.getInt(pos);
		
		SubTree subtree = null;
		if (offset < 0) {
			subtree = new SubTree(tree, vsize, -offset-1);
		}
		
		if (subtree == null) {
			int offEnd = offset+vsize;
			
			int so1 = inlineValues.bsearch(from, offset, offEnd);
			if (so1 < 0)
				so1 = -so1-1;
			
			int so2 = inlineValues.bsearch(to, offset, offEnd);
			if (so2 < 0)
				so2 = -so2-1;
			else
				so2++;
			
			if (so1 >= 0 && so2 > 0) {
				int eliminated = so2-so1;
				if (eliminated > vsize)
					throw new RuntimeException("OOPS1");
				if (eliminated > 0) {
					inlineValues.removeAt(so1, eliminated);
					newSize -= eliminated;
					updateStartOffsets(pos+1, -eliminated);
				}
				
			}
		}
		else {
			subtree._removeRange(from, to);
			if (subtree.rootChanged) {
				 updateSubTreeSlot(pos, subtree, tree);
				 newSize = subtree.size - vsize;
				 if (subtree.size < 0)
					 throw new RuntimeException("OOPS2");
			}
			
			verifySize(pos);
		}
		
		if (newSize < 0) {
			tree.valuesChanged(newSize);
			dirty = true;
			
			if (vsize+newSize == 0) {
				if (subtree != null)
					subtree._delete();
				keys.removeAt(pos);
				removeSlot(pos);
				tree.keyRemoved();
				return true;
			}
			else
				size.set(pos, vsize+newSize);
		}
		
		return false;
    }
    
    /**
     * Removes from the set of key either all values (value null), each listed element found (a
     * VArray), or the one value. Returns true only when the key itself was removed.
     */
    protected final boolean remove(BTree tree, Object key, Object value) {
    	ts = 90;
    	int pos = keys.bsearch(key);
    	if (pos < 0)
			return false;
    	
		int newSize = 0;
		
		int offset = data.getInt(pos);
        int vsize = size.getInt(pos);
        
        SubTree subtree = null;
		if (offset < 0) {
			subtree = new SubTree(tree, vsize, -offset-1);
		}
		
        if (value == null) {
        	// Clearing the whole set leaves a sub-tree in place here; the count check below then
        	// deletes it along with the key.
        	newSize = -vsize;
        	
        	if (subtree == null) {
        		inlineValues.removeAt(offset, vsize);
            	updateStartOffsets(pos+1, -vsize);
            }
        	
        }
        else if (value instanceof VArray) {
        	VArray values = (VArray) value;
        	if (subtree == null) {
            	int offEnd = offset+vsize;
            	int i = 0;
            	// Each element is searched on its own within the shrinking run, so the list need
            	// not be sorted. The loop stops once the run is empty, and later starts shift once
            	// by the total removed.
            	while (i < values.size() && offset < offEnd) {
    				int so = inlineValues.bsearch(values.get(i), offset, offEnd);
    				if (so >= 0) {
    					inlineValues.removeAt(so);
    					newSize--;
    					offEnd--;
    				}
    				i++;
    			}
            	if (newSize < 0)
            		updateStartOffsets(pos+1, newSize);
        	}
        	else {
        		subtree._remove(values);
    			if (subtree.rootChanged) {
    				updateSubTreeSlot(pos, subtree, tree);
    				newSize = subtree.size - vsize;
    			}
        	}
        	
        	
        }
        else {
        	if (subtree == null) {
            	int so = inlineValues.bsearch(value, offset, offset+vsize);
            	if (so >= 0) {
            		inlineValues.removeAt(so);
            		updateStartOffsets(pos+1, -1);
            		newSize--;
            	}
            }
            else {
        		subtree._remove(value, null);
    			if (subtree.rootChanged) {
    				updateSubTreeSlot(pos, subtree, tree);
    				newSize = subtree.size - vsize;
    			}
        	}
        }
        
        if (newSize < 0) {
        	tree.valuesChanged(newSize);
			dirty = true;
        	
			if (vsize+newSize == 0) {
				if (subtree != null)
					subtree._delete();
				keys.removeAt(pos);
				removeSlot(pos);
				tree.keyRemoved();
                return true;
			}
			else
				size.set(pos, vsize+newSize);
        }
        return false;
    }
    
    //---------------------------------- Accept operations ---------------------
    
    boolean accept(int direction, Object start, Object end, Visitor visitor)
    {
    	ts = 90;
    	
    	// Direction 0 visits only the keys in range. Direction 1 visits every value of each key
    	// from start to end, both inclusive, in key order, reading inline runs directly and
    	// sub-trees through a SubTree view. Any other direction visits nothing, and true means the
    	// visitor stopped the walk.
    	if (direction == 0)
    		return keys.accept(start, end, visitor);
    	
        int startPos = 0;
        int endPos = keys.size();
        
        // Check for the range matching
        if (start != null) {
            startPos = keys.bsearch(start);
            if (startPos < 0)
                startPos = -startPos-1;
        }
        if (end != null) {
            // A found end key is included by moving endPos one past it; a missing one stops at its
            // insertion point.
            endPos = keys.bsearch(end);
            if (endPos < 0)
                endPos = -endPos-1;
            else
                endPos++;
        }
        
        
        final int[] size = this.size.a;
        final int[] da = data.a;
        if (direction == 1) {
	        for (int i=startPos; i<endPos; i++) {
	            final int offset = da[i];
	            final int vsize = size[i];
	            if (offset >= 0) {
	            	int offEnd = offset + vsize;
	            	for (int j=offset; j<offEnd; j++) {
	                    if (visitor.visit(inlineValues.get(j)))
	                        return true;
	                }
	            }
	            else {
	                if (new SubTree(owner(), vsize, -offset-1)
	                	.accept(null, null, visitor))
	                    return true;
	            }
	        }
	        return false;
        }
        
        return false;
    }
    
    /**
     * Visits each key with each of its values for keys from start to end, both inclusive, and
     * returns true as soon as the visitor does.
     */
    boolean accept(Object start, Object end, KeyValueVisitor v)
    {
    	ts = 90;
    	
        int startPos = 0;
        int endPos = keys.size();
        
        // Check for the range matching
        if (start != null) {
            startPos = keys.bsearch(start);
            if (startPos < 0)
                startPos = -startPos-1;
        }
        if (end != null) {
            endPos = keys.bsearch(end);
            if (endPos < 0)
                endPos = -endPos-1;
            else
                endPos++;
        }
        
        for (int i=startPos; i<endPos; i++) {
            final Object key = keys.get(i);
            
            // Visit all inlined values.
        	final int offset = data.getInt(i);
            final int vsize = size.getInt(i);
            if (offset >= 0) {
            	// offEnd is inclusive here, so an empty run gives offEnd-offset of -1 and the key
            	// is skipped.
            	int offEnd = offset+vsize-1;
            	if (offEnd-offset < 0)
            		continue;
                for (int j=offset; j<=offEnd; j++) {
                    if (v.visit(key, inlineValues.get(j)))
                        return true;
                }
            }
            else {
                SubTree t = new SubTree(owner(), vsize, -offset-1);
                // The anonymous visitor pairs each sub-tree value with the current key.
                if (t.accept(null, null, new Visitor() {
				    		public boolean visit(Object value) {
				    				return v.visit(key, value);
				    		}
                	}))
                    return true;
            }
        }
        return false;
    }
    
   // ---------------------------- Debug -------------------
    
    void checkTree(int[] totals) {
        // Adds the key count to totals[0] and the sum of all set sizes to totals[1], printing a
        // message if keys and data differ in length.
        totals[0] += keys.size();
        if (keys.size() != data.size()) {
            System.out.println("MVIndex Page keys/values size mismatch");
            System.out.println("  keys="+keys.size()+", values="+data.size());
        }
        
        for (int i=0; i<size.size(); i++) 
            totals[1] += size.getInt(i);
    }
    
    //------------------------------- Inner classes -------------------------
    
    static class SubTree extends BTree implements VSet, Visitor 
    {
        /**
         * Set by markDirty. Owners read it after an operation to learn that the root id or count
         * must be written back to the slot.
         */
        boolean rootChanged;
        BTree parentTree;
        
        /**
         * A new sub-tree starts with an empty MVSetPage root whose value array is created with the
         * parent's maximum value array size.
         */
        void createRoot() {
            setRoot(
            		new MVSetPage(parentTree,
            		parentTree.getValueType().newVArray(parentTree.getMaxValueArraySize()))
            );
        }
        
        void markDirty() {
            rootChanged = true;
        }
        
        /**
         * Creates a sub-tree with a fresh root; this is used when a run is spilled.
         */
        SubTree(BTree parent) {
            parentTree = parent;
            createRoot();
        }

        /**
         * Opens a view over an existing sub-tree from the size and root id stored in a slot; no
         * page is read here.
         */
        SubTree(BTree parent, int size, int root_id) {
            parentTree = parent;
            this.size = size;
            this.root_id = root_id;
        }
        
        InternalPage createInternalPage(VArray keys, IntArray data) {
        	return new InternalMVSetPage(parentTree, keys, data);
        }
        
        /**
         * Pages are looked up in mvPageCache by parent tree and root id.
         */
        Page root() {
            return (Page) mvPageCache.get(parentTree, root_id);
        }
        
        Page cachedRoot() {
            return (Page) mvPageCache.peek(parentTree, root_id);
        }
        
        /**
         * The sub-tree's keys are the parent's values, so its key type and key array size come
         * from the parent's value settings, and it stores no values of its own.
         */
        protected final int getMaxKeyArraySize() {
            return parentTree.getMaxValueArraySize();
        }
        
        protected final int getMaxValueArraySize() {
            return 0;
        }
        
        protected final VType getKeyType() {
            return parentTree.getValueType();
        }
        
        protected final VType getValueType() {
            return null;
        }
        
        protected final SegmentArray getSegmentArray() {
            return parentTree.getSegmentArray();
        }
        
        // Inserts every visited value into this tree
        public final boolean visit(Object value) {
            _insert(value);
            return false;
        }
        
        /**
         * Returns the largest value in the set.
         */
        public final Object any() {
            return max();
        }
        
        // ------------------------- VSet interface ----------------------
        //TODO: MVSet: Optimize accept for selective requests using a visitor interface

        public boolean accept(Object start, Object end, Visitor visitor) {
        	// Forwards to _accept with direction 0, passing the start and end bounds through.
        	return _accept(0, start, end, visitor);
        }
        
    }
}
