/*
 * Removes a store's folder while trees still use it. It checks that failures of SegmentArray reach
 * the caller as BTreeException with their cause kept. It also checks that a page which cannot be
 * written back on eviction stays cached until the store returns. The caches are reset after each
 * test because smallCaches changes shared state.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;
import com.britelin.util.io.Input;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.NoSuchFileException;

import org.junit.After;
import org.junit.Test;

public class BTreeExceptionTest {
	@After
	public void restore() {
		Stores.defaultCaches();
	}

	/**
	 * Gives the whole printed trace, with any nested trace the exception prints, so its order can
	 * be searched.
	 */
	static String trace(Throwable x) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		x.printStackTrace(new PrintStream(bytes, true));
		return bytes.toString();
	}

	/** A store whose folder was removed: page allocation and saving fail with the cause nested. */
	@Test
	public void failuresOfTheStoreCarryTheirCause() throws Exception {
		File folder = Stores.folder();
		SegmentArray segments = new SegmentArray(folder);
		BTreeVSet set = new BTreeVSet(segments, VType.INT, (short) 8, false);
		set.insert(1);
		// With the folder gone, SegmentArray.allocate fails in createNewFile, so a new tree cannot
		// get its first page.
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
		try {
			new BTreeVSet(segments, VType.INT, (short) 8, false);
			fail();
		} catch (BTreeException x) {
			assertTrue(x.getException() instanceof DataServerException);
			assertTrue(x.getMessage(), x.getMessage().startsWith("Page allocation failed (" + DataServerException.class.getName()));
			String trace = trace(x);
			// The nested trace must come after its heading, so the cause is printed below the
			// outer trace.
			assertTrue(trace.indexOf("Nested exception stacktrace:") < trace.lastIndexOf("DataServerException: Cannot allocate segment"));
		}
		try {
			// Saving the earlier insert writes into the missing folder, where Files.write throws
			// NoSuchFileException, nested two levels down.
			set.saveChanges();
			fail();
		} catch (BTreeException x) {
			BTreeException written = (BTreeException) x.getException();
			assertTrue(written.getMessage().startsWith("Writing dirty page back failed"));
			assertTrue(written.getException() instanceof NoSuchFileException);
		} finally {
			set.clearDirtyPages();
		}
	}

	/** A page that cannot be written back on eviction stays cached, and its changes are saved once the store is back. */
	@Test
	public void aPageThatCannotBeWrittenBackIsKept() throws Exception {
		// With small caches, reading all 80 keys forces evictions, including pages the removals
		// made dirty.
		Stores.smallCaches(6);
		File folder = Stores.folder();
		SegmentArray segments = new SegmentArray(folder);
		BTreeVSet set = new BTreeVSet(segments, VType.INT, (short) 8, false);
		for (int i = 0; i < 80; i++)
			set.insert(i);
		set.saveChanges();
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// A failed write-back on eviction is printed, not thrown, so standard error is captured
		// here and restored in finally.
		System.setErr(new PrintStream(printed, true));
		try {
			for (int i = 1; i < 80; i += 8)
				set.remove(i);
			for (int i = 0; i < 80; i++)
				set.contains(i);
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("Writing dirty page back failed"));
		folder.mkdirs();
		// The tree is reopened from PersistenceTest.header of the old one, and the loop then
		// expects just keys 1, 9, 17 … 73 gone, which shows that the kept changes reached the
		// store.
		set = new BTreeVSet(segments, new Input(PersistenceTest.header(set)));
		for (int i = 0; i < 80; i++)
			assertEquals("key " + i, i % 8 != 1, set.contains(i));
	}
}
