/*
 * Gathers the action names, extra keys and status values that receivers outside the app can rely
 * on, grouped by connection and measurement.
 */
package com.torvovio.vario.broadcasts;

public class PublicBroadcasts {

	/**
	 * The status values and the action alias CellStatusBroadcasts, and the extra key repeats its
	 * literal, so they match what its system-wide connection broadcast sends.
	 */
	public class Connection {
		public static final String STATUS_CONNECTING = CellStatusBroadcasts.CONNECTION_STATUS_CONNECTING;
		public static final String STATUS_CONNECTED = CellStatusBroadcasts.CONNECTION_STATUS_CONNECTED;
		public static final String STATUS_DISCONNECTED = CellStatusBroadcasts.CONNECTION_STATUS_DISCONNECTED;
		public static final String STATUS_UNAUTHORISED = CellStatusBroadcasts.CONNECTION_STATUS_UNAUTHORISED;
		
		public static final String VARIO_STATUS_ACTION = CellStatusBroadcasts.CELL_STATUS_ACTION;
		public static final String EXTRA_CONNECTION_STATUS = "com.torvovio.vario.intent.extra.CONNECTION_STATUS";
	}
	
	/**
	 * Uses the same action string as MeasurementBroadcasts.Measurement.
	 */
	public class Measurement {
		public static final String VARIO_MEASUREMENT_ACTION = "com.torvovio.vario.intent.action.MEASUREMENT";
		public static final String EXTRA_ALTITUDE_UNITS = "com.torvovio.vario.intent.extra.ALTITUDE_UNITS";
		public static final String EXTRA_LIFT_UNITS = "com.torvovio.vario.intent.extra.LIFT_UNITS";
		public static final String EXTRA_ADJUSTED_ALTITUDE = "com.torvovio.vario.intent.extra.ALTITUDE";
		public static final String EXTRA_LIFT = "com.torvovio.vario.intent.extra.LIFT";		
	}
	
}
