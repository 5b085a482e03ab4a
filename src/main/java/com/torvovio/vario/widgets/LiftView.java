/*
 * Shows the current lift reading as a number with at most one decimal, in a titled view whose
 * fields come from NumberView. While attached to a window it listens for local measurement
 * broadcasts. Each broadcast updates the text, marks the view connected and asks for a new layout.
 * Units and minimum width are reloaded from the lift unit factory before every measure and draw
 * pass. When the "has_dongle_connected" preference is false, a fixed demo value is shown and
 * returned instead of live readings.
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

public class LiftView extends NumberView {
    /**
     * Demo reading, which the "#.#" pattern formats as "6.5".
     */
    private static final double DEMO_CURRENT_LIFT = 6.5;
    private FbLogger logger;

    private MeasurementReceiver measurementReceiver = null;

    public LiftView(Context context) {
        super(context);
        logger = FbLogger.getLogger(getContext(), LiftView.class.getSimpleName());
        setUpView();
    }

    public LiftView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        logger = FbLogger.getLogger(getContext(), LiftView.class.getSimpleName());
        setUpView();
    }

    private void setUpView() {
        title = context.getString(R.string.current_lift);
        value = "0.0";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasDongleConnected = preferences.getBoolean("has_dongle_connected", false);
        // Without a dongle the view shows a demo value
        if (!hasDongleConnected) {
            setConnected(true);
            setValue(new DecimalFormat("#.#").format(DEMO_CURRENT_LIFT));
        }
    }

    @Override
    public String getValue() {
        // The preference is read on every call, so changing it takes effect the next time the
        // value is asked for, without rebuilding the view.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasDongleConnected = preferences.getBoolean("has_dongle_connected", false);
        if (!hasDongleConnected) {
            return new DecimalFormat("#.#").format(DEMO_CURRENT_LIFT);
        }
        return super.getValue();
    }

    private void registerLiftReceiver() {
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
        // A new receiver is made on each attach and kept in the field, so the matching detach
        // unregisters that same instance.
        measurementReceiver = new MeasurementReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, filter);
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
        // The same refresh runs before measuring, so the measured size fits the current units.
        units = liftUnitFactory.getLiftUnits();
        minCharacters = liftUnitFactory.getMinimumLiftCharacters();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void unregisterLiftReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLiftReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.info("Lift unregistering for changes");
        // Receivers are unregistered when the view leaves its window, so the local broadcast
        // manager no longer holds them.
        super.onDetachedFromWindow();
        unregisterLiftReceiver();
    }

    private class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing lift extra is read as 0.0.
            double lift = intent.getDoubleExtra("com.torvovio.vario.intent.extra.LIFT", 0.0);
            // A small negative reading such as -0.04 would format with "#.#" as "-0". Clamping it
            // to 0.0 makes it show as "0".
            if (lift > -0.1 && lift < 0.0) {
                lift = 0.0;
            }
            // Only the first measurement switches the view to connected; later ones skip the call.
            if (!connected) {
                connected = true;
                setConnected(connected);
            }
            // "#.#" keeps at most one decimal and drops a trailing zero, so 1.26 becomes "1.3" and
            // 2.0 becomes "2".
            NumberFormat format = new DecimalFormat("#.#");
            setValue(format.format(lift));
            // A new layout pass runs onMeasure again, so the view can resize when the text length
            // changes, for example from "2" to "-1.5".
            requestLayout();
        }
    }
}
