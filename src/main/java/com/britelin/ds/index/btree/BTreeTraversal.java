/*
 * Abstract callback deciding whether to visit children between bounds and accepting key arrays.
 */
package com.britelin.ds.index.btree;

import com.britelin.util.adt.VArray;

public abstract class
BTreeTraversal
{

	public abstract boolean
	visitChildrenBetween(Object lower, Object upper);

	public abstract boolean
	accept(VArray keys);

}
