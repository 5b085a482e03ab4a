package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for BugSense's crash reporter, an outside service: it sends nothing and keeps only
 * whether a session is open.
 */
public final class BugSenseHandler {
	private static boolean sessionOpen = false;

	private BugSenseHandler() {
	}

	public static synchronized void initAndStartSession(Context context, String apiKey) {
		sessionOpen = true;
	}

	public static synchronized void closeSession(Context context) {
		sessionOpen = false;
	}
}
