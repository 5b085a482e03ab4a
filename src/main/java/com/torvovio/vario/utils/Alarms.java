/*
 * Holds distinct integer identifiers naming the application's two alarm kinds.
 */
package com.torvovio.vario.utils;

public class Alarms {

	public static final int ALARM_DATABASE_PURGE 		= 1;
	
	public static final int ALARM_AUTO_UPDATE_CHECKER 	= 2;
}
