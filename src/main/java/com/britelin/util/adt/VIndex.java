package com.britelin.util.adt;

/**
 * An index that maps each key to one value.
 */
public interface VIndex {
}
