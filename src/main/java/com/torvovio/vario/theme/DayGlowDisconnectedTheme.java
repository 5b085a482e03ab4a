/*
 * Supplies the muted, disconnected variant of the day-glow scheme through ITheme, with the same
 * layout as the connected class. All colours are opaque Color.argb literals, and only the
 * drawables go through the Context's resources. Each getter returns a fresh object per call, and
 * no state besides the Context is kept, so call order does not matter. The phone, dongle and
 * notification drawables are the same ones the connected day-glow theme returns. Only the
 * background, grid, border and colours differ.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

import static android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP;

public class DayGlowDisconnectedTheme implements ITheme
{
    /**
     * Used solely for the drawable lookups. The colour getters never read it.
     */
    private final Context context;

    public DayGlowDisconnectedTheme(Context context)
    {
        this.context = context;
    }

    @Override
    public GradientDrawable getBackgroundGradient()
    {
        // A darker, greyer pair than the connected theme: 14,22,26 at the bottom and 71,113,130 at
        // the top, both fully opaque.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
                new int[] {
                        Color.argb(255, 14, 22, 26),
                        Color.argb(255, 71, 113, 130)
                });

        return vGradient;
    }

    @Override
    public Drawable getBackgroundGrid()
    {
        return context.getResources().getDrawable(R.drawable.background_day_glow_grid_disconnected);
    }

    @Override
    public Drawable getBackgroundScreenSurround()
    {
        return context.getResources().getDrawable(R.drawable.screen_border_disconnected_day_glow);
    }

    @Override
    public ThemeColor getValueColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public ThemeColor getTitleColor()
    {
        // The title and its underline use the same 170,187,196.
        return new ThemeColor(Color.argb(255, 170, 187, 196));
    }

    @Override
    public ThemeColor getTitleUnderlineColor()
    {
        return new ThemeColor(Color.argb(255, 170, 187, 196));
    }

    @Override
    public int getPhoneIconResourceId()
    {
        return R.drawable.phone_battery;
    }

    @Override
    public int getDongleIconResourceId()
    {
        return R.drawable.dongle_battery;
    }

    @Override
    public ThemeColor getBatteryLowColor()
    {
        // Equals getLiftPositiveHighColor, 128,165,100, whereas the connected day-glow battery-low
        // colour equals the positive-low lift colour. Battery high here equals the negative-high
        // lift colour, 170,121,113, where the connected theme pairs it with negative low.
        return new ThemeColor(Color.argb(255, 128, 165, 100));
    }

    @Override
    public ThemeColor getBatteryHighColor()
    {
        return new ThemeColor(Color.argb(255, 170, 121, 113));
    }

    @Override
    public ThemeColor getLiftMiddleColor()
    {
        // 184,178,123 sits between the positive and negative lift shades and is not reused by any
        // other getter.
        return new ThemeColor(Color.argb(255, 184, 178, 123));
    }

    @Override
    public ThemeColor getLiftPositiveHighColor()
    {
        return new ThemeColor(Color.argb(255, 128, 165, 100));
    }

    @Override
    public ThemeColor getLiftPositiveLowColor()
    {
        return new ThemeColor(Color.argb(255, 170, 176, 116));
    }

    @Override
    public ThemeColor getLiftNegativeHighColor()
    {
        return new ThemeColor(Color.argb(255, 170, 121, 113));
    }

    @Override
    public ThemeColor getLiftNegativeLowColor()
    {
        return new ThemeColor(Color.argb(255, 181, 165, 121));
    }

    @Override
    public ThemeColor getLiftTickColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor()
    {
        // The four altitude history direction colours copy the lift ones one for one, so the two
        // widgets stay matched only if both sets are edited together.
        return new ThemeColor(Color.argb(255, 128, 165, 100));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor()
    {
        return new ThemeColor(Color.argb(255, 170, 176, 116));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor()
    {
        return new ThemeColor(Color.argb(255, 170, 121, 113));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor()
    {
        return new ThemeColor(Color.argb(255, 181, 165, 121));
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor()
    {
        // 120,174,136 is unique to the trace.
        return new ThemeColor(Color.argb(255, 120, 174, 136));
    }

    @Override
    public GradientDrawable getNotificationGradient()
    {
        // Same stops as getBackgroundGradient, but as a separate instance that callers may alter
        // freely.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
                new int[] {
                        Color.argb(255, 14, 22, 26),
                        Color.argb(255, 71, 113, 130)
                });

        return vGradient;
    }

    @Override
    public ThemeColor getNotificationBorderColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public ThemeColor getNotificationTitleColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public Drawable getTakeoffIcon()
    {
        // Shared with DayGlowConnectedTheme, so a change to these drawables affects both states.
        return context.getResources().getDrawable(R.drawable.notification_takeoff_dayglow);
    }

    @Override
    public Drawable getLandingIcon()
    {
        return context.getResources().getDrawable(R.drawable.notification_landing_dayglow);
    }

    @Override
    public Drawable getLowBatteryIcon()
    {
        return context.getResources().getDrawable(R.drawable.notification_battery_dayglow);
    }
}
