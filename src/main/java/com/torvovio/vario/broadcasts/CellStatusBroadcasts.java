/*
 * Defines the action, extra keys, status values and preference keys used to report the dongle's
 * state, and sends those reports as intents. Connection changes go out twice: once inside the app
 * with the link type, and once system-wide with the status alone. Battery readings reuse the same
 * action and are sent only locally, so receivers tell the reports apart by which extras are
 * present.
 */
package com.torvovio.vario.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class CellStatusBroadcasts {
	/**
	 * Values carried in EXTRA_CONNECTION_STATUS; PublicBroadcasts.Connection re-exports them for
	 * outside receivers.
	 */
	public static final String CONNECTION_STATUS_CONNECTING = "connecting";
	public static final String CONNECTION_STATUS_CONNECTED = "connected";
	public static final String CONNECTION_STATUS_DISCONNECTED = "disconnected";
	public static final String CONNECTION_STATUS_UNAUTHORISED = "unauthorised";
	
	public static final String CELL_STATUS_ACTION = "com.torvovio.vario.intent.action.STATUS";
	public static final String EXTRA_CONNECTION_STATUS = "com.torvovio.vario.intent.extra.CONNECTION_STATUS";
	public static final String EXTRA_TYPE = "com.torvovio.vario.intent.extra.TYPE";

	public static final String EXTRA_VERSION_CODE = "com.torvovio.vario.intent.extra.VERSION_CODE"; 
	public static final String EXTRA_VERSION_NAME = "com.torvovio.vario.intent.extra.VERSION_NAME";
	public static final String EXTRA_VERSION_TYPE = "com.torvovio.vario.intent.extra.VERSION_TYPE";

	public static final String EXTRA_SERIAL_ALLOWED = "com.torvovio.vario.intent.extra.SERIAL_ALLOWED";
	public static final String EXTRA_SERIAL = "com.torvovio.vario.intent.extra.SERIAL";

	public static final String EXTRA_HARDWARE_VERSION_NAME = "com.torvovio.vario.intent.extra.HARDWARE_VERSION_NAME";
	public static final String EXTRA_BOOTLOADER_VERSION_NAME = "com.torvovio.vario.intent.extra.BOOTLOADER_VERSION_NAME";
	
	public static final String EXTRA_RECORDED_AT = "com.torvovio.vario.intent.extra.RECORDED_AT";
	public static final String EXTRA_BATTERY_PERCENTAGE = "com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE";

	/**
	 * Keys for values stored in shared preferences rather than in intent extras.
	 */
	public static final String PREF_DONGLE_VERSION_CODE = "pref_dongle_version_code";
	public static final String PREF_DONGLE_VERSION_NAME = "pref_dongle_version_name";
	public static final String PREF_DONGLE_SERIAL = "pref_dongle_serial";
	public static final String PREF_DONGLE_HARDWARE_VERSION_NAME = "pref_hardware_version_name";
	public static final String PREF_DONGLE_BOOTLOADER_VERSION_NAME = "pref_bootloader_version_name";
	
	/**
	 * Values for EXTRA_TYPE, telling which link the connection status refers to.
	 */
	public static final int TYPE_BLUETOOTH = 1;
	public static final int TYPE_USB = 2;
	
	public static final int VERSION_TYPE_BOOTLOADER = 1;
	public static final int VERSION_CODE_APPLICATION = 2;
	
	/**
	 * Broadcast the connection status to the cell
	 */
	public static void broadcastConnectionState(Context context, final String status, final int type) {
		// The local intent carries both the status and the link type, and it reaches only
		// receivers registered with LocalBroadcastManager in this process.
		Intent localIntent = new Intent();
        localIntent.setAction(CellStatusBroadcasts.CELL_STATUS_ACTION);
        localIntent.putExtra(CellStatusBroadcasts.EXTRA_CONNECTION_STATUS, status);
        localIntent.putExtra(CellStatusBroadcasts.EXTRA_TYPE, type);

        // Broadcasts the Intent to receivers in this app
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);		
        
        // A second, separate intent is needed for the system-wide broadcast; it carries only the
        // status, so outside receivers never see EXTRA_TYPE.
        Intent publicIntent = new Intent();
        publicIntent.setAction(CellStatusBroadcasts.CELL_STATUS_ACTION);
        publicIntent.putExtra(CellStatusBroadcasts.EXTRA_CONNECTION_STATUS, status);
        
        context.sendBroadcast(publicIntent);
	}
	
	public static void broadcastBatteryVoltage(Context context, long recordedAt, int batteryPercentage) {
		// Now tell the application about everything we have learnt
		final Intent intent = new Intent();
		// Shares the connection-status action, so a receiver must check for
		// EXTRA_BATTERY_PERCENTAGE before treating the intent as a battery report; it is sent only
		// locally.
		intent.setAction(CellStatusBroadcasts.CELL_STATUS_ACTION);
		intent.putExtra(CellStatusBroadcasts.EXTRA_RECORDED_AT, recordedAt);
		intent.putExtra(CellStatusBroadcasts.EXTRA_BATTERY_PERCENTAGE, batteryPercentage);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);		
	}
	
}
