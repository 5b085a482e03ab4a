package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent, an outside service: it sends nothing and keeps the
 * session state and the names of the logged events in memory.
 */
public final class FlurryAgent {
	private static boolean sessionOpen = false;
	private static final List<String> events = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessionOpen = true;
	}

	public static synchronized void onEndSession(Context context) {
		sessionOpen = false;
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId);
	}

	public static synchronized boolean isSessionOpen() {
		return sessionOpen;
	}

	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(events);
	}
}
