/*
 * Supplies the connected day-glow scheme through ITheme. Every colour is written out as an opaque
 * Color.argb literal, and only the drawables are looked up through the Context's resources. Each
 * getter builds a new ThemeColor or GradientDrawable per call and keeps no state besides the
 * Context, so callers may query in any order. Several getters return the same literal, as noted at
 * each one, so a colour change usually has to be made in more than one place.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

import static android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP;

public class DayGlowConnectedTheme implements ITheme
{
    /**
     * Needed only by the drawable getters. No colour getter touches it.
     */
    private final Context context;

    public DayGlowConnectedTheme(Context context)
    {
        this.context = context;
    }

    @Override
    public GradientDrawable getBackgroundGradient()
    {
        // Alpha 255 makes both stops opaque. With BOTTOM_TOP, the darker 1,28,41 sits at the
        // bottom and 3,144,199 at the top.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
                new int[] {
                        Color.argb(255, 1, 28, 41),
                        Color.argb(255, 3, 144, 199)
                });

        return vGradient;
    }

    @Override
    public Drawable getBackgroundGrid()
    {
        return context.getResources().getDrawable(R.drawable.background_day_glow_grid_connected);
    }

    @Override
    public Drawable getBackgroundScreenSurround()
    {
        return context.getResources().getDrawable(R.drawable.screen_border_connected_day_glow);
    }

    @Override
    public ThemeColor getValueColor()
    {
        // Plain white, which is also returned for the lift tick, the altitude axis and both
        // notification text colours.
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public ThemeColor getTitleColor()
    {
        // Title and underline share the same 134,195,224, so they change together only if both are
        // edited.
        return new ThemeColor(Color.argb(255, 134, 195, 224));
    }

    @Override
    public ThemeColor getTitleUnderlineColor()
    {
        return new ThemeColor(Color.argb(255, 134, 195, 224));
    }

    @Override
    public int getPhoneIconResourceId()
    {
        // DayGlowDisconnectedTheme returns the same phone and dongle ids, so both day-glow
        // variants share these icons.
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
        // Same 119,240,25 green as the positive-low lift and altitude history colours. The high
        // battery colour likewise matches their negative-low 237,72,47.
        return new ThemeColor(Color.argb(255, 119, 240, 25));
    }

    @Override
    public ThemeColor getBatteryHighColor()
    {
        return new ThemeColor(Color.argb(255, 237, 72, 47));
    }

    @Override
    public ThemeColor getLiftMiddleColor()
    {
        return new ThemeColor(Color.argb(255, 255, 235, 52));
    }

    @Override
    public ThemeColor getLiftPositiveHighColor()
    {
        // The four lift direction colours (214,245,43 / 119,240,25 / 250,203,51 / 237,72,47) are
        // repeated one for one by the altitude history getters below.
        return new ThemeColor(Color.argb(255, 214, 245, 43));
    }

    @Override
    public ThemeColor getLiftPositiveLowColor()
    {
        return new ThemeColor(Color.argb(255, 119, 240, 25));
    }

    @Override
    public ThemeColor getLiftNegativeHighColor()
    {
        return new ThemeColor(Color.argb(255, 250, 203, 51));
    }

    @Override
    public ThemeColor getLiftNegativeLowColor()
    {
        return new ThemeColor(Color.argb(255, 237, 72, 47));
    }

    @Override
    public ThemeColor getLiftTickColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }



    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor()
    {
        return new ThemeColor(Color.argb(255, 214, 245, 43));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor()
    {
        return new ThemeColor(Color.argb(255, 119, 240, 25));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor()
    {  return new ThemeColor(Color.argb(255, 250, 203, 51));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor()
    {
        return new ThemeColor(Color.argb(255, 237, 72, 47));
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor()
    {
        return new ThemeColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor()
    {
        // 89,250,0 is the only colour here that no other getter returns.
        return new ThemeColor(Color.argb(255, 89, 250, 0));
    }

    @Override
    public GradientDrawable getNotificationGradient()
    {
        // Same two stops as the background gradient, built as its own instance.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
                new int[] {
                        Color.argb(255, 1, 28, 41),
                        Color.argb(255, 3, 144, 199)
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
        // DayGlowDisconnectedTheme returns these same notification drawables, so the connection
        // state does not change the notification icons for this scheme.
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
