package com.britelin.ds.index.btree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Folders for the tests' segment stores. They stay until the build is cleaned, because pages of a
 * finished test can still be evicted, and so written, while later tests run.
 */
final class Stores {
	/** The library's logger; held here so that a level set on it stays. */
	static final Logger LOG = Logger.getLogger("com.britelin.ds.index.btree");

	/**
	 * Stops the statistics thread's work, so a cache keeps the size a test gives it, and sets that
	 * size (per page cache).
	 */
	static void smallCaches(int size) {
		LOG.setLevel(Level.WARNING);
		BTreeCache.setSize(2 * size);
	}

	static void defaultCaches() {
		// Undoes smallCaches: the default cache size and an inherited log level, so the statistics
		// thread runs again.
		BTreeCache.setSize(2 * 1027);
		LOG.setLevel(null);
	}

	static File folder() throws IOException {
		Path target = Path.of("target", "test-stores");
		Files.createDirectories(target);
		// Each call returns a new empty folder, so stores are shared only when a test passes the
		// same folder.
		return Files.createTempDirectory(target, "store").toFile();
	}
}
