/*
 * Shows the current wall-clock time as a titled number widget, redrawn once a second by a
 * self-reposting runnable that starts at construction and is halted on detach. Each draw reads the
 * clock afresh through Joda-Time. It formats the time either as 12-hour with an AM/PM suffix or as
 * 24-hour, following a preference read once at setup, and places the text from the view's right
 * edge. Measurement sizes the view from sample text bounds rather than from the live time. While
 * attached, a local-broadcast receiver marks the widget connected on any measurement intent.
 */
package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeView extends NumberView {
    private FbLogger logger = FbLogger.getLogger(getContext(), TimeView.class.getSimpleName());

    /**
     * Set on detach; the redraw runnable checks it before reposting itself.
     */
    private boolean stopTimer = false;
    /**
     * True gives HH:mm with no suffix; it is read from preferences only in setUpView, so a changed
     * setting shows only in a newly built view.
     */
    private boolean twentyFourHour = false;

    private MeasurementReceiver measurementReceiver = null;

    private final static String DEMO_TIME = "03:18";
    private final static boolean DEMO_TIME_PM = true;


    public TimeView(Context context) {
        super(context);
        setUpView();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setUpView();
    }


    /**
     * Shared by both constructors and run after the superclass constructor, on whose context this
     * relies.
     */
    private void setUpView(){
        title = context.getString(R.string.current_time);
        twentyFourHour = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_twenty_four_hour_clock",false);
        // redraw once a second until stopped
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (!stopTimer) {
                    postDelayed(this, 1000);
                }
            }
        };

        // The first redraw is posted on the view rather than run, so it happens once the view is
        // in a window; a view that never is keeps no timer.
        post(runnable);

    }

    @Override
    public String getValue(){
        return super.getValue();
    }


    /**
     * Called on each attach; a fresh receiver is made and kept in the field, which is the one
     * onDetachedFromWindow later unregisters.
     */
    private void registerMeasurementReceiver(){
        IntentFilter intentFilter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
        measurementReceiver = new MeasurementReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver,intentFilter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTitle(canvas);

        Rect titleBounds = getTitleBoundary();
        Rect valueBounds = getTimeBoundary();
        Rect unitsBounds = getUnitsBoundary();

        // units is reset to the AM string every frame, so it is never null at the check below; it
        // is then switched to PM by the current half-day.
        units = context.getString(R.string.units_am);
        DateTime now = DateTime.now();
        // halfdayOfDay is 0 before noon and 1 from noon on; at 15:07 it is 1, which gives the PM
        // suffix.
        int half = now.get(DateTimeFieldType.halfdayOfDay());
        if (half > 0){ // 1 = PM, 0 = AM
            units = context.getString(R.string.units_pm);
        }

        // In 24-hour mode no suffix is drawn, and getUnitsBoundary returns an empty rect, so the
        // time is placed flush to the right edge less VALUE_UNIT_SPACE.
        if (units != null && !twentyFourHour) {
            // The suffix shares the time's baseline (title height, TITLE_UNIT_GAP, chamfer, then
            // value height), so both texts sit on one line below the title.
            unitsBounds = getUnitsBoundary();
            canvas.drawText(units, getWidth(), titleBounds.height() + TITLE_UNIT_GAP + chamferSize + valueBounds.height(), unitsPaint);
        }



        // hh gives 01 to 12 and HH gives 00 to 23, so 15:07 prints as 03:07 with PM here, or as
        // 15:07 in 24-hour mode.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm");
        if (twentyFourHour){
            fmt = DateTimeFormat.forPattern("HH:mm");
        }

        String valueToDisplay = fmt.print(now);

        // The time ends VALUE_UNIT_SPACE left of the suffix's measured width; that width is of the
        // AM string even when PM is drawn.
        canvas.drawText(valueToDisplay, getWidth()-unitsBounds.width() - VALUE_UNIT_SPACE, titleBounds.height() + TITLE_UNIT_GAP + chamferSize + valueBounds.height(), valuePaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Uses the exact size when one is given. Otherwise it takes the wider of the title (zero when
     * hidden) and the time plus suffix, adds chamferSize and 20, and caps the result at specSize
     * under AT_MOST. Example: title 80, time 100, suffix 30 and chamfer 10 give max(80, 130) + 10
     * + 20 = 160.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            Rect titleBounds = new Rect();
            if (showTitle) {
                titleBounds = getTitleBoundary();
            }
            Rect valueBounds = getTimeBoundary();
            Rect unitsBounds = getUnitsBoundary();

            result = titleBounds.width();
            if (valueBounds.width()+unitsBounds.width() > result){
                result = valueBounds.width()+unitsBounds.width();
            }

            result = chamferSize + result + 20;

            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }

        }

        return result;
    }

    /**
     * Height follows the same scheme: title height (zero when hidden), a fixed 12, chamferSize and
     * the time height, capped under AT_MOST; UNSPECIFIED returns the sum unchanged.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            Rect titleBounds = new Rect();
            if (showTitle) {
                titleBounds = getTitleBoundary();
            }
            Rect valueBounds = getTimeBoundary();

            // The 12-pixel gap is twice the TITLE_UNIT_GAP used as the baseline offset in onDraw.
            result = titleBounds.height() + 12 + chamferSize + valueBounds.height();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }

        }

        return result;
    }

    /**
     * Measures the stored value, or the five-character sample 00:00 when none is set, rather than
     * the clock text that onDraw prints.
     */
    private Rect getTimeBoundary() {
        String value = "00:00";
        if (this.value != null) {
            value = this.value;
        }
        Rect valueBounds = new Rect();
        valuePaint.getTextBounds(value, 0, value.length(), valueBounds);

        return valueBounds;
    }

    /**
     * Returns an empty rect in 24-hour mode, so callers add no suffix width; otherwise it measures
     * the AM string whichever half-day is current.
     */
    private Rect getUnitsBoundary(){
        Rect unitsBounds = new Rect();
        String units = context.getString(R.string.units_am);
        if (!twentyFourHour){
            unitsPaint.getTextBounds(units,0,units.length(),unitsBounds);
        }
        return unitsBounds;
    }

    /**
     * Any intent with the measurement action marks the widget connected; nothing here sets the
     * flag back to false.
     */
    private class MeasurementReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            connected = true;
            setConnected(connected);
        }
    }

    private void unregisterMeasurementReceiver(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the receiver lives only while the
        // view is attached.
        registerMeasurementReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        logger.info("Time unregistering for changes");
        super.onDetachedFromWindow();
        // Stopping the timer ends the self-reposting redraws, which would otherwise keep the
        // view reachable.
        stopTimer = true;
        unregisterMeasurementReceiver();
    }
}
