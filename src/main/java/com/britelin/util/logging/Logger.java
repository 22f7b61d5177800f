/*
 * Wraps the java.util.logging logger of the same name. Callers can ask logInfo() before building
 * text, and then log at INFO with topic and text joined by ": ".
 */
package com.britelin.util.logging;

import java.util.logging.Level;

/**
 * Hands log records on to java.util.logging.
 */
public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	/** Whether info logging is on. */
	public boolean logInfo() {
		return logger.isLoggable(Level.INFO);
	}

	public void logInfo(String topic, String text, Throwable x) {
		logger.log(Level.INFO, topic + ": " + text, x);
	}
}
