/*
 * Names the content URI and the columns that MeasurementProvider returns as one joined row,
 * although insert stores them across the measurement, pressure, temperature and location tables.
 */
package com.torvovio.vario.storage;

import android.net.Uri;
import android.provider.BaseColumns;

public class Measurement implements BaseColumns {
	private static final String SCHEME = "content://";
    private static final String PATH_MEASUREMENT = "/measurement";
    public static final String AUTHORITY = "com.torvovio.vario.storage";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_MEASUREMENT);
    
    /**
     * Kept on the measurement row itself, in milliseconds; insert uses the current time when it is
     * absent.
     */
    public static final String RECORDED_AT = "recorded_at";
    /**
     * Raw pressure through lift are stored in the pressure table, which is written only when a raw
     * pressure is given.
     */
    public static final String PRESSURE_RAW = "pressure_raw";
    public static final String ADJUSTED_PRESSURE = "pressure_adjusted";
    public static final String REFERENCE_PRESSURE = "reference_pressure";
    public static final String ALTITUDE = "altitude";
    public static final String LIFT = "lift";
    /**
     * Stored alone in the temperature table.
     */
    public static final String TEMPERATURE = "temperature";
    /**
     * Latitude through speed are stored in the location table, which is written only when a
     * latitude is given.
     */
    public static final String LAT = "latitude";
    public static final String LON = "longitude";
    public static final String GPS_ALTITUDE = "gps_altitude";
    public static final String GPS_ACCURACY = "gps_accuracy";
    public static final String SATELLITE_COUNT = "satellite_count";
    public static final String SATELLITE_IDS = "satellite_ids";
    public static final String SPEED = "speed";
}
