package com.torvovio.vario.analytics;

/**
 * Analytics backend contract. Preference methods read the current stored value themselves and take
 * no arguments, so a caller only has to say when to report.
 */
public interface IAnalytics {

	/*
	 * General
	 * start analytics
	 * stop analytics
	 */
	void startAnalytics();
	/**
	 * Call with the same instance as startAnalytics, so the session it opened is the one that gets
	 * closed.
	 */
	void stopAnalytics();
	
	/*
	 * Flight
	 * start flight
	 * stop flight
	 */
	void startFlight();
	void stopFlight();
	
	/*
	 * Preferences to send
	 * screen orientation lock
	 * screen theme
	 * lift averager period
	 * lift units
	 * altitude units
	 * acoustic channel
	 * acoustic threshold up
	 * acoustic threshold down
	 * acoustic theme
	 * dongle acoustic volume
	 * confirm takeoff landing
	 * clear flight history
	 * update over wifi only
	 * check for update automatically
	 */
	void screenOrientationLock();
	void screenTheme();
	void liftAveragerPeriod();
	void liftUnits();
	void altitudeUnits();
	void acousticChannel();
	void acousticTheshold();
	void acousticTheme();
	void dongleAcousticVolume();
	void confirmTakeoffLanding();
	void clearFlightHistory();
	void updateOverWifi();
	void checkUpdateAutomatically();
	void screenSize();
	void dongleSoftwareVersion();
	void filterLevel();
	void gpsSetting();

}
