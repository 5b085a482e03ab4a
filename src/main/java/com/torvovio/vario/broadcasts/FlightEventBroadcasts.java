/*
 * Holds the action, extra key and status values for takeoff and landing events, plus a preference
 * key for the takeoff altitude.
 */
package com.torvovio.vario.broadcasts;

public class FlightEventBroadcasts {
	public static final String FLIGHT_EVENT_ACTION = "com.vario.action.flightevent";
	public static final String EXTRA_STATUS = "status";
	public static final String TAKEOFF = "takeoff";
	public static final String LANDING = "landing";
	
	public static final String TAKEOFF_ALTITUDE = "preference_takeoff_altitude";	
}
