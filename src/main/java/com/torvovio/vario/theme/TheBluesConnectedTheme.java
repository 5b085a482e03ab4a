/*
 * Supplies the connected look for the blues scheme through ITheme, building most colours with
 * ThemeColor's four-int constructor and the gradients with Color.argb. Drawables are resolved
 * through the Context's resources on each call, and every getter returns a new object, with no
 * state beyond the Context. Many getters return the identical 75,203,226 value, so the lift and
 * altitude direction colours cannot be told apart.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

import static android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP;

public class TheBluesConnectedTheme implements ITheme
{
    /**
     * Read only by the drawable getters.
     */
    private final Context context;

    public TheBluesConnectedTheme(Context context)
    {
        this.context = context;
    }

    @Override
    public GradientDrawable getBackgroundGradient()
    {
        // A near-black fade from 10,10,10 at the bottom to 20,20,20 at the top, both opaque.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
                new int[] {
                        Color.argb(255, 10,10,10),
                        Color.argb(255, 20,20,20)
                });

        return vGradient;
    }

    @Override
    public Drawable getBackgroundGrid()
    {
        // Reuses the blue-and-yellow connected grid drawable instead of a blues-specific one.
        return context.getResources().getDrawable(R.drawable.background_blue_and_yellow_grid_connected);
    }

    @Override
    public Drawable getBackgroundScreenSurround()
    {
        return context.getResources().getDrawable(R.drawable.screen_border_connected_the_blues);
    }

    @Override
    public ThemeColor getValueColor()
    {
        // The same four ints are returned by every lift and altitude direction getter and by both
        // notification colour getters.
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getTitleColor()
    {
        // Title and underline differ here: 0,160,255 for the title and white for the underline.
        return new ThemeColor(255, 0, 160, 255);
    }

    @Override
    public ThemeColor getTitleUnderlineColor()
    {
        return new ThemeColor(255, 255, 255, 255);
    }

    @Override
    public int getPhoneIconResourceId()
    {
        // Unlike the day-glow themes, these icon ids are specific to this scheme.
        return R.drawable.phone_battery_the_blues;
    }

    @Override
    public int getDongleIconResourceId()
    {
        return R.drawable.dongle_battery_the_blues;
    }

    @Override
    public ThemeColor getBatteryLowColor()
    {
        // Low and high battery return the same 0,160,255, so any choice between them yields one
        // colour.
        return new ThemeColor(255, 0, 160, 255);
    }

    @Override
    public ThemeColor getBatteryHighColor()
    {
        return new ThemeColor(255, 0, 160, 255);
    }

    @Override
    public ThemeColor getLiftMiddleColor()
    {
        // 238,231,221 is the only lift colour that differs from the shared direction value.
        return new ThemeColor(255, 238, 231, 221);
    }

    @Override
    public ThemeColor getLiftPositiveHighColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getLiftPositiveLowColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getLiftNegativeHighColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getLiftNegativeLowColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getLiftTickColor()
    {
        return new ThemeColor(255, 255, 255, 255);
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor()
    {
        return new ThemeColor(255, 255, 255, 255);
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor()
    {
        // 3,91,165 is the only altitude history colour not shared with another getter.
        return new ThemeColor(255, 3, 91, 165);
    }

    @Override
    public GradientDrawable getNotificationGradient()
    {
        // Same stops as the background gradient, as a separate instance.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
                new int[] {
                        Color.argb(255, 10, 10, 10),
                        Color.argb(255, 20, 20, 20)
                });

        return vGradient;
    }

    @Override
    public ThemeColor getNotificationBorderColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public ThemeColor getNotificationTitleColor()
    {
        return new ThemeColor(255, 75, 203, 226);
    }

    @Override
    public Drawable getTakeoffIcon()
    {
        // Each notification icon is the blues connected drawable, loaded on every call.
        return context.getResources().getDrawable(R.drawable.notification_takeoff_theblues_connected);
    }

    @Override
    public Drawable getLandingIcon()
    {
        return context.getResources().getDrawable(R.drawable.notification_landing_theblues_connected);
    }

    @Override
    public Drawable getLowBatteryIcon()
    {
        return context.getResources().getDrawable(R.drawable.notification_battery_theblues_connected);
    }
}
