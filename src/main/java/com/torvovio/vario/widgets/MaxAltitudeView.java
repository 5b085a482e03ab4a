/*
 * Tracks and shows the highest adjusted altitude received since the view was created or last
 * reset. While attached to a window it listens for two local broadcasts. Measurement broadcasts
 * raise the stored maximum and its text. Flight-event broadcasts reset both to zero on takeoff,
 * depending on a preference, and a long press resets them too. Units and width come from the
 * altitude unit factory before each measure and draw. When the "has_dongle_connected" preference
 * is false, getValue returns a fixed demo figure instead.
 */
package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;

public class MaxAltitudeView extends NumberView {
    private FbLogger logger;

    /**
     * Demo maximum that getValue returns while the "has_dongle_connected" preference is false.
     */
    private static final int DEMO_MAX_ALTITUDE = 2033;

    private MeasurementReceiver measurementReceiver = null;
    private FlightEventReceiver flightEventReceiver = null;

    /**
     * Highest altitude seen so far, in whole units. It starts at 0 and is only ever raised or
     * reset to 0, so readings at or below zero never change the display.
     */
    private int currentMaxAltitude = 0;

    public MaxAltitudeView(Context context) {
        super(context);
        logger = FbLogger.getLogger(getContext(), MaxAltitudeView.class.getSimpleName());
        setUpView();
    }

    public MaxAltitudeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        logger = FbLogger.getLogger(getContext(), MaxAltitudeView.class.getSimpleName());
        setUpView();
    }

    private void setUpView() {
        title = context.getString(R.string.maximum_altitude);
        value = "0";
        clearDisplayWhenNotConnected = false;
    }

    @Override
    public String getValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasDongleConnected = preferences.getBoolean("has_dongle_connected", false);
        // Checked on each call, so the demo figure is returned whenever the preference is off,
        // whatever maximum has been stored.
        if (!hasDongleConnected) {
            return String.valueOf(DEMO_MAX_ALTITUDE);
        }
        return super.getValue();
    }

    private void registerAltitudeReceiver() {
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
        // A new receiver is made on each attach and kept so the matching detach unregisters the
        // same instance.
        measurementReceiver = new MeasurementReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, filter);
    }

    private void registerFlightEventReceiver() {
        IntentFilter filter = new IntentFilter("com.vario.action.flightevent");
        // Kept in its own field for the same reason, since detach must unregister this receiver
        // separately.
        flightEventReceiver = new FlightEventReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(flightEventReceiver, filter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Units and width hint are refreshed before each draw, so a change to the altitude unit
        // setting shows on the next draw.
        units = altitudeUnitFactory.getAltitudeUnits();
        minCharacters = altitudeUnitFactory.getMinimumAltitudeCharacters();
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same refresh runs before measuring, so the size is computed for the current units.
        units = altitudeUnitFactory.getAltitudeUnits();
        minCharacters = altitudeUnitFactory.getMinimumAltitudeCharacters();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void unregisterAltitudeReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
    }

    private void unregisterFlightEventReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(flightEventReceiver);
    }

    public void onLongPress(MotionEvent event) {
        // The stored maximum and the displayed value are both reset.
        currentMaxAltitude = 0;
        setValue("0");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerAltitudeReceiver();
        registerFlightEventReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.info("MaxAltitude unregistering for changes");
        super.onDetachedFromWindow();
        // Both receivers are unregistered when the view leaves its window.
        unregisterAltitudeReceiver();
        unregisterFlightEventReceiver();
    }

    private class FlightEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a "status" extra equal to "takeoff" acts; any other flight event is ignored.
            // The hasExtra check runs first, so getStringExtra is only called when the key is
            // present.
            if (intent.hasExtra("status") && intent.getStringExtra("status").equals("takeoff")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The clearing preference defaults to true, so a takeoff resets the maximum unless
                // the setting has been turned off.
                boolean clearFlightHistory = preferences.getBoolean("preference_takeoff_clear_flight_history", true);
                if (clearFlightHistory) {
                    currentMaxAltitude = 0;
                    setValue("0");
                }
            }
        }
    }

    private class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast truncates toward zero, so 1520.9 becomes 1520. A missing extra reads as 0,
            // which is never above the stored maximum, so it changes nothing.
            int altitude = (int) intent.getDoubleExtra("com.torvovio.vario.intent.extra.ADJUSTED_ALTITUDE", 0.0);

            // The first measurement marks the view connected even when it does not raise the
            // maximum.
            if (!connected) {
                connected = true;
                setConnected(connected);
            }

            // The test is strictly greater, so an equal reading leaves the text alone. With a
            // maximum of 2000, a reading of 1990 is ignored and 2010 sets "2010".
            if (altitude > currentMaxAltitude) {
                currentMaxAltitude = altitude;
                setValue(String.valueOf(currentMaxAltitude));
            }
        }
    }
}
