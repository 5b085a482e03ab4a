/*
 * Tracks and shows the highest lift reading received, formatted to at most one decimal. While
 * attached to a window it listens for two local broadcasts. Measurement broadcasts raise the
 * stored maximum and its text. Flight-event broadcasts clear both on takeoff, depending on a
 * preference. Units and width come from the lift unit factory before every measure and draw. The
 * class does not override getValue and does not request a layout after an update.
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

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MaxLiftView extends NumberView {
    private FbLogger logger;

    private MeasurementReceiver measurementReceiver = null;
    private FlightEventReceiver flightEventReceiver = null;

    /**
     * Highest lift so far. It starts at 0.0 and is only raised or reset to 0, so negative readings
     * are never recorded.
     */
    private double currentMaxLift = 0.0;

    public MaxLiftView(Context context) {
        super(context);
        logger = FbLogger.getLogger(getContext(), MaxLiftView.class.getSimpleName());
        setUpView();
    }

    public MaxLiftView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        logger = FbLogger.getLogger(getContext(), MaxLiftView.class.getSimpleName());
        setUpView();
    }

    private void setUpView() {
        title = context.getString(R.string.maximum_lift);
        // This initial width pattern is replaced with the factory's value before the first measure
        // or draw.
        minCharacters = "#.#";
        value = "0.0";
        clearDisplayWhenNotConnected = false;
    }

    private void registerLiftReceiver() {
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
        // A new receiver is made on each attach and stored so the matching detach unregisters that
        // same instance.
        measurementReceiver = new MeasurementReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, filter);
    }

    private void registerFlightEventReceiver() {
        IntentFilter filter = new IntentFilter("com.vario.action.flightevent");
        // Kept in its own field, since detach unregisters each receiver separately.
        flightEventReceiver = new FlightEventReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(flightEventReceiver, filter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Units and width hint are refreshed before each draw, so a change to the lift unit
        // setting shows on the next draw.
        units = liftUnitFactory.getLiftUnits();
        minCharacters = liftUnitFactory.getMinimumLiftCharacters();
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same refresh runs before measuring, so the size is computed for the current units.
        units = liftUnitFactory.getLiftUnits();
        minCharacters = liftUnitFactory.getMinimumLiftCharacters();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void unregisterLiftReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
    }

    private void unregisterFlightEventReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(flightEventReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLiftReceiver();
        registerFlightEventReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.info("MaxLift unregistering for changes");
        super.onDetachedFromWindow();
        unregisterLiftReceiver();
        // Both receivers are unregistered when the view leaves its window.
        unregisterFlightEventReceiver();
    }

    private class FlightEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a "status" extra equal to "takeoff" acts. The hasExtra check runs first, so
            // getStringExtra is called only when the key exists.
            if (intent.hasExtra("status") && intent.getStringExtra("status").equals("takeoff")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Defaults to true, so takeoff clears the maximum unless the setting has been
                // turned off.
                boolean clearFlightHistory = preferences.getBoolean("preference_takeoff_clear_flight_history", true);
                if (clearFlightHistory) {
                    currentMaxLift = 0;
                    // The reset text "0.0" matches the initial value, whereas formatting 0 with
                    // "#.#" would give "0".
                    setValue("0.0");
                }
            }
        }
    }

    private class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0.0, which never exceeds the stored maximum.
            double lift = intent.getDoubleExtra("com.torvovio.vario.intent.extra.LIFT", 0.0);

            // The first measurement marks the view connected even if it does not raise the
            // maximum.
            if (!connected) {
                connected = true;
                setConnected(connected);
            }

            NumberFormat format = new DecimalFormat("#.#");
            // The comparison uses the raw double, while the text is rounded. Readings of 3.21 and
            // then 3.24 both raise the stored maximum, yet both show "3.2".
            if (lift > currentMaxLift) {
                currentMaxLift = lift;
                setValue(format.format(currentMaxLift));
            }
        }
    }
}
