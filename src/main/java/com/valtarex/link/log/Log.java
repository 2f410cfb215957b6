/*
 * Static shortcuts that pass each message to the logger that TextLogger.getInstance returns, at
 * info, warning or error level.
 */
package com.valtarex.link.log;

import com.valtarex.logging.TextLogger;

public class Log {
	public static void logInfo(String source, String message) {
		TextLogger.getInstance().logInfo(source, message);
	}

	public static void warning(String source, String message) {
		TextLogger.getInstance().warning(source, message);
	}

	public static void error(String source, String message, Throwable throwable) {
		TextLogger.getInstance().error(source, message, throwable);
	}
}
