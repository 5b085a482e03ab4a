/*
 * Wraps android.util.Log behind java.util.logging-style calls. Each instance carries one tag, the
 * name it was built with. fine, info, warning and severe map directly to debug, info, warn and
 * error. The log methods turn a Level into a Log priority and can append a throwable's stack
 * trace.
 */
package com.torvovio.diagnostics;

import android.content.Context;
import android.util.Log;

import java.util.logging.Level;

/**
 * The app's logger. It keeps the java.util.logging level names and writes through android.util.Log,
 * tagged with the name it was given.
 */
public class FbLogger {
	private String name = null;

	public FbLogger(Context context, String name) {
		this.name = name;
	}

	public static FbLogger getLogger(Context context, String name) {
		return new FbLogger(context, name);
	}

	public void fine(String message) {
		Log.d(name, message);
	}

	public void info(String message) {
		Log.i(name, message);
	}

	public void warning(String message) {
		Log.w(name, message);
	}

	public void severe(String message) {
		Log.e(name, message);
	}

	public void log(Level level, String message) {
		log(level, message, null);
	}

	/**
	 * Thresholds are checked from the highest down, so a level between two standard ones takes the
	 * lower. SEVERE and above give ERROR, WARNING gives WARN and INFO gives INFO. CONFIG, FINE and
	 * anything lower stay DEBUG.
	 */
	public void log(Level level, String message, Throwable throwable) {
		int priority = Log.DEBUG;
		if (level.intValue() >= Level.SEVERE.intValue()) {
			priority = Log.ERROR;
		} else if (level.intValue() >= Level.WARNING.intValue()) {
			priority = Log.WARN;
		} else if (level.intValue() >= Level.INFO.intValue()) {
			priority = Log.INFO;
		}
		Log.println(priority, name, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
	}
}
