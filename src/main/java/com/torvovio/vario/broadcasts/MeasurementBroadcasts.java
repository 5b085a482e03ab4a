/*
 * Names the action and extra keys for measurement broadcasts, plus a separate action for clearing
 * recorded data.
 */
package com.torvovio.vario.broadcasts;

public class MeasurementBroadcasts {
	
	/**
	 * Holds only constants, so it being a non-static nested class does not affect how it is used.
	 * Its action and lift key are the same strings that PublicBroadcasts.Measurement exposes, and
	 * EXTRA_RECORDED_AT matches the key CellStatusBroadcasts uses.
	 */
	public class Measurement {
		public static final String MEASUREMENT_ACTION = "com.torvovio.vario.intent.action.MEASUREMENT";
		public static final String EXTRA_RECORDED_AT = "com.torvovio.vario.intent.extra.RECORDED_AT";
		public static final String EXTRA_LIFT = "com.torvovio.vario.intent.extra.LIFT";
		public static final String EXTRA_RAW_ALTITUDE = "com.torvovio.vario.intent.extra.RAW_ALTITUDE";
		public static final String EXTRA_ADJUSTED_ALTITUDE = "com.torvovio.vario.intent.extra.ADJUSTED_ALTITUDE";
		public static final String EXTRA_RAW_PRESSURE = "com.torvovio.vario.intent.extra.RAW_PRESSURE";
		public static final String EXTRA_ADJUSTED_PRESSURE = "com.torvovio.vario.intent.extra.ADJUSTED_PRESSURE";
		public static final String EXTRA_RAW_UNITS = "com.torvovio.vario.intent.extra.UNITS";
		public static final String EXTRA_AVERAGE_LIFT = "com.torvovio.vario.intent.extra.AVERAGE_LIFT";
	}
	
	public static final String CLEAR_DATA_ACTION = "com.torvovio.vario.intent.action.CLEAR_DATA";
	
}
