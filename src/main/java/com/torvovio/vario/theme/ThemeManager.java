package com.torvovio.vario.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.services.IDongleService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds the active theme and swaps between its connected and disconnected variants as the
 * connection status broadcasts arrive.
 */
public class ThemeManager {

	/**
	 * A list of themes that can be used.   These are created when the
	 * class is loaded.  The current theme value that the user has selected is saved in
	 * the preferences or updated later when the user changes the screen 
	 * preferences.
	 */
    private static final Map<Integer,Theme> themes;

    static {
    	Map<Integer,Theme> allThemes = new HashMap<Integer,Theme>();
    	// Keys must match the values stored as strings under "preference_screen_theme"; an unknown
    	// key makes themes.get return null in updateTheme.
    	allThemes.put(1, new Theme(BlueYellowConnectedTheme.class, BlueYellowDisconnectedTheme.class));
    	allThemes.put(2, new Theme(BlackWhiteConnectedTheme.class, BlackWhiteDisconnectedTheme.class));
   		allThemes.put(3, new Theme(TheBluesConnectedTheme.class, TheBluesDisconnectedTheme.class));
    	allThemes.put(4, new Theme(DayGlowConnectedTheme.class, DayGlowDisconnectedTheme.class));
    	// Wrapped read-only so the shared static table cannot be changed after class loading.
    	themes = Collections.unmodifiableMap(allThemes);
    }	
    
    /**
     * The values for whether the application is connected or
     * disconnected from the remote vario
     */
    public static enum Type{  
    	Connected, Disconnected
    };
    
    /**
     * Pairs the two classes of one theme; each class needs a public constructor taking a Context
     * for the reflective creation in updateTheme.
     */
    private static class Theme {

        public Class<?> connectedTheme;
        public Class<?> disconnectedTheme;

        public Theme(Class<?> connectedTheme, Class<?> disconnectedTheme) {
            this.connectedTheme = connectedTheme;
            this.disconnectedTheme = disconnectedTheme;
        }
    }
    
    private FbLogger logger = null;
    
    private CellStatusReceiver cellStatusReceiver = null;
    
    /**
     * The {@link android.content.Context} is used for reading the user preferences,
     * creating the themes and registering for connection status broadcasts
     */
    private final Context context;
    
    /**
     * The current theme that has been shown
     */
	private ITheme theme = null;
	
	/**
	 * The current display state of the application
	 */
	private Type type = Type.Disconnected;
	
	public ThemeManager(Context context){
		
		this.context= context;
		
		// Create a logger for this class
		logger = new FbLogger(context, ThemeManager.class.getSimpleName());
		
        final IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
        
        cellStatusReceiver = new CellStatusReceiver();
        	            
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // with this action reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(
        			cellStatusReceiver, 
        			filter);

        // See if the user has selected for the application to work with a
        // dongle	        
        final boolean hasDongle = PreferenceManager.
									getDefaultSharedPreferences(context).
									getBoolean("has_dongle_connected", false);

        // if no dongle is to be used then always set the application
        // to connected.
        if (hasDongle == false){	        		
        	// setConnected checks the preference again and forces the connected theme either way.
        	setConnected(true);

        // If the user has selected to use a dongle then 
        // check whether the service is connected or connecting
        } else {
        	final VarioApplication application = (VarioApplication)context.getApplicationContext();
        	IDongleService dongleService = application.getService();
        	// "connecting" also counts as connected, so the connected theme shows while a link is
        	// still being set up; a missing service counts as disconnected.
        	boolean connected = (dongleService != null && 
        					(dongleService.getConnectionState().equals("connected") ||
        					 dongleService.getConnectionState().equals("connecting")) );
        			        	
        	setConnected(connected);
        }
	}
	
	/**
	 * Stops following the connection status broadcasts, so the manager and its context are no
	 * longer held by the broadcast manager once their screen or view is gone.
	 */
	public void release(){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cellStatusReceiver);
	}
	
	/**
	 * Without a dongle the argument is ignored and the connected theme is always chosen.
	 */
	public void setConnected(boolean connected){

        // See if the user has selected for the application to work with a
        // dongle	        
		boolean hasDongle = PreferenceManager.
								getDefaultSharedPreferences(context).
								getBoolean("has_dongle_connected", false);

		// If the user has not set to use a dongle then always show the connected
		// theme
		if (hasDongle == false){
			updateTheme(true);
			
		// If the user set to use a dongle then use the theme based on 
		// whether the dongle is connected to the phone
		} else {
			updateTheme(connected);
		}			
	}
		
	private void updateTheme(boolean connected){
        // Determine the currently selected theme
        int selectedThemeId = Integer.parseInt(PreferenceManager.
                   					getDefaultSharedPreferences(context).
									   getString("preference_screen_theme", "1"));  // Blue on Yellow, default
	
		// Null for an id not in the table; the dereference below then throws inside the try and is
		// only logged.
		final Theme selectedTheme = themes.get(selectedThemeId);
	    
		Class<?>[] types = new Class[] { Context.class };
			
	    // On any failure the previous theme and type are kept; on the very first call this leaves
	    // theme null, and every getter below will throw.
	    try {
	    	if (connected == true){
	    		 this.theme = (ITheme)selectedTheme.connectedTheme.getConstructor(types).newInstance(this.context);
		    	 // The type changes only after the new theme was built, so theme and type stay in
		    	 // step.
		    	 this.type = Type.Connected;
	    	} else {
	    		this.theme = (ITheme)selectedTheme.disconnectedTheme.getConstructor(types).newInstance(this.context);
	    		this.type = Type.Disconnected;
	    	}
	    	
	    } catch (Exception e) {
	    	logger.log(Level.SEVERE, "Failed to create screen theme", e);
	    }       			
	}
	
	/**
	 * The Broadcast receiver that gets called whenever a
	 * cell status / service status update is sent.
	 * The receiver decides whether the current theme needs
	 * to be changed or not
	 *
	 */	
	private class CellStatusReceiver extends BroadcastReceiver{
		public CellStatusReceiver(){
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String key = "com.torvovio.vario.intent.extra.CONNECTION_STATUS";	        
	        
	        // Broadcasts without the status extra are ignored and leave the theme as it is.
	        if (intent.hasExtra(key)){
	        	final String status = intent.getStringExtra(key);
	        	
	        	// Only "connected" selects the connected theme here; any other status, including
	        	// "connecting", shows the disconnected one, unlike the startup check.
	        	if (status.equals("connected")){
	        		setConnected(true);
	        	} else {
	        		setConnected(false);
	        	}
	        }	        
		}		
	}
	/* ***********************************************
	 * Background - Gradient, grid and surround
	 * ***********************************************/

	public GradientDrawable getBackgroundGradient(){
		// Each getter forwards to the current theme, so its value changes after the next
		// connection status change.
		return this.theme.getBackgroundGradient();
	}
	public Drawable getBackgroundGrid(){
		return this.theme.getBackgroundGrid();
	}
	public Drawable getBackgroundScreenSurround(){
		return this.theme.getBackgroundScreenSurround();
	}
	
	/* ***********************************************
	 * Foreground - Value, title and title underline
	 * ***********************************************/
	
	public ThemeColor getValueColor(){
		return this.theme.getValueColor();
	}
	public ThemeColor getTitleColor(){
		return this.theme.getTitleColor();
	}
	public ThemeColor getTitleUnderlineColor(){
		return this.theme.getTitleUnderlineColor();
	}
	
	/* ***********************************************
	 * Battery icons
	 * ***********************************************/

	/**
	 * Gets the resource id of the icon to use for the phone
	 * battery.  Should match the colour style of the background
	 * and title on the battery meters
	 */
	public int getPhoneIconResourceId(){
		return this.theme.getPhoneIconResourceId();
	}

	public int getDongleIconResourceId(){
		return this.theme.getDongleIconResourceId();
	}
	
	public ThemeColor getBatteryLowColor(){
		return this.theme.getBatteryLowColor();
	}
	public ThemeColor getBatteryHighColor(){
		return this.theme.getBatteryHighColor();
	}

	/* ***********************************************
	 * Lift meter colours
	 * ***********************************************/
	
	/**
	 * Default color of the lift meter background fill ends
	 */
	public ThemeColor getMiddleColor(){
		// Returns the lift middle colour; the name differs from the ITheme method.
		return this.theme.getLiftMiddleColor();
	}
	/**
	 * Active lift meter fill when climbing a lot
	 */
	public ThemeColor getLiftPositiveHighColor(){
		return this.theme.getLiftPositiveHighColor();
	}
	/**
	 * Active lift meter fill when climbing a bit
	 */
	public ThemeColor getLiftPositiveLowColor(){
		return this.theme.getLiftPositiveLowColor();
	}
	/**
	 * Active sink meter fill when descending quickly
	 */
	public ThemeColor getLiftNegativeHighColor(){
		return this.theme.getLiftNegativeHighColor();
	}
	/**
	 * Active sink meter fill when descending slowly
	 */
	public ThemeColor getLiftNegativeLowColor(){
		return this.theme.getLiftNegativeLowColor();
	}
	/**
	 * Color for the tick lines in the lift indicator
	 */
	public ThemeColor getTickColor() {
		return this.theme.getLiftTickColor();
	}



    /* ***********************************************
	 * Altitude History colours
	 * ***********************************************/

	/**
	 * Colour of the altitude history component line when above zero
	 */
	public ThemeColor getAltitudeHistoryPositiveHighColor(){
		return this.theme.getAltitudeHistoryPositiveHighColor();
	}
	/**
	 * Colour of the altitude history component line when above zero
	 */
	public ThemeColor getAltitudeHistoryPositiveLowColor(){
		return this.theme.getAltitudeHistoryPositiveLowColor();
	}
    /**
	 * Colour of the altitude history component line when below zero
	 */
	public ThemeColor getAltitudeHistoryNegativeHighColor(){
		return this.theme.getAltitudeHistoryNegativeHighColor();
	}
	/**
	 * Colour of the altitude history component line when below zero
	 */
	public ThemeColor getAltitudeHistoryNegativeLowColor(){
		return this.theme.getAltitudeHistoryNegativeLowColor();
	}
    /**
	 * The colour of the axis lines
	 */
	public ThemeColor getAltitudeHistoryAxisColor(){
		return this.theme.getAltitudeHistoryAxisColor();
	}

	/**
	 * The colour of the altitude history trace line
	 */
	public ThemeColor getAltitudeHistoryTraceColor(){
		return this.theme.getAltitudeHistoryTraceColor();
	}

	/* ***********************************************
	 * Notifications colours
	 * ***********************************************/


	public GradientDrawable getNotificationGradient(){
		return this.theme.getNotificationGradient();
	}
	
	public ThemeColor getNotificationBorderColor(){
		return this.theme.getNotificationBorderColor();
	}
	
	public ThemeColor getNotificationTitleColor(){
		return this.theme.getNotificationTitleColor();
	}

	public Drawable getTakeoffIcon() {return this.theme.getTakeoffIcon();}
	public Drawable getLandingIcon() {return this.theme.getLandingIcon();}
	public Drawable getLowBatteryIcon() {return this.theme.getLowBatteryIcon();}

	/**
	 * Returns whether the connected or disconnected variant is showing, not the theme object.
	 */
	public Type getTheme(){
		return this.type;
	}
}
