package com.britelin.ds.fds;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide cache of segment bytes, keyed by the segment's file. What it drops goes to
 * the second level, SharedIndexPageCache, where a miss here looks before the file is read.
 */
public final class SharedFileDataCache {
	static final int SIZE = 1024;

	/**
	 * Access order is on, so a get moves the entry to the end and the eldest entry is the least
	 * recently used.
	 */
	private static final LinkedHashMap<File, byte[]> data = new LinkedHashMap<File, byte[]>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<File, byte[]> eldest) {
			// This runs after every put. Beyond 1024 entries, the least recently used one moves
			// down to the second level instead of being lost.
			if (size() <= SIZE)
				return false;
			SharedIndexPageCache.put(eldest.getKey(), eldest.getValue());
			return true;
		}
	};
	private static long hits, misses;

	private SharedFileDataCache() {
	}

	/** The bytes of the segment, or null when neither level holds them. */
	public static synchronized byte[] get(File segment) {
		byte[] bytes = data.get(segment);
		if (bytes != null) {
			hits++;
			return bytes;
		}
		// Counts first-level misses, including those the second level then serves.
		misses++;
		bytes = SharedIndexPageCache.get(segment);
		// A second-level hit is copied back up. It also stays below, and this put may push another
		// entry down.
		if (bytes != null)
			data.put(segment, bytes);
		return bytes;
	}

	public static synchronized void put(File segment, byte[] bytes) {
		data.put(segment, bytes);
	}

	public static synchronized void remove(File segment) {
		data.remove(segment);
		// Both levels drop the entry, so a freed segment's bytes cannot come back from either.
		SharedIndexPageCache.remove(segment);
	}

	public static synchronized long getCacheHits() {
		return hits;
	}

	public static synchronized long getCacheMisses() {
		return misses;
	}
}
