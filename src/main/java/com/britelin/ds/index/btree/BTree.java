/*
 * Abstract base for a paged B-tree whose pages are held in three shared static page caches and
 * stored as records in a SegmentArray. Each public or protected operation fetches the root from
 * the cache, delegates to the matching Page method and unlocks the page it ends up holding in a
 * finally block. growRoot handles root splits and shrinkRoot handles root collapse. On a miss the
 * cache calls notifyCreate to rebuild a page, and on eviction it calls notifyRemove to write a
 * dirty page back; both use the same record layout. A daemon thread ages and evicts pages, resizes
 * the caches under memory pressure and logs statistics.
 */
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.ds.fds.SharedFileDataCache;
import com.britelin.ds.fds.SharedIndexPageCache;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.ObjectArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.util.PageCache;
import com.britelin.util.logging.Logger;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Holds only the root page id and the key count; all page contents live in the shared caches,
 * keyed by this tree as owner.
 */
abstract class BTree implements PageCache.Owner {
    /**
     * Shared by every tree; the statistics thread logs under this logger only while info logging
     * is enabled.
     */
    static final Logger    logger        = Logger.getLogger("com.britelin.ds.index.btree");
    /**
     * Page caches shared by all trees, started at 1027 entries and later resized by the statistics
     * thread; pageCache is reported as BPC and mvPageCache as VPC.
     */
    static final PageCache   pageCache    = new PageCache(1027);
    static final PageCache   mvPageCache  = new PageCache(1027);
    static final PageCache   internalCache= new PageCache(131);
    static long            ch, cm;
    static { 
        // Runs as a daemon so the endless statistics loop does not keep the JVM alive.
        Thread t = new StatisticsThread(); 
        t.setDaemon(true); 
        t.start(); 
    }
    /**
     * Compact counter for the log, e.g. 12345 gives 12 and (123 % 10) = 3, so "12.3K", and 2500000
     * gives "2.5M"; values below 10000, including negatives, are printed in full.
     */
    static String format(long l) { 
        if (l<10000)   return "" + l; 
        if (l<1000000) return (l/1000)      + "." + (l/100)%10   + "K"; 
                       return (l/1000000)   + "." + (l/100000)%10 + "M"; 
    }
    /**
     * Wakes every 500 ms; every field and local is touched only by this one thread.
     */
    static class StatisticsThread extends Thread implements PageCache.EntryVisitor {
        /**
         * ticks advances only on wakeups with info logging on; expiredBpc and expiredVpc count
         * successful evictions since the last report.
         */
        int ticks, expiredBpc, expiredVpc;
        /**
         * True only while pageCache is visited, so visit counts its evictions as BPC and the other
         * two caches' evictions as VPC.
         */
        boolean purging;
        public void run() {
            // Bucket counts at the last report, used for the delta-size column.
            int pageCacheSize = pageCache.getSize(), mvPageCacheSize = mvPageCache.getSize();
            // Counter values at the previous tick or report; log columns and resize rules use
            // differences from these.
            long   lastFileCacheHits = 0, lastFileCacheMisses = 0, lastPageCacheHits=0, 
                   lastMvPageCacheHits=0, lastPageCacheTries=0, lastMvPageCacheTries=0, 
                   lastPageCacheMisses=0, lastMvPageCacheMisses =0, lastSecondLevelCacheHits=0,
                   lastSecondLevelCacheMisses=0; 
            while (true) { 
                try {
                    Thread.sleep(500);
                } catch (InterruptedException x) {
                }
                // With info logging off nothing runs: no aging, no eviction and no resizing.
                if (!logger.logInfo()) continue;
                try {
                    ticks++;
                    // Every 4 ticks (about 2 s) each entry in all three caches is aged once
                    // through visit.
                    if (ticks % 4==0) {
                        purging = true; pageCache.accept(this); purging = false;
                        mvPageCache.accept(this);
                        internalCache.accept(this);
                    }
                    // Every 40 ticks a GC is requested, and every 80 ticks finalization is run.
                    if (ticks % (4*10)==0) System.gc();
                    if (ticks % (8*10)==0) System.runFinalization();
                    long freeMem  = Runtime.getRuntime().freeMemory();
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long pageCacheTries   = pageCache.getTries();
                    long mvPageCacheTries = mvPageCache.getTries();
                    // With at least a quarter of the heap free, a cache that is within 50 entries
                    // of its size and had enough tries this tick grows to 11 + size*10/9, e.g.
                    // 1027 becomes 1152. Otherwise, if pageCache had more than two thirds of
                    // mvPageCache's tries, is nearly full and is under three quarters of
                    // mvPageCache's size, capacity moves from mvPageCache to pageCache.
                    if (freeMem*4 >= totalMem) {
                        if (pageCacheTries-lastPageCacheTries>4 && pageCache.getUsed()+50 > pageCache.getSize()) pageCache.setSize(11+pageCache.getSize()*10/9);
                        if (mvPageCacheTries-lastMvPageCacheTries>32 && mvPageCache.getUsed()+50 > mvPageCache.getSize()) mvPageCache.setSize(11+mvPageCache.getSize()*10/9);
                    } else if ((pageCacheTries-lastPageCacheTries)*3 > (mvPageCacheTries-lastMvPageCacheTries)*2 && pageCache.getUsed()+50 > pageCache.getSize() && pageCache.getSize()*4 < mvPageCache.getSize()*3) {
                        // 9/10 and 14/13, e.g. sizes 2000 and 1000 become 1800 and 1076.
                        mvPageCache.setSize(mvPageCache.getSize()*9/10);
                        pageCache.setSize(pageCache.getSize()*14/13);
                    }
                    // Updated every tick, so the try thresholds above compare per-tick counts.
                    lastPageCacheTries   = pageCacheTries;
                    lastMvPageCacheTries = mvPageCacheTries;
                    // Every 40 ticks (about 20 s) a report is built and logged.
                    if (ticks % (4*10)==0) {
                        StringWriter sw = new StringWriter();
                        sw.write("Memory (free/total): "+(freeMem>>20)+"MB / "+(totalMem>>20)+"MB\n");
                        int pageCacheUsedEntries = pageCache.getUsed();
                        int pageCacheBuckets     = pageCache.getSize();
                        int mvPageCacheUsedEntries = mvPageCache.getUsed();
                        int mvPageCacheBuckets     = mvPageCache.getSize();
                        // Sizes go below the used counts, e.g. 1500 used entries give a pageCache
                        // size of 1400.
                        if (freeMem*6 <= totalMem) { // always reduce cache size if not at least 1/6th of the memory is free.
                            pageCache.setSize(pageCacheUsedEntries*14/15);
                            mvPageCache.setSize(mvPageCacheUsedEntries*10/11);
                        } else if (ticks % 120 == 0) { 
                            // Every 120th tick is also a 40th, so this runs about once a minute
                            // when memory is not short; a cache less than half used shrinks by
                            // 10%, never below 101.
                            if (pageCacheUsedEntries*2 < pageCacheBuckets)     pageCache.setSize(Math.max(101, pageCacheBuckets*9/10));
                            if (mvPageCacheUsedEntries*2 < mvPageCacheBuckets) mvPageCache.setSize(Math.max(101, mvPageCacheBuckets*9/10));
                        }
                        long pageCacheHitsCurrent   = pageCache.getHits();
                        long mvPageCacheHitsCurrent = mvPageCache.getHits();
                        long fileCacheHitsCurrent   = SharedFileDataCache.getCacheHits();
                        long fileCacheMissesCurrent = SharedFileDataCache.getCacheMisses();
                        long secondLevelCacheHitsCurrent   = SharedIndexPageCache.getSecondLevelCacheHits();
                        long secondLevelCacheMissesCurrent   = SharedIndexPageCache.getSecondLevelCacheMisses();
                        sw.write("Cache Statistics (hits/misses/used/size/delta-size):\n");
                        // The second column is the change in tries since the last report, because
                        // lastPageCacheMisses holds the tries count taken at that report.
                        sw.write("  BPC: " + format(pageCacheHitsCurrent-lastPageCacheHits) + " / " + format(pageCacheTries-lastPageCacheMisses) + " / " + pageCacheUsedEntries + " / " + pageCacheBuckets + " / " + (pageCacheBuckets-pageCacheSize) + "\n");
                        lastPageCacheHits = pageCacheHitsCurrent; lastPageCacheMisses=pageCacheTries; pageCacheSize = pageCacheBuckets;
                        
                        sw.write("  VPC: " + format(mvPageCacheHitsCurrent-lastMvPageCacheHits) + " / " + format(mvPageCacheTries-lastMvPageCacheMisses) + " / " + mvPageCacheUsedEntries + " / " + mvPageCacheBuckets + " / " + (mvPageCacheBuckets-mvPageCacheSize) + "\n");
                        lastMvPageCacheHits=mvPageCacheHitsCurrent; lastMvPageCacheMisses=mvPageCacheTries; mvPageCacheSize = mvPageCacheBuckets;
                        sw.write("  FDC: " + (fileCacheHitsCurrent-lastFileCacheHits) + " / " + (fileCacheMissesCurrent-lastFileCacheMisses) + "\n");
                        lastFileCacheHits = fileCacheHitsCurrent; lastFileCacheMisses  = fileCacheMissesCurrent;
                        sw.write("  FSC: " + (secondLevelCacheHitsCurrent-lastSecondLevelCacheHits) + " / " + (secondLevelCacheMissesCurrent-lastSecondLevelCacheMisses) + "\n");
                        lastSecondLevelCacheHits = secondLevelCacheHitsCurrent; lastSecondLevelCacheMisses  = secondLevelCacheMissesCurrent;
                        // Expired counts are printed only when some eviction happened, then reset.
                        if (expiredBpc+expiredVpc>0) {
                            sw.write("  Expired Pages (BPC/VPC): " + expiredBpc + " / " + expiredVpc + "\n"); 
                            expiredBpc = expiredVpc = 0;
                        }
                        // Failures are printed and swallowed so the loop keeps running.
                        logger.logInfo("btree-statistics", sw.toString(), null);
                    }
                } catch (Throwable x) { x.printStackTrace(); }
            } 
        } 
        /**
         * Each aging pass decrements the page's ts; once it drops below zero, eviction is
         * attempted, and only a successful eviction is counted.
         */
        public void visit(PageCache cache, PageCache.Entry entry) {
            if (--((Page)entry).ts < 0) {
                if (cache.tryEvict(entry)) {
                    if (purging) expiredBpc++; else expiredVpc++;
                }
            }
        }
    }
    // owner is the claimed page id, -1 when released
    static class Tag   { int owner; final boolean claim(int owner) { if (this.owner<0) { this.owner = owner; return true; } else if (this.owner==owner) this.owner = -1; return false; } 
                         /**
                          * claim on an unheld tag records the id and returns true. A second claim
                          * with the same id releases it and returns false, and a claim with any
                          * other id changes nothing and returns false.
                          */
                         final boolean isHeld() { return owner>=0; } final void release() { owner = -1; } final int getOwner() { return owner; } }
    /**
     * Tag carrying a key and value for a cached insert.
     */
    static class InsertTag extends Tag {
        /**
         * owner starts at -1 because the default 0 would make isHeld report a claim on page 0.
         */
        InsertTag(Object key, Object value) { this.key = key; this.value = value; owner = -1;     }
        InsertTag next; Object key, value;
    }
    /**
     * Tag carrying a key, a value and an extra value for a cached remove.
     */
    static class RemoveTag extends Tag { 
        RemoveTag(Object key, Object value, Object value2) { this.key = key; this.value = value; this.extra = value2; owner = -1;     }
        RemoveTag next; Object key, value, extra; 
    }

    /**
     * Page id of the root in pageCache; -1 means no root, as after construction or a delete.
     */
    int root_id;
    protected int size;

    protected BTree()                { root_id = -1; } 
    /**
     * Reads in the same order writeTo writes: root id as int, then size as VI.
     */
    protected BTree(Input in) throws IOException { root_id = in.readInt(); size = in.readVI(); }

    abstract void createRoot();

    void writeTo(Output out) throws IOException { out.writeInt(root_id); out.writeVI(size); }

    /**
     * Loads through notifyCreate on a miss; every caller unlocks the returned page in a finally
     * block.
     */
    Page   root() { return (Page) pageCache.get(this, root_id);  }
    
    /**
     * Returns null instead of loading when the root is not cached.
     */
    Page   cachedRoot() { return (Page) pageCache.peek(this, root_id);  }

    /**
     * Takes ownership of the given page's lock and releases it.
     */
    final void setRoot(Page root)   { root_id = root.id(); root.unlock(); markDirty(); }

    public final int  size()                   { return size; }

    /**
     * A null key is never stored, so it is reported absent without touching the root.
     */
    public boolean contains(Object key)        { 
        if (key==null) return false; 
        Page page = root();
        try {
            return page.contains(key); 
        } finally {
            page.unlock();
        }
    }

    /**
     * -1 for a null key; otherwise whatever Page.prefetch reports.
     */
    public int prefetch(Object key)        { 
        if (key==null) return -1; 
        Page page = root();
        try {
            return page.prefetch(key); 
        } finally {
            page.unlock();
        }
    }

    /**
     * Checks size first, so an empty tree never loads a root, whose id may be -1.
     */
    public Object min()  {
        if (size==0) return null; 
        Page page = root();
        try {
            return page.min(); 
        } finally {
            page.unlock();
        }
    }

    public Object max()  { 
        if (size==0) return null; 
        Page page = root();
        try {
            return page.max(); 
        } finally {
            page.unlock();
        }
    }

    /**
     * ret is passed to the page lookup unchanged; null keys give null.
     */
    protected final Object _get(Object key, MutableVSet ret) { 
        if (key==null) return null;
        Page page = root();
        try {
            return page.get(key, ret); 
        } finally {
            page.unlock();
        }
    }

    /**
     * Checks the tree and prints the key and value counts, reporting
     * a mismatch between the computed key count and size().
     */
    final void checkTree() {
        // page.checkTree fills x[0] with the key count and x[1] with the value count.
        Page page = root();
        int[] x = new int[2];
        try {
            page.checkTree(x);
            if (x[0] != size()) { 
                System.out.println("KEY COUNT MISMATCH:"); 
                System.out.println("  stored   count ="+size()); 
                System.out.println("  computed count ="+x[0]); 
            } else {
                System.out.println("KEY COUNT = "+size()); 
            }
            System.out.println("VALUE COUNT = "+x[1]);
        } finally {
            page.unlock();
        }
    }

    /**
     * Returns a cached root at once. Otherwise an unheld tag claims root_id and null is returned
     * without loading anything; a tag already holding root_id is released and the root is loaded.
     */
    final Page root(Tag tag) { 
        Page root = cachedRoot(); if (root!=null) return root;
        if (tag.claim(root_id)) return null;
        return root();
    }

    /**
     * page is reassigned so the finally unlocks the new root when growRoot replaced it.
     */
    protected final void _insert(Object key) {
        Page page = root();
        try {
            page = growRoot(page.insert(this, key), page); 
        } finally {
            page.unlock();
        }
    }

    /**
     * When root(tag) returns null, nothing is inserted and the tag holds the root id.
     */
    protected final void _insertCached(Object key, InsertTag tag) {
        Page page = root(tag); if(page == null) return;
        try {
            page = growRoot(page.insert(this, key, tag), page); 
        } finally {
            page.unlock();
        }
    }

    /**
     * Loops until keys is empty, so each Page.insert call must remove the keys it stored from
     * keys; every pass may split the root.
     */
    protected final void _insert(VArray keys) {
        if (keys.size()==0) { return; }
        Page page = root();
        try {
            do {
                page = growRoot(page.insert(this, keys), page); 
            } while (keys.size()>0);
        } finally {
            page.unlock();
        }
    }

    protected final void _insertCached(VArray keys, InsertTag tag) {
        // An empty batch releases the tag and loads nothing.
        if (keys.size()==0) { tag.release(); return; }
        Page page = root(tag); if (page == null) return;
        try {
            // Also stops once the tag becomes held, leaving the remaining keys in keys.
            do {
                page = growRoot(page.insert(this, keys, tag), page); 
            } while (!tag.isHeld() && keys.size()>0);
        } finally {
            page.unlock();
        }
    }

    protected final void _insert(final Object key, Object value) {
        Page page = root();
        try {
            page = growRoot(page.insert(this, key, value), page); 
        } finally {
            page.unlock();
        }
    }

    protected final void _insertCached(Object key, Object value, InsertTag tag) {
        Page page = root(tag); if (page == null) return;
        try {
            page = growRoot(page.insert(this, key, value, tag), page); 
        } finally {
            page.unlock();
        }
    }

    protected final void _insert(Object key, VArray values) {
        // An empty value array changes nothing.
        if (values.size()==0) { return; }
        Page page = root();
        try {
            page = growRoot(page.insert(this, key, values), page); 
        } finally {
            page.unlock();
        }
    }

    protected final void _insertCached(Object key, VArray values, InsertTag tag) {
        Page page = root(tag); if (page == null) return;
        try {
            page = growRoot(page.insert(this, key, values, tag), page); 
        } finally {
            page.unlock();
        }
    }

    protected final void _insert(final Object key, VSet     values) { 
        // A VArray is inserted here directly; other sets are visited and inserted below.
        if (values instanceof VArray) {_insert(key, (VArray)values); return; }
        // Values are buffered in chunks of 256 and flushed through the VArray insert, reusing tmp
        // after each flush. An empty set ends with an empty flush, which returns at once.
        final VArray tmp = getValueType().newVArray(256);
        values.accept(null, null, new Visitor() { 
            public boolean visit(Object v) { 
                tmp.append(v); 
                if (tmp.size()==256) { _insert(key, tmp); tmp.setSize(0); }
                return false; 
            } 
        });
        _insert(key, tmp);
    }

    protected final void _insertCached(Object key, VSet values, InsertTag tag) { 
        // Other set types use the uncached path, which loads the root directly, and then release
        // the tag.
        if (values instanceof VArray) { _insertCached(key, (VArray)values, tag); return; }
        _insert(key, values); tag.release(); 
    }

    /**
     * Returns the page the caller must unlock: the original root, or the new internal root after a
     * split.
     */
    private final Page growRoot(int i, Page root) {
        // A result of INS_SPLIT_PAGE means the root split. The new root is an internal page holding
        // the max key of each half, with the old root on the left. Both halves are unlocked because
        // the caller only unlocks the returned page.
        if (i==Page.INS_SPLIT_PAGE) { // split root 
            Page right = root.split();
            VArray    keys    = getKeyType().newVArray(2);
            IntArray children = new IntArray(2);
            keys.append    (root.max()); keys.append    (right.max()); 
            children.append(root.id()); children.append(right.id()); 
            right.unlock(); root.unlock(); 
            root = createInternalPage(keys, children);
            // The new root id is recorded here and flagged through markDirty.
            root_id = root.id();
            markDirty();
        }
        return root;
    }

    /**
     * Called when a remove leaves the root with at most one entry. A leaf root is kept. An
     * internal root with one child is deleted (non-recursively) and the child becomes the root. An
     * empty internal root is deleted and createRoot builds a fresh one; the caller then unlocks
     * the returned page.
     */
    private Page shrinkRoot(Page root) {
        if (!root.isLeaf()) {
            InternalPage rootINode = (InternalPage) root;

            if (root.size()==1) {
                root_id = rootINode.children.getInt(0);
                // root_id already points at the child, so a failed delete still returns the new
                // root.
                try { rootINode.delete(false); } catch (Throwable x) { return root(); }
                return root();
            }

            rootINode.delete(false);

            createRoot();
            return root();
        } else {
            return root; 
        }
    }

    /**
     * Null keys are ignored. The root shrinks only when remove reports true and its size is at
     * most 1.
     */
    protected final void _remove(Object key, Object value) {
        if (key==null) { return; }
        Page page = root(); 
        try {
            if (page.remove(this, key, value)) if (page.size()<=1) page = shrinkRoot(page);
        } finally {
            page.unlock();
        }
    }

    protected final void _remove(Object key, Object value, Object algorithmParam) {
        if (key==null) { return; }
        Page page = root(); 
        try {
            if (page.remove(this, key, value, algorithmParam)) if (page.size()<=1) page = shrinkRoot(page);
        } finally {
            page.unlock();
        }
    }

    protected final void _removeCached(Object key, RemoveTag tag) {
        Page page = root(tag); if (page == null) return;
        try {
            if (page.remove(this, key, tag)) if (page.size()<=1) page = shrinkRoot(page);
        } finally {
            page.unlock();
        }
    }

    protected final void _removeCached(RemoveTag tag) {
        Page page = root(tag); if (page == null) return;
        try {
            if (page.remove(this, tag)) if (page.size()<=1) page = shrinkRoot(page);
        } finally {
            page.unlock();
        }
    }

    protected final void _remove(VArray keys) {
        if (keys.size()==0) { return; }
        Page page = root();
        try {
            if (page.remove(this, keys)) if (page.size()<=1) page = shrinkRoot(page);
        } finally {
            page.unlock();
        }
    }

    /**
     * Same shrink rule as the single-key removes, applied after the range is removed.
     */
    protected final void _removeRange(Object from, Object to) {
        Page page = root();
        try {
            if (page.removeRange(this, from, to)) if (page.size()<=1) page = shrinkRoot(page);
        } finally {
            page.unlock();
        }
    }

    /**
     * A null visitor returns false without loading the root.
     */
    final boolean _accept(int direction, Object from, Object to, Visitor v) { 
        if (v==null) { return false; }
        Page page = root();
        try {
            return page.accept(direction, from, to, v); 
        } finally {
            page.unlock();
        }
    }

    final boolean _acceptKVV(Object from, Object to, KeyValueVisitor v) { 
        // v == null is okay
        if (v==null) { return false; }
        Page page = root();
        try {
            return page.accept(from, to, v); 
        } finally {
            page.unlock();
        }
    }

    /**
     * Traversal starts at min(), which is null when the tree is empty.
     */
    public final boolean traverse(BTreeTraversal t) {
        if (t==null) { return false; }
        Page page = root();
        try {
            return page.traverse(min(), t); 
        } finally {
            page.unlock();
        }
    }

    /**
     * Used by growRoot to build a new root from the two max keys and child ids.
     */
    InternalPage createInternalPage(VArray children, IntArray offsets) {
        return new InternalPage(this, children, offsets);
    }

    protected abstract int     getMaxKeyArraySize();
    protected abstract int     getMaxValueArraySize();
    protected abstract VType   getKeyType();
    protected abstract VType   getValueType();
    protected abstract SegmentArray getSegmentArray();

    /**
     * root_id, size and the dirty flag are reset in finally, so the tree is empty even when the
     * recursive delete throws.
     */
    protected final void _delete() {
        try {
            root().delete(true); 
        } finally {
            root_id = -1;
            size = 0;
            markDirty();
        }
    }

    /**
     * Frees every segment from 0 to the highest used id without visiting pages; exceptions are
     * ignored.
     */
    protected final void _deleteFast() {
        final SegmentArray arr = getSegmentArray();
        try {
            int nextSegmentId = arr.getMaxSegmentIdUsed();
            for (int i = 0; i<=nextSegmentId; i++) arr.free(i);
        } catch (Exception x) {
        } finally {
            root_id = -1;
            size = 0;
            markDirty();
        }
    }

    /**
     * Only dirty pages are written. Record layout: type byte, VI key count, keys, then a per-type
     * payload. Types LEAF_MVSET and INTERNAL_MVSET store value-typed keys, and this must match
     * notifyCreate.
     */
    private synchronized void writePage(Page page) { 
        // A clean page needs no write.
        if (!page.dirty) return;
        try {
            Output out = new Output();
            int pageTyp=page.getPageType();
            out.write(pageTyp);
            int s = page.keys.size();
            out.writeVI(s);
            VType keyType = ((pageTyp!=Page.LEAF_MVSET) && (pageTyp!=Page.INTERNAL_MVSET)) ? getKeyType() : getValueType();
            // The same true flag is passed when notifyCreate reads the keys back.
            keyType.writeVArray(out, page.keys, true);
            switch(pageTyp) {
                case Page.LEAF_VSET: break;
                case Page.LEAF_MVSET: break;
                // Both value-index leaf types share one layout: the keys followed by a value array
                // of the same length.
                case Page.LEAF_VINDEX_INTERNAL:
                case Page.LEAF_VINDEX: getValueType().writeVArray(out, page.values(), false); break;
                case Page.LEAF_MVINDEX:     writeMValues(out, s, (ObjectArray) page.values());break;
                case Page.INTERNAL_DEFAULT:
                case Page.INTERNAL_INTERNAL:
                // All three internal types store one child id per key.
                case Page.INTERNAL_MVSET: writeChildren(out, s, page.children());  break;
                case Page.LEAF_MVINDEX2: ((MVIndexPage2)page).write(out); break;
                // Any unknown type ends up as a BTreeException through the catch below.
                default: throw new RuntimeException("Should not happen!");
            }
            // dirty is cleared only after the segment write succeeds, so a failed write leaves the
            // page dirty.
            getSegmentArray().write(page.id(), out);
            page.dirty=false;
        } catch (Exception ex) {
            throw new BTreeException("Writing dirty page back failed: "+page.getClass(), ex);
        }
    }

    /**
     * The leading 0 is the child serialization type that readChildren requires.
     */
    static final void writeChildren(Output out, int s, IntArray children) throws IOException {
        int[] ch = children.unwrap();
        out.write(0); for (int i=0; i<s; i++) out.writeInt(ch[i]); 
    }

    /**
     * The set count is not written; the reader takes it from the key count s.
     */
    static final void writeMValues(Output out, final int s, ObjectArray values) throws IOException {
        Object[] v = values.unwrap();
        for (int i=0; i<s; i++) ((MVSet) v[i]).writeTo(out); // write mv sets
    }

    /**
     * Called by the cache on eviction; writePage skips clean pages.
     */
    public final void notifyRemove(PageCache c, PageCache.Entry page) { writePage((Page) page); }

    /**
     * Only type 0x00, plain int ids, is accepted; any other type byte is an IOException.
     */
    static final IntArray readChildren(Input in, int s) throws IOException {
        IntArray result = new IntArray(s); result.setSize(s); int[] ch = result.unwrap();
        switch(in.read()) { // child id serialization type
            case 0x00: for (int i=0; i<s; i++) ch[i] = in.readInt(); break;
            default: throw new IOException("Illegal child id serialization type");
        }
        return result;
    }

    /**
     * Reads s sets in order, each bound to this tree.
     */
    private ObjectArray readMVSets(Input in, int s) throws IOException {
        ObjectArray result = new ObjectArray(s);
        result.setSize(s);
        Object[] v = result.unwrap();
        for (int i=0; i<s; i++) v[i] = new MVSet(this, in); // read mv sets
        return result;
    }

    /**
     * This is the inverse of writePage. A read error is thrown as a BTreeException.
     */
    public final PageCache.Entry notifyCreate(PageCache c, int pageno) {
        try {
            Input in = getSegmentArray().read(pageno);
            int   pageTyp  = in.read();
            int   s = in.readVI();
            // Must match the key type choice in writePage, or keys are read with the wrong type.
            VType  keyType  = ((pageTyp!=Page.LEAF_MVSET && pageTyp!=Page.INTERNAL_MVSET)) ? getKeyType() : getValueType();
            VArray keys     = keyType.readVArray(in, s, true);
            VArray values   = null;
            IntArray children = null;
            try {
                switch(pageTyp) {
                    case Page.LEAF_VSET: return new VSetPage(this, pageno, keys);
                    case Page.LEAF_VINDEX: values   = getValueType().readVArray(in, s, false); return new VIndexPage(this, pageno, keys, values);
                    case Page.LEAF_VINDEX_INTERNAL: values   = getValueType().readVArray(in, s, false); return new VIndexPage.Internal(this, pageno, keys, values);
                    case Page.LEAF_MVINDEX:     return new MVIndexPage(this, pageno, keys, readMVSets(in, s));
                    case Page.LEAF_MVINDEX2: return new MVIndexPage2(this, pageno, keys, in);
                    case Page.INTERNAL_DEFAULT:  children = readChildren(in, s);  return new InternalPage(this, pageno, keys, children);
                    case Page.INTERNAL_MVSET:  children = readChildren(in, s);  return new InternalMVSetPage(this, pageno, keys, children);
                    case Page.INTERNAL_INTERNAL:  children = readChildren(in, s);  return new InternalPage.CachedInternalPage(this, pageno, keys, children);
                    case Page.LEAF_MVSET: return new MVSetPage(this, pageno, keys);
                    default: throw new IOException("Should not happen!");
                }
            } finally {
                // The input is closed even on the return paths inside the switch.
                in.close();
            }
        } catch (Exception ex) {
            // Every read or format error, including an unknown page type, is rethrown with the
            // page number.
            throw new BTreeException("Reading page failed: "+pageno, ex);
        }
    }

    /**
     * s may be negative for a net removal.
     */
    final void keysChanged(int s) {
        size += s;
        markDirty();
    }

    final void keyInserted() { 
        size++;
        markDirty();
    }

    final void keyRemoved() {  
        size--;
        markDirty();
    }

    /**
     * Does nothing in this class.
     */
    void valuesChanged(int diff) {}

    /**
     * Does nothing in this class; setRoot, growRoot, the delete methods and the size counters call
     * it after changing root_id or size.
     */
    void markDirty() {
    }

    /**
     * Writes every dirty page of this tree in all three caches. A failure does not stop the pass;
     * the last exception is kept and rethrown at the end.
     */
    protected final void savePages() {
        final Exception[] ex = new Exception[1];
        PageCache.EntryVisitor savePages = new PageCache.EntryVisitor() {
            public void visit(PageCache c, PageCache.Entry page) {
                try {
                    writePage((Page) page);
                } catch (Exception x) {
                    ex[0] = x;
                }
            }
        };
        pageCache.accept(savePages, this);
        mvPageCache.accept(savePages, this);
        internalCache.accept(savePages, this);
        if (ex[0]!=null) throw new BTreeException("saving pages failed", ex[0]);
    }

    /**
     * Marks this tree's cached pages clean without writing them, so their pending changes are
     * never written back.
     */
    public final void clearDirtyPages() {
        PageCache.EntryVisitor clearPages = new PageCache.EntryVisitor() {
            public void visit(PageCache c, PageCache.Entry page) {
                try {
                    ((Page) page).dirty = false;
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        };
        pageCache.accept(clearPages, this);
        mvPageCache.accept(clearPages, this);
        internalCache.accept(clearPages, this);
    }

    static String pad(long l, int desiredLength) { return pad(dotted(l), desiredLength); }
    /**
     * Groups thousands with dots, e.g. 1234567 gives "1.234.567" and 1005 gives "1.005", padding
     * each group to three digits.
     */
    static String dotted(long l)    { String d= ""; long n = l<0 ? -l : l; while (n>=1000) { long p = n%1000; if (p<10) d = ".00"+p+d; else if (p<100) d = ".0"+p+d; else d = "."+p+d; n /= 1000; } d = ""+n+d; if (l<0) d = "-"+d; return d; }
    /**
     * Left-pads with spaces to desiredLen; longer strings are returned unchanged.
     */
    static String pad(String s, int desiredLen) { int l = s.length(); while (desiredLen-->l) s = " "+s; return s; }
    /**
     * Share of top in top+bottom with two decimals, e.g. 1 and 2 give 3333, so "33.33%"; a zero
     * total gives "??%".
     */
    static String percent(long top, long bottom) { if (top+bottom==0) return "??%"; long l = top*10000/(top+bottom); long p = l%100; if (p < 10) return ""+(l/100)+".0"+p +"%"; else return ""+(l/100)+"."+p+"%"; }

}
