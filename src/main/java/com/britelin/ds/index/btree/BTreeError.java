package com.britelin.ds.index.btree;

import com.britelin.util.Exceptions;

/**
 * Unchecked error that wraps an exception together with its message.
 */
public class BTreeError extends Error
{
	Exception ex;


	BTreeError(String msg)
	{
		super(msg);
	}

	/**
	 * The message embeds the cause as rendered by Exceptions.stackTrace; the cause itself stays
	 * readable through getException.
	 */
	BTreeError(Exception cause)
	{
		super("BTree Error [" + Exceptions.stackTrace(cause) + "]");
		this.ex = cause;
	}


	public Exception
	getException()
	{
		return ex;
	}

}
