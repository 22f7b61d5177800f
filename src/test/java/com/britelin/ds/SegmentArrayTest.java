/*
 * Checks how SegmentArray hands out ids. It gives the lowest free id, freeing an id not in use
 * does no harm, and a reopened array rebuilds its ids from the .seg files in the folder.
 */
package com.britelin.ds;

import static org.junit.Assert.*;

import com.britelin.util.io.Output;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class SegmentArrayTest {
	@Test
	public void idsAreReusedAndSurviveReopening() throws Exception {
		Files.createDirectories(Path.of("target", "test-stores"));
		File folder = Files.createTempDirectory(Path.of("target", "test-stores"), "segments").toFile();
		SegmentArray segments = new SegmentArray(folder);
		assertEquals(-1, segments.getMaxSegmentIdUsed());
		assertEquals(0, segments.allocate());
		assertEquals(1, segments.allocate());
		assertEquals(2, segments.allocate());
		segments.free(1);
		segments.free(7);
		// Id 1 was freed, so it is again the lowest clear bit; freeing 7, never allocated, changed
		// nothing.
		assertEquals(1, segments.allocate());
		Output out = new Output();
		out.writeInt(42);
		segments.write(2, out);

		SegmentArray reopened = new SegmentArray(folder);
		assertEquals(2, reopened.getMaxSegmentIdUsed());
		// The reopened array sees 0.seg, 1.seg and 2.seg, so the next free id is 3.
		assertEquals(3, reopened.allocate());
		assertEquals(42, reopened.read(2).readInt());
	}
}
