/*
 * Reports crashes through BugSenseHandler. startAnalytics opens a session with the stored context,
 * and stopAnalytics closes it on that same context. Every flight and preference hook of IAnalytics
 * has an empty body here, so this class can stand wherever an IAnalytics is expected without
 * sending any flight or setting data.
 */
package com.torvovio.vario.analytics;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;

public class BugsenseAnalytics implements IAnalytics {

	/**
	 * Kept from construction so that opening and closing the session use the same Context object.
	 */
	private Context context = null;
	
	public BugsenseAnalytics(Context context){
		this.context = context;		
	}
	
	@Override
	public void startAnalytics() {
		// The key string is passed exactly as written, and the session stays open until
		// stopAnalytics closes it.
		BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
	}

	@Override
	public void stopAnalytics() {
		BugSenseHandler.closeSession(context);		
	}

	@Override
	public void startFlight() {
	
	}

	@Override
	public void stopFlight() {
	
	}

	@Override
	public void screenOrientationLock() {	
	
	}

	@Override
	public void screenTheme() {
	
	}

	@Override
	public void liftAveragerPeriod() {
	
	}

	@Override
	public void liftUnits() {
	
	}

	@Override
	public void altitudeUnits() {
		
	}

	@Override
	public void acousticChannel() {
		
	}

	@Override
	public void acousticTheme() {
		
	}

	@Override
	public void dongleAcousticVolume() {
		
	}

	@Override
	public void acousticTheshold() {

	}

	@Override
	public void confirmTakeoffLanding() {
		
	}

	@Override
	public void clearFlightHistory() {
		
	}

	@Override
	public void updateOverWifi() {
		
	}

	@Override
	public void checkUpdateAutomatically() {
		
	}

	@Override
	public void screenSize() {
		
	}

	@Override
	public void dongleSoftwareVersion() {
		
	}

	@Override
	public void filterLevel() {
		
	}

	@Override
	public void gpsSetting() {
		
	}
}
