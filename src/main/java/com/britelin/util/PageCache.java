package com.britelin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A shared, thread-safe cache of entries found by owner (compared by identity) and id. Entries
 * are locked while in use, and a lock is counted, so an entry can be held twice. When the cache
 * holds more than its size, the least recently used unlocked entries are evicted; eviction always
 * goes through the owner's notifyRemove, so the owner can write the entry back, and an entry that
 * the owner fails to write back stays.
 */
public class PageCache {

	/** An entry of the cache. */
	public abstract static class Entry {
		/** The owner. */
		public final Object owner;
		/** The id. */
		public final int id;
		/**
		 * The key is built once, so lookups and removals use the same object.
		 */
		private final Key key;
		/**
		 * This is the lock count. It is read and changed only under the cache's monitor.
		 */
		private int locks;

		protected Entry(Object owner, int id) {
			this.owner = owner;
			this.id = id;
			key = new Key(owner, id);
		}

		/** The entry's key in the cache. */
		public final Object key() {
			return key;
		}
	}

	/** Visits entries of the cache. */
	public interface EntryVisitor {
		void visit(PageCache cache, Entry entry);
	}

	/** What an owner of entries implements. */
	public interface Owner {
		/** Loads the entry with the given id. */
		Entry notifyCreate(PageCache cache, int id);

		/** Called when the entry leaves the cache. */
		void notifyRemove(PageCache cache, Entry entry);
	}

	private static final class Key {
		final Object owner;
		final int id;

		Key(Object owner, int id) {
			this.owner = owner;
			this.id = id;
		}

		public boolean equals(Object o) {
			// Owners are compared by identity: two owners that are equals() still hold separate
			// entries.
			return o instanceof Key && ((Key) o).owner == owner && ((Key) o).id == id;
		}

		public int hashCode() {
			// identityHashCode agrees with the == test in equals.
			return System.identityHashCode(owner) * 31 + id;
		}
	}

	/**
	 * Access order is on: each lookup moves the entry to the end, so iteration starts at the least
	 * recently used entry.
	 */
	private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<Key, Entry>(16, 0.75f, true);
	private int size;
	private long hits, tries, misses;

	public PageCache(int size) {
		this.size = size;
	}

	/** The entry, locked; on a miss the owner loads it and it is added. */
	public synchronized Entry get(Object owner, int id) {
		// peek counts the try and the hit and takes the lock; only a real load counts as a miss.
		Entry entry = peek(owner, id);
		if (entry != null)
			return entry;
		misses++;
		// The owner must implement Owner. The load runs under the cache lock, so loads never
		// overlap. A null result adds nothing and is returned as is.
		entry = ((Owner) owner).notifyCreate(this, id);
		if (entry != null)
			add(entry);
		return entry;
	}

	/** The entry, locked, if the cache holds it; else null. Never loads. */
	public synchronized Entry peek(Object owner, int id) {
		tries++;
		Entry entry = entries.get(new Key(owner, id));
		if (entry != null) {
			hits++;
			entry.locks++;
		}
		return entry;
	}

	/** Adds a newly made entry, locked. */
	public synchronized void add(Entry entry) {
		// The lock count is set to 1, not added to. An entry under the same key is replaced
		// without going to its owner.
		entry.locks = 1;
		entries.put(entry.key, entry);
		// The entry just added is locked, so shrink cannot evict it.
		shrink();
	}

	/** Releases one lock of the entry. */
	public synchronized void unlock(Entry entry) {
		// Extra unlocks stop at zero. An entry no longer cached is still counted down.
		if (entry.locks > 0)
			entry.locks--;
	}

	/** Drops the entry without handing it to its owner. */
	public synchronized void discard(Entry entry) {
		// The entry is removed only if this very object is mapped, so a stale entry cannot drop a
		// newer one with the same key.
		if (entries.get(entry.key) == entry)
			entries.remove(entry.key);
	}

	/** Evicts the entry if it is not locked, and says whether it did. */
	public synchronized boolean tryEvict(Entry entry) {
		if (entry.locks > 0 || entries.get(entry.key) != entry)
			return false;
		return remove(entry);
	}

	/**
	 * No lock check here: clear and evict drop locked entries as well, once their owner takes
	 * them.
	 */
	private boolean remove(Entry entry) {
		if (!handedBack(entry))
			return false;
		entries.remove(entry.key);
		return true;
	}

	/**
	 * Hands the entry to its owner before it leaves the cache. If the owner fails to take it (a
	 * page that cannot be written back), the failure is printed and the entry stays.
	 */
	private boolean handedBack(Entry entry) {
		// Only RuntimeException is caught; an Error passes through to the caller.
		try {
			((Owner) entry.owner).notifyRemove(this, entry);
			return true;
		} catch (RuntimeException x) {
			x.printStackTrace();
			return false;
		}
	}

	/** Evicts least recently used unlocked entries while the cache holds more than its size. */
	private void shrink() {
		// The loop stops once the cache fits or the entries run out. Locked entries and entries
		// their owner fails to take are skipped, so the cache can stay above its size.
		// notifyRemove must not look up or add entries here, because the map is being iterated.
		for (Iterator<Entry> it = entries.values().iterator(); entries.size() > size && it.hasNext();) {
			Entry entry = it.next();
			if (entry.locks == 0 && handedBack(entry))
				it.remove();
		}
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized void setSize(int size) {
		this.size = size;
		// A smaller size evicts at once.
		shrink();
	}

	/** The number of entries held. */
	public synchronized int getUsed() {
		return entries.size();
	}

	public synchronized long getHits() {
		return hits;
	}

	/** The number of look-ups. */
	public synchronized long getTries() {
		return tries;
	}

	/** The number of loads. */
	public synchronized long getMisses() {
		return misses;
	}

	/** Visits every entry; the visitor may evict the entry it visits. */
	public synchronized void accept(EntryVisitor visitor) {
		// The loop walks a copy, so the visitor may evict entries while the walk goes on.
		for (Entry entry : new ArrayList<Entry>(entries.values()))
			visitor.visit(this, entry);
	}

	/** Visits the owner's entries. */
	public synchronized void accept(EntryVisitor visitor, Object owner) {
		for (Entry entry : owned(owner))
			visitor.visit(this, entry);
	}

	private List<Entry> owned(Object owner) {
		List<Entry> result = new ArrayList<Entry>();
		for (Entry entry : entries.values())
			if (entry.owner == owner)
				result.add(entry);
		return result;
	}

	/** Evicts every entry. */
	public synchronized void clear() {
		// Entries whose owner fails to take them stay in the cache.
		for (Entry entry : new ArrayList<Entry>(entries.values()))
			remove(entry);
	}

	/** Evicts the owner's entries. */
	public synchronized void evict(Object owner) {
		for (Entry entry : owned(owner))
			remove(entry);
	}
}
