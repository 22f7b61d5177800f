import com.britelin.ds.SegmentArray;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.ds.index.btree.BTreeMVIndex;
import com.britelin.ds.index.btree.BTreeVSet;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VType;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.File;
import java.nio.file.Files;

/**
 * Fills a multi-value index (word -> line numbers) and a key set in the folder given on the
 * command line, saves them there, then opens them again from that folder and prints what it
 * reads back. Run again on the same folder, it only opens and prints what the first run saved.
 */
public class Example {
	static final String[] LINES = { "the quick brown fox", "jumps over the lazy dog", "the dog sleeps",
			"a fox runs", "over and over again" };

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -cp target/classes example/Example.java FOLDER");
			System.exit(2);
		}
		File folder = new File(args[0]);
		File indexFile = new File(folder, "words.index"), setFile = new File(folder, "words.set");
		// Only a missing index file makes this run fill and save; a second run on the same folder
		// skips this block and only reads back.
		if (!indexFile.exists()) {
			SegmentArray segments = new SegmentArray(folder);
			BTreeMVIndex index = new BTreeMVIndex(segments, VType.STRING, (short) 8, VType.INT, (short) 8, false);
			BTreeVSet words = new BTreeVSet(segments, VType.STRING, (short) 8, false);
			for (int line = 0; line < LINES.length; line++)
				for (String word : LINES[line].split(" ")) {
					index.put(word, line);
					words.insert(word);
				}
			System.out.println("filled: " + words.size() + " words; 'the' is on " + index.getValueSetSize("the")
					+ " lines; 'fox' on line 3: " + index.contains("fox", 3));
			// Both trees save their changes before their headers are written to the two files
			// below.
			index.saveChanges();
			words.saveChanges();
			Output out = new Output();
			index.writeTo(out);
			Files.write(indexFile.toPath(), out.toByteArray());
			out = new Output();
			words.writeTo(out);
			Files.write(setFile.toPath(), out.toByteArray());
			// Empties the page cache before the trees are opened again from the saved files.
			BTreeCache.clear();
		}

		SegmentArray segments = new SegmentArray(folder);
		BTreeMVIndex index = new BTreeMVIndex(segments, new Input(Files.readAllBytes(indexFile.toPath())));
		BTreeVSet words = new BTreeVSet(segments, new Input(Files.readAllBytes(setFile.toPath())));
		System.out.println("read back from " + folder + ": " + words.size() + " words, " + words.min() + " .. " + words.max());
		// Null bounds visit every word in sorted order. Returning false keeps the walk going to
		// the end.
		words.accept(null, null, word -> {
			// 4 is only the starting capacity; the array grows when more line numbers are added.
			IntArray lines = new IntArray(4);
			index.getValues(word, lines);
			// toArray copies just the first size() elements, not the whole backing array.
			System.out.println("  " + word + " -> lines " + java.util.Arrays.toString(lines.toArray()));
			return false;
		});
	}
}
