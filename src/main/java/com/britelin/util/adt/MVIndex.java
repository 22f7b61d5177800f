package com.britelin.util.adt;

/**
 * An index that maps each key to a set of values.
 */
public interface MVIndex {
}
