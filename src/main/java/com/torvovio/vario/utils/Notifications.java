package com.torvovio.vario.utils;

/**
 * Notification ids; reusing one replaces the notification already shown under it, so each must
 * stay unique.
 */
public class Notifications {

	/**
	 * Displayed when the application is running
	 */
	public static final int 	NOTIFICATION_APP_RUNNING 				= 1;
	
	/**
	 * Displayed when there is an update to the application available
	 */
	public static final int 	NOTIFICATION_APP_UPDATE_AVAILABLE 		= 2;
	
    /**
     * Displayed when there is an update to the dongle available
     */
    public static final int     NOTIFICATION_DONGLE_UPDATE_AVAILABLE    = 3;
}
