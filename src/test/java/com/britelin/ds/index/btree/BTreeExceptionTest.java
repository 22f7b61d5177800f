package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.NoSuchFileException;

import org.junit.Test;

public class BTreeExceptionTest {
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
			assertTrue(trace.indexOf("Nested exception stacktrace:") < trace.lastIndexOf("DataServerException: Cannot allocate segment"));
		}
		try {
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
}
