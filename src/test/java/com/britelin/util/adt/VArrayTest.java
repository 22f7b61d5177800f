/*
 * Checks the VArray family: sorted-set operations on IntArray, size changes and splitting, and
 * writing arrays through VType and reading them back.
 */
package com.britelin.util.adt;

import static org.junit.Assert.*;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VArrayTest {
	/**
	 * Appends the values in the given order, without sorting.
	 */
	static IntArray ints(int... values) {
		IntArray a = new IntArray(2);
		for (int v : values)
			a.append(v);
		return a;
	}

	@Test
	public void sortedSetRules() {
		IntArray a = ints(10, 20, 30, 40, 50);
		assertEquals(2, a.bsearch(30));
		// A miss returns -(insertion point) - 1: 35 goes at index 3, giving -4.
		assertEquals(-4, a.bsearch(35));
		// Searching only indices 2 to 4, 25 would go at index 2, giving -3; a hit still returns
		// its index in the whole array.
		assertEquals(-3, a.bsearch(25, 2, 5));
		assertEquals(3, a.bsearch(40, 2, 5));
		// For a present value binsert returns its index and adds nothing; for a new value it
		// inserts it and returns the negative code, 15 at index 1 giving -2.
		assertEquals(1, a.binsert(20));
		assertEquals(-2, a.binsert(15));
		assertEquals(List.of(10, 15, 20, 30, 40, 50), list(a));
		assertTrue(a.bremove(15));
		assertFalse(a.bremove(15));

		// [20, 30] is the run; 25 goes in, 30 is there, 35 lands at the run's end before 40.
		a.binsert(ints(35, 30, 25), 1, 3);
		assertEquals(List.of(10, 20, 25, 30, 35, 40, 50), list(a));
		List<Object> seen = new ArrayList<Object>();
		// accept visits 20..35 with both ends included; false from the visitor keeps it going.
		a.accept(20, 35, o -> seen.add(o) && false);
		assertEquals(List.of(20, 25, 30, 35), seen);
		assertEquals(50, ints(30, 50, 10).max());
		assertEquals(10, ints(30, 50, 10).min());
		// last on an empty array returns null.
		assertNull(new ObjectArray(0).last());
	}

	@Test
	public void sizeMovesOnlyTheEnd() {
		IntArray a = ints(1, 2, 3, 4, 5, 6);
		// Shrinking with setSize keeps the elements past the new end, so growing back shows 3..6
		// again.
		a.setSize(2);
		assertEquals(List.of(1, 2), list(a));
		a.setSize(6);
		assertEquals(List.of(1, 2, 3, 4, 5, 6), list(a));
		// splitAt(4) returns the elements from index 4 on as an array of the same type and leaves
		// a with 1..4.
		VArray tail = a.splitAt(4);
		assertTrue(tail instanceof IntArray);
		assertEquals(List.of(5, 6), list(tail));
		// removeAt drops 2 and 3, then insertAt puts the tail's two values at index 1.
		a.removeAt(1, 2);
		a.insertAt(1, tail, 0, 2);
		a.normalize(0);
		assertEquals(List.of(1, 5, 6, 4), list(a));
		assertArrayEquals(new int[] { 1, 5, 6, 4 }, a.toArray());
	}

	@Test
	public void typesReadWhatTheyWrote() throws Exception {
		// The int extremes test the encoding at both ends of its range.
		IntArray sorted = ints(Integer.MIN_VALUE, -5, 0, 7, 300, Integer.MAX_VALUE);
		IntArray unsorted = ints(9, -1, 128);
		ObjectArray words = new ObjectArray(2);
		words.append("b");
		words.append("\u00e9t\u00e9");
		Output out = new Output();
		VType.INT.writeTo(out);
		// readVArray is later given the count and sorted flag each array was written with.
		VType.INT.writeVArray(out, sorted, true);
		VType.INT.writeVArray(out, unsorted, false);
		VType.STRING.writeTo(out);
		VType.STRING.writeVArray(out, words, true);
		// The -1 after the arrays checks that reading used exactly what was written; read then
		// returns -1 at the end of input.
		out.writeVI(-1);
		Input in = new Input(out.toByteArray());
		VType type = VType.readVType(in);
		assertEquals(list(sorted), list(type.readVArray(in, 6, true)));
		assertEquals(list(unsorted), list(type.readVArray(in, 3, false)));
		type = VType.readVType(in);
		assertEquals(list(words), list(type.readVArray(in, 2, true)));
		assertEquals(-1, in.readVI());
		assertEquals(-1, in.read());
	}

	/**
	 * Copies elements by get into a list so arrays can be compared with equals.
	 */
	static List<Object> list(VArray a) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < a.size(); i++)
			list.add(a.get(i));
		return list;
	}
}
