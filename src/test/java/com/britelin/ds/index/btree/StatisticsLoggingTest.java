/*
 * Checks that the statistics thread logs a cache report while the library logger is at INFO. A
 * handler collects the messages, and inserts run until the first one arrives.
 */
package com.britelin.ds.index.btree;

import static org.junit.Assert.*;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class StatisticsLoggingTest {
	/** While info logging is on, the statistics thread reports the caches about every 20 s. */
	@Test(timeout = 60000)
	public void statisticsThreadLogsCacheStatistics() throws Exception {
		final List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			// publish may be called from the statistics thread and not from the test thread.
			public synchronized void publish(LogRecord r) {
				messages.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Stores.LOG.setLevel(Level.INFO);
		Stores.LOG.addHandler(handler);
		try {
			BTreeVSet set = new BTreeVSet(new SegmentArray(Stores.folder()), VType.INT, (short) 8, false);
			// Inserts keep the caches busy, and the 20 ms sleep every 1000 inserts gives up time
			// while waiting; the timeout ends the test if no report comes.
			for (int i = 0; messages.isEmpty(); i++) {
				set.insert(i % 5000);
				if (i % 1000 == 0)
					Thread.sleep(20);
			}
		} finally {
			Stores.LOG.removeHandler(handler);
			// setLevel(null) makes the logger inherit its parent's level again.
			Stores.LOG.setLevel(null);
		}
		String report = messages.get(0);
		assertTrue(report, report.startsWith("btree-statistics: Memory (free/total): "));
		assertTrue(report, report.contains("  BPC: "));
		assertTrue(report, report.contains("  FDC: "));
	}
}
