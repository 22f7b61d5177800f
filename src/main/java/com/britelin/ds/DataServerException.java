package com.britelin.ds;

/**
 * A failure of the segment store.
 */
public class DataServerException extends Exception {
	/**
	 * The cause may be null, as when a segment file cannot be deleted.
	 */
	public DataServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
