package com.torvovio.vario.utils;

public class Dialogs {

	/**
	 * Confirm the user wants to exit the application
	 */
	public static final int DIALOG_CONFIRM_EXIT = 1;
	
	/**
	 * Displays information about the version of the app and the
	 * firmware that is used.
	 */
	public static final int DIALOG_ABOUT = 2;
	
	/**
	 * Dialog ids must stay unique; 3 is unused and the license dialogs start a separate range at
	 * 100.
	 */
	public static final int DIALOG_CORRECT_ALTITUDE = 4;

	public static final int DIALOG_CHECKING_FOR_APP_UPDATE = 5;
	
	public static final int DIALOG_APP_IS_UP_TO_DATE = 6;
	public static final int DIALOG_CHECKING_FOR_FIRMWARE_UPDATE = 7;

	public static final int DIALOG_FIRMWARE_IS_UP_TO_DATE = 8;
	public static final int DIALOG_UPDATE_CHECK_CONNECTION_ERROR = 9;
	
	public static final int DIALOG_CONFIRM_TAKEOFF = 10;
	public static final int DIALOG_CONFIRM_LANDING = 11;


	public static final int DIALOG_UPDATING = 12;
	public static final int DIALOG_UPDATING_ERROR = 13;
	public static final int DIALOG_UPDATING_SUCCESS = 14;
	public static final int DIALOG_UPDATING_BATTERY_TOO_LOW = 15;
	public static final int DIALOG_UPDATING_DONGLE_NOT_CONNECTED = 16;

    // The license key was entered incorrectly
    public static final int DIALOG_LICENSE_KEY_ENTERED_INCORRECTLY = 100;
    public static final int DIALOG_LICENSE_KEY_INVALID = 101;
}
