/*
 * Unchecked B-tree exception that can carry a nested exception, appending it to the message and
 * printing its stack trace after its own.
 */
package com.britelin.ds.index.btree;

import java.io.PrintStream;
import java.io.PrintWriter;

public class BTreeException
	extends RuntimeException
{

	Exception ex;


	public
	BTreeException(String message)
	{
		super(message);
	}

	public
	BTreeException(String message,
		Exception ex)
	{
		super(message + " (" + ex + ')');

		this.ex = ex;
	}


	public void
	printStackTrace()
	{
		printStackTrace(System.err);
	}

	public void
	printStackTrace(PrintStream ps)
	{
		// The nested trace follows this exception's own trace under a separator line, and only
		// when a nested exception was supplied.
		super.printStackTrace(ps);

		if (ex != null) {
			ps.println("\nNested exception stacktrace:\n");

			ex.printStackTrace(ps);
		}
	}

	public void
	printStackTrace(PrintWriter pw)
	{
		super.printStackTrace(pw);

		if (ex != null) {
			pw.println("\nNested exception stacktrace:\n");

			ex.printStackTrace(pw);
		}
	}


	public Exception
	getException()
	{
		return ex;
	}
}
