/*
 * Sends flight events and a snapshot of the user's settings to Flurry. startAnalytics opens a
 * Flurry session with the stored context and then calls the preference reporters one after
 * another. Each reporter reads one value from the default SharedPreferences, or from the display
 * for screenSize, turns it into a readable label or string, and logs it as a parameter map under
 * the shared "General Preferences" event. startFlight and stopFlight log bare named events, and
 * stopAnalytics ends the session on the same context. dongleSoftwareVersion is the one reporter
 * startAnalytics does not call, so it is sent only when a caller invokes it directly.
 */
package com.torvovio.vario.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.acousticvario.AcousticVarioManager;
import com.torvovio.vario.fragments.preferences.GpsPreferenceFragment;
import com.torvovio.vario.fragments.preferences.VarioPreferenceFragment;
import com.torvovio.vario.services.AcousticVarioService;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalytics implements IAnalytics {

	private FbLogger logger = null;
	private Context context = null;
	/**
	 * Only screenSize uses the activity, to reach the window manager's display; every other
	 * reporter reads through context, so a null activity fails only there.
	 */
	private Activity activity = null;

	public FlurryAnalytics(Context context, Activity activity){
		this.context = context;
		this.activity = activity;
		// The logger is tagged with this class's simple name and traces each send at fine level.
		this.logger = FbLogger.getLogger(context, FlurryAnalytics.class.getSimpleName());
	}
	
	/*
	 * Flurry events
	 */
	private static final String START_FLIGHT = "Start_Flight";
	/**
	 * Event names logged with no parameters, unlike the preference reports, which all share
	 * GENERAL_PREFERENCES.
	 */
	private static final String STOP_FLIGHT = "Stop_Flight";
	
	/*
	 * Flurry parameter keys
	 */
	private static final String GENERAL_PREFERENCES = "General Preferences";
	/**
	 * Each key below names the parameter in the map a reporter logs, so a setting can be told
	 * apart even though every report uses the same event name.
	 */
	private static final String SCREEN_ORIENTATION_LOCK = "Screen Orientation Lock";
	private static final String SCREEN_THEME = "Screen Theme";
	private static final String LIFT_AVERAGER_PERIOD = "Lift Averager Period";
	private static final String LIFT_UNITS = "Lift Units";
	private static final String ALTITUDE_UNITS = "Altitude Units";
	private static final String ACOUSTIC_CHANNEL = "Acoustic Channel";
	private static final String ACOUSTIC_THEME = "Acoustic Theme";
	private static final String ACOUSTIC_THRESHOLD_UP = "Acoustic Threshold Up";
	private static final String ACOUSTIC_THRESHOLD_DOWN = "Acoustic Threshold Down";
	private static final String DONGLE_VOLUME = "Dongle Volume";
	private static final String CONFIRM_TAKEOFF_LANDING = "Confirm Takeoff Landing";
	private static final String CLEAR_FLIGHT_HISTORY = "Clear Flight History";
	private static final String UPDATE_OVER_WIFI_ONLY = "Update Over Wifi Only";
	private static final String CHECK_FOR_UPDATE_AUTOMATICALLY = "Check For Update Automatically";
	private static final String SCREEN_SIZE = "Screen Size";
	private static final String DONGLE_SOFTWARE_VERSION = "Dongle Software Version";
	private static final String FILTER_LEVEL = "Filter Level";
	private static final String GPS_SETTING = "GPS Setting";
	
	@Override
	public void startAnalytics() {
		logger.fine("Starting analytics");
		// The session is opened before the reporters so their logEvent calls fall inside it.
		// screenSize runs first and dereferences the activity, so a null activity throws before
		// any preference is sent.
		FlurryAgent.onStartSession(this.context, "YOUR_FLURRY_API_KEY");
		screenSize();
		screenOrientationLock();
		screenTheme();
		liftAveragerPeriod();
		liftUnits();
		altitudeUnits();
		acousticChannel();
		acousticTheme();
		dongleAcousticVolume();
		acousticTheshold();
		confirmTakeoffLanding();
		clearFlightHistory();
		updateOverWifi();
		checkUpdateAutomatically();
		filterLevel();
		gpsSetting();
	}

	@Override
	public void stopAnalytics() {
		logger.fine("Stopping analytics");
		// Ends the session on the same context that onStartSession received.
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void startFlight() {
		// No parameter map is attached; the event name alone marks the start of a flight.
		FlurryAgent.logEvent(START_FLIGHT);
	}

	@Override
	public void stopFlight() {
		FlurryAgent.logEvent(STOP_FLIGHT);
	}

	@Override
	public void screenOrientationLock() {	
		logger.fine("Sending orientation lock preference");
		
		// The lock is stored as a string. The default "10" matches neither "1" nor "0", so an
		// unset preference is reported as Auto, and so is any other unrecognised value.
		String orientation_lock = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_orientation", "10");	
		
		Map<String, String> params = new HashMap<String, String>();
		
		if(orientation_lock.equals("1"))
		{
			params.put(SCREEN_ORIENTATION_LOCK, "Portrait");	
		}
		else if (orientation_lock.equals("0"))
		{
			params.put(SCREEN_ORIENTATION_LOCK, "Landscape");	
		}
		else
		{
			params.put(SCREEN_ORIENTATION_LOCK, "Auto");	
		}
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void screenTheme() {
		logger.fine("Sending screen theme preference");
		
		String screen_theme = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_screen_theme", "1");	
		
		Map<String, String> params = new HashMap<String, String>();
		
		// Values outside "1" to "4" add no entry, so the event is still logged, but with an empty
		// parameter map.
		if(screen_theme.equals("1")){
			params.put(SCREEN_THEME, "Blue and yellow");
		}
		else if(screen_theme.equals("2")){
			params.put(SCREEN_THEME, "Black and white");
		}
		else if(screen_theme.equals("3")){
			params.put(SCREEN_THEME, "The blues");
		}
		else if(screen_theme.equals("4")){
			params.put(SCREEN_THEME, "Day glow");
		}
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);

	}

	@Override
	public void liftAveragerPeriod() {			
		logger.fine("Sending lift averager period preference");
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);       
		
		// The averager period is stored as an int rather than a string, so String.valueOf converts
		// it before logging; for example 5 is sent as "5".
		int liftAveragerPeriod = sharedPref.getInt("preference_lift_averager", VarioPreferenceFragment.DEFAULT_LIFT_AVERAGER);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(LIFT_AVERAGER_PERIOD, String.valueOf(liftAveragerPeriod));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
		
	}

	@Override
	public void liftUnits() {
		logger.fine("Sending lift units preference");
		
		// The raw stored string, such as the default "metric", is sent unchanged with no mapping
		// to a label.
		String lift_units = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_lift_units", "metric");	
		Map<String, String> params = new HashMap<String, String>();
		params.put(LIFT_UNITS, lift_units);
		
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void altitudeUnits() {
		logger.fine("Sending altitude units preference");
		
		String altitude_units = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_altitude_units", "metric");	
		Map<String, String> params = new HashMap<String, String>();
		params.put(ALTITUDE_UNITS, altitude_units);
		
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);		
	}

	@Override
	public void acousticChannel() {
		logger.fine("Sending acoustic channel preference");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);       
		
		// Phone defaults to true and dongle to false, so unset preferences report "phone".
		boolean phoneAcoustics = sharedPref.getBoolean("preference_phone_acoustic_enable", true);
		boolean dongleAcoustics = sharedPref.getBoolean("preference_dongle_acoustic_enable", false);
		
		Map<String, String> params = new HashMap<String, String>();
		
		// The checks run from both on, to phone only, to anything else; a case with both flags
		// false also reaches the last branch and reports "dongle".
		if(phoneAcoustics && dongleAcoustics)
		{
			params.put(ACOUSTIC_CHANNEL, "both");
		}		
		else if(phoneAcoustics)
		{
			params.put(ACOUSTIC_CHANNEL, "phone");
		}
		else
		{
			params.put(ACOUSTIC_CHANNEL, "dongle");
		}
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void acousticTheme() {
		logger.fine("Sending acoustic theme preference");     
		
		String acousticThemePref = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_acoustic_theme_app", "1");	
		Map<String, String> params = new HashMap<String, String>();
		
		// parseInt throws NumberFormatException if the stored text is not an integer. A number
		// that matches none of the AppTheme constants leaves the map empty, and the event is still
		// logged.
		int themeId = Integer.parseInt(acousticThemePref);
		switch (themeId)
		{
		case AcousticVarioManager.AppTheme.Tone:
			params.put(ACOUSTIC_THEME, "Tone");
			break;
		case AcousticVarioManager.AppTheme.Bells:
			params.put(ACOUSTIC_THEME, "Bells");
			break;
		case AcousticVarioManager.AppTheme.BurpFart:
			params.put(ACOUSTIC_THEME, "BurpFart");
			break;
		case AcousticVarioManager.AppTheme.Farmyard:
			params.put(ACOUSTIC_THEME, "Farmyard");
			break;
		case AcousticVarioManager.AppTheme.HappySad:
			params.put(ACOUSTIC_THEME, "HappySad");
			break;
		case AcousticVarioManager.AppTheme.Horns:
			params.put(ACOUSTIC_THEME, "Horns");
			break;		
		}		
		
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void dongleAcousticVolume() {
		logger.fine("Sending dongle acoustic volume preference");   
		String acousticVolumePref = PreferenceManager.getDefaultSharedPreferences(this.context).getString("preference_dongle_acoustic_volume", "2");	
		// Integer.valueOf throws on non-numeric text. The default "2" is reported as "medium", and
		// any value other than 1, 2 or 3 logs an empty map.
		Integer val = Integer.valueOf(acousticVolumePref);
		Map<String, String> params = new HashMap<String, String>();
		if(val.intValue() == 1){
			params.put(DONGLE_VOLUME, "low");
		}
		else if(val.intValue() == 2){
			params.put(DONGLE_VOLUME, "medium");
		}
		else if(val.intValue() == 3){
			params.put(DONGLE_VOLUME, "high");
		}
		
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void acousticTheshold() {
		logger.fine("Sending acoustic threshold preference");     
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);       
		
		float up_threshold = sharedPref.getFloat("acoustic_threshold_up", AcousticVarioService.DEFAULT_ACOUSTIC_UP_THRESHOLD);
		float down_threshold = sharedPref.getFloat("acoustic_threshold_down", AcousticVarioService.DEFAULT_ACOUSTIC_DOWN_THESHOLD);
		
		Map<String, String> params = new HashMap<String, String>();
		
		// Sorts the up threshold into one-unit bands whose upper edge is inclusive: 1.0 gives "0
		// -> 0.99", 1.5 gives "1 -> 1.99", and 2.0 gives "1 -> 1.99". Values below 0 or above 8
		// add no up entry.
		if(up_threshold >= 0.0f && up_threshold <= 1.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "0 -> 0.99");
		}
		else if(up_threshold > 1.0f && up_threshold <= 2.0f) {
			params.put(ACOUSTIC_THRESHOLD_UP, "1 -> 1.99");
		}
		else if(up_threshold > 2.0f && up_threshold <= 3.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "2 -> 2.99");
		}
		else if(up_threshold > 3.0f && up_threshold <= 4.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "3 -> 3.99");
		}
		else if(up_threshold > 4.0f && up_threshold <= 5.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "4 -> 4.99");
		}
		else if(up_threshold > 5.0f && up_threshold <= 6.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "5 -> 5.99");
		}
		else if(up_threshold > 6.0f && up_threshold <= 7.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "6 -> 6.99");
		}
		else if(up_threshold > 7.0f && up_threshold <= 8.0f){
			params.put(ACOUSTIC_THRESHOLD_UP, "7 -> 7.99");
		}
		
		/*
		 * Down
		 */
		if(down_threshold <= 0.0f && down_threshold >= -1.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "0 -> -0.99");
		}
		else if(down_threshold < -1.0f && down_threshold >= -2.0f) {
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-1 -> -1.99");
		}
		else if(down_threshold < -2.0f && down_threshold >= -3.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-2 -> -2.99");
		}
		else if(down_threshold < -3.0f && down_threshold >= -4.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-3 -> -3.99");
		}
		else if(down_threshold < -4.0f && down_threshold >= -5.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-4 -> -4.99");
		}
		else if(down_threshold < -5.0f && down_threshold >= -6.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-5 -> -5.99");
		}
		else if(down_threshold < -6.0f && down_threshold >= -7.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-6 -> -6.99");
		}
		else if(down_threshold < -7.0f && down_threshold >= -8.0f){
			params.put(ACOUSTIC_THRESHOLD_DOWN, "-7 -> -7.99");
		}		
		
		// Both bands go into one map, so this single event carries zero, one or two parameters,
		// depending on which thresholds fell inside a band.
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void confirmTakeoffLanding() {
		logger.fine("Sending takeoff/landing confirmation preference");     
		boolean takeoff_confirm = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("preference_takeoff_confirm_takeoff_and_landing", true);	
		Map<String, String> params = new HashMap<String, String>();
		// String.valueOf turns the boolean into "true" or "false"; the same pattern is used for
		// the history, wifi, update-check and GPS reporters.
		params.put(CONFIRM_TAKEOFF_LANDING, String.valueOf(takeoff_confirm));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void clearFlightHistory() {
		logger.fine("Sending clear flight history preference");     
		boolean clear_flight_history = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("preference_takeoff_clear_flight_history", true);	
		Map<String, String> params = new HashMap<String, String>();
		params.put(CLEAR_FLIGHT_HISTORY, String.valueOf(clear_flight_history));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void updateOverWifi() {
		logger.fine("Sending update over Wifi preference");     
		
		// When the preference is unset it counts as true, so the report says wifi-only.
		boolean update_over_wifi = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("preference_check_only_over_wifi", true);	
		Map<String, String> params = new HashMap<String, String>();
		params.put(UPDATE_OVER_WIFI_ONLY, String.valueOf(update_over_wifi));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void checkUpdateAutomatically() {
		logger.fine("Sending check for update automatically preference");     
		boolean check_for_update_automatically = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("preference_check_automatically", true);	
		Map<String, String> params = new HashMap<String, String>();
		params.put(CHECK_FOR_UPDATE_AUTOMATICALLY, String.valueOf(check_for_update_automatically));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}

	@Override
	public void screenSize() {	
		logger.fine("Sending screen size");     
		
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills metrics from the activity's default display. Only densityDpi is taken from it;
		// width and height come from the Configuration, in dp.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		
		Configuration config = this.context.getResources().getConfiguration();
		
		StringBuilder sb = new StringBuilder();
		
		// The parts are joined with ", " into one string parameter; for example a 360 by 640 dp
		// screen at 480 dpi ends with "360, 640, 480" after the manufacturer and model.
		sb.append(Build.MANUFACTURER + ", " + Build.MODEL + ", " + config.screenWidthDp + ", " + config.screenHeightDp + ", " + densityDpi);
		logger.fine("Screen size: " + sb.toString());
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(SCREEN_SIZE, sb.toString());
		
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}
	
	@Override
	public void dongleSoftwareVersion() {
		logger.fine("Sending dongle software version");     
		// "Unknown" is sent when no dongle version name has been stored.
		String dongle_software_version = PreferenceManager.getDefaultSharedPreferences(this.context).getString("pref_dongle_version_name", "Unknown");	
		Map<String, String> params = new HashMap<String, String>();
		params.put(DONGLE_SOFTWARE_VERSION, dongle_software_version);
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);		
	}

	@Override
	public void filterLevel() {
		logger.fine("Sending filter level preference");     
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);       
		
		// Like the lift averager, the filter level is stored as an int with its default taken from
		// VarioPreferenceFragment, then sent as its decimal string.
		int filter = sharedPref.getInt("preference_filter_averager", VarioPreferenceFragment.DEFAULT_FILTER_AVERAGER);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(FILTER_LEVEL, String.valueOf(filter));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
		
	}

	@Override
	public void gpsSetting() {
		logger.fine("Sending GPS setting preference");   	
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);       
		
		// When the preference is unset, the value reported is the GpsPreferenceFragment default
		// rather than a fixed literal.
		boolean gpsEnabled = sharedPref.getBoolean("preference_gps_enable", GpsPreferenceFragment.DEFAULT_GPS_ENABLED);		
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(GPS_SETTING, String.valueOf(gpsEnabled));
		FlurryAgent.logEvent(GENERAL_PREFERENCES, params);
	}
}
