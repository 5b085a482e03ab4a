/*
 * Names the content URI and flight table columns shared by FlightProvider and its callers, with
 * BaseColumns adding the _ID column that identifies each flight row.
 */
package com.torvovio.vario.storage;

import android.net.Uri;
import android.provider.BaseColumns;

public class Flight implements BaseColumns {
	private static final String SCHEME = "content://";
    private static final String PATH_FLIGHT = "/flight";
    public static final String AUTHORITY = "com.torvovio.vario.flight";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_FLIGHT);

    public static final String NAME = "name";
    /**
     * Start and end hold measurement _id values that bound the flight's measurements; deleting a
     * flight removes every measurement from start to end, or from start to the last one when end
     * is NULL.
     */
    public static final String START_MEASUREMENT_ID = "start_measurement_id";
    public static final String END_MEASUREMENT_ID = "end_measurement_id";
    public static final String POD_FIRMWARE_VERSION = "pod_firmware_version";
    public static final String POD_HARDWARE_VERSION = "pod_hardware_version";
    public static final String POD_SERIAL_NUMBER = "pod_serial_number";
    public static final String PILOT_IN_CHARGE = "pilot_in_charge";
    public static final String CREW_TWO = "crew_two";
    public static final String GLIDER_TYPE = "glider_type";
    public static final String GLIDER_ID = "glider_id";
    public static final String COMPETITION_ID = "competition_id";
    public static final String COMPETITION_CLASS = "competition_class";

}
