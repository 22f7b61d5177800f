package com.britelin.ds;

import com.britelin.ds.fds.SharedFileDataCache;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.BitSet;

/**
 * Numbered segments of bytes kept in a folder, one file a segment ("id.seg"), so that what is
 * stored there can be opened again by a new process. Other files in the folder are left alone.
 * Reads go through the process-wide SharedFileDataCache.
 */
public class SegmentArray {
	private final File folder;
	private final BitSet used = new BitSet();

	public SegmentArray(File folder) {
		// The segment Files, which key the shared cache, all carry this absolute path.
		this.folder = folder.getAbsoluteFile();
		this.folder.mkdirs();
		// list gives null when the folder cannot be listed; then no id counts as used.
		String[] names = this.folder.list();
		if (names != null)
			for (String name : names)
				if (name.matches("\\d+\\.seg"))
					used.set(Integer.parseInt(name.substring(0, name.length() - 4)));
	}

	private File file(int id) {
		return new File(folder, id + ".seg");
	}

	/** Takes the lowest free id at once. */
	public synchronized int allocate() throws DataServerException {
		// This is the lowest id whose bit is clear. With 0 and 2 in use, the result is 1.
		int id = used.nextClearBit(0);
		try {
			// The empty file reserves the id on disk, so an array reopened on this folder sees it
			// as used.
			file(id).createNewFile();
		} catch (IOException x) {
			throw new DataServerException("Cannot allocate segment " + id + " in " + folder, x);
		}
		// The bit is set only after the file exists, so a failed create leaves the id free.
		used.set(id);
		return id;
	}

	/** Frees the segment; an id not in use is no error. */
	public synchronized void free(int id) throws DataServerException {
		File f = file(id);
		used.clear(id);
		// The cached bytes go before the file, so a later reuse of this id cannot read the old
		// contents.
		SharedFileDataCache.remove(f);
		if (f.exists() && !f.delete())
			throw new DataServerException("Cannot free segment " + id + " in " + folder, null);
	}

	public synchronized void write(int id, Output out) throws IOException {
		byte[] data = out.toByteArray();
		File f = file(id);
		Files.write(f.toPath(), data);
		// Writing marks the id used even if it was never allocated.
		used.set(id);
		SharedFileDataCache.put(f, data);
	}

	public synchronized Input read(int id) throws IOException {
		File f = file(id);
		byte[] data = SharedFileDataCache.get(f);
		// On a miss in both cache levels, the file is read and its bytes are cached.
		if (data == null) {
			data = Files.readAllBytes(f.toPath());
			SharedFileDataCache.put(f, data);
		}
		return new Input(data);
	}

	/** The highest id in use, -1 when none. */
	public synchronized int getMaxSegmentIdUsed() {
		// BitSet.length() is the highest set bit plus one. With ids {0, 2} it is 3, giving 2.
		return used.length() - 1;
	}

	/** Reads the segments ahead into the SharedFileDataCache. */
	public void prefetch(int[] ids) {
		// This method holds no lock itself; each read takes the lock on its own.
		for (int id : ids) {
			try {
				read(id);
			} catch (IOException x) {
				// A segment that cannot be read now fails again where it is used.
			}
		}
	}
}
