package com.britelin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Exceptions {
	private Exceptions() {
	}

	/** The exception rendered as text: its stack trace. */
	public static String stackTrace(Exception x) {
		StringWriter sw = new StringWriter();
		// printStackTrace also prints the chain of causes, each under "Caused by".
		x.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
