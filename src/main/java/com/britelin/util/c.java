package com.britelin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class c {
	private c() {
	}

	/** The exception rendered as text: its stack trace. */
	public static String a(Exception x) {
		StringWriter sw = new StringWriter();
		x.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
