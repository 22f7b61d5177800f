/*
 * Keeps, in least-recently-used order, the segment bytes that SharedFileDataCache dropped, up to
 * SIZE files. Its get, put and remove are package-private, so only the first level fills and
 * drains it, and its counters show how often those look-ups found bytes.
 */
package com.britelin.ds.fds;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The second level of the SharedFileDataCache: it holds what the first level dropped.
 */
public final class SharedIndexPageCache {
	static final int SIZE = 4096;

	/**
	 * Access order (true) makes the eldest entry the one least recently read or written, so that
	 * is the one dropped once the map holds SIZE + 1 files.
	 */
	private static final LinkedHashMap<File, byte[]> data = new LinkedHashMap<File, byte[]>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<File, byte[]> eldest) {
			return size() > SIZE;
		}
	};
	private static long hits, misses;

	private SharedIndexPageCache() {
	}

	static synchronized byte[] get(File segment) {
		byte[] bytes = data.get(segment);
		if (bytes != null)
			hits++;
		else
			misses++;
		return bytes;
	}

	static synchronized void put(File segment, byte[] bytes) {
		data.put(segment, bytes);
	}

	static synchronized void remove(File segment) {
		data.remove(segment);
	}

	public static synchronized long getSecondLevelCacheHits() {
		return hits;
	}

	public static synchronized long getSecondLevelCacheMisses() {
		return misses;
	}
}
