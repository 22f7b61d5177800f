/*
 * Inserts or removes every element of the source into the target, walking the source with both
 * bounds open.
 */
package com.britelin.util.adt;

public final class VUtil {
	private VUtil() {
	}

	public static void insertAll(final MutableVSet target, VSet source) {
		source.accept(null, null, new Visitor() {
			public boolean visit(Object o) {
				target.insert(o);
				// False never stops the walk, so all of the source is used.
				return false;
			}
		});
	}

	public static void removeAll(final MutableVSet target, VSet source) {
		source.accept(null, null, new Visitor() {
			public boolean visit(Object o) {
				target.remove(o);
				return false;
			}
		});
	}
}
