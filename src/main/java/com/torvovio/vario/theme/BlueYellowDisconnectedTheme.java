/*
 * Supplies the blue-and-yellow scheme's look for the disconnected state, as one ITheme
 * implementation that callers query one getter at a time. Drawables and most colours are looked up
 * through the stored Context's resources on every call, so nothing is cached and each call returns
 * a new ThemeColor or GradientDrawable. The other colours pass three float literals straight to
 * ThemeColor. The two battery icon getters return resource ids rather than loaded drawables,
 * leaving the loading to the caller. No state besides the Context is kept, so the getters may be
 * called in any order.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

import static android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP;

public class BlueYellowDisconnectedTheme implements ITheme
{
    /**
     * Used only to reach resources. The constructor does not check it, so a null Context fails at
     * the first getter that resolves a resource rather than at construction.
     */
    private final Context context;

    public BlueYellowDisconnectedTheme(Context context)
    {
        this.context = context;
    }

    @Override
    public GradientDrawable getBackgroundGradient()
    {
        // BOTTOM_TOP puts the first array entry at the bottom edge and the second at the top, so
        // swapping the two resources flips the fade. A fresh drawable is built per call, so a
        // caller that changes its bounds or colours does not affect other callers.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
            new int[] {
                context.getResources().getColor(R.color.disconnected_background_gradient_bottom),
                context.getResources().getColor(R.color.disconnected_background_gradient_top)});

        return vGradient;
    }

    @Override
    public Drawable getBackgroundGrid()
    {
        return context.getResources().getDrawable(R.drawable.background_blue_and_yellow_grid_disconnected);
    }

    @Override
    public Drawable getBackgroundScreenSurround()
    {
        return context.getResources().getDrawable(R.drawable.screen_border_disconnected_blue_and_yellow);
    }

    @Override
    public ThemeColor getValueColor()
    {
        // The notification border and title getters below use the same colour resource, so
        // changing it recolours all three.
        return new ThemeColor(context.getResources().getColor(R.color.widget_numerical_value_disconnected));
    }

    @Override
    public ThemeColor getTitleColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_title_disconnected));
    }

    @Override
    public ThemeColor getTitleUnderlineColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_title_underline_disconnected));
    }

    @Override
    public int getPhoneIconResourceId()
    {
        // Returns an id, not a Drawable as the grid and icon getters do.
        return R.drawable.phone_battery_disconnected;
    }

    @Override
    public int getDongleIconResourceId()
    {
        return R.drawable.dongle_battery_disconnected;
    }

    @Override
    public ThemeColor getBatteryLowColor()
    {
        // Same three float values as getLiftPositiveLowColor and
        // getAltitudeHistoryPositiveLowColor's neighbour getAltitudeHistoryPositiveHighColor.
        // These literals are repeated, not shared, so an edit here must be copied by hand to keep
        // them matching.
        return new ThemeColor(110.0f, 0.16f, 0.55f);
    }

    @Override
    public ThemeColor getBatteryHighColor()
    {
        // Differs from getLiftNegativeHighColor and getAltitudeHistoryNegativeHighColor only in
        // the first value: 0.0 here against 357.0 there.
        return new ThemeColor(0.0f, 0.28f, 0.60f);
    }

    @Override
    public ThemeColor getLiftMiddleColor()
    {
        // The middle lift colour comes from a resource, while the four lift direction colours
        // around it are literals, so editing the resource leaves those four unchanged.
        return new ThemeColor(context.getResources().getColor(R.color.widget_lift_middle_disconnected));
    }

    @Override
    public ThemeColor getLiftPositiveHighColor()
    {
        return new ThemeColor(75.0f, 0.08f, 0.75f);
    }

    @Override
    public ThemeColor getLiftPositiveLowColor()
    {
        return new ThemeColor(110.0f, 0.16f, 0.55f);
    }

    @Override
    public ThemeColor getLiftNegativeHighColor()
    {
        return new ThemeColor(357.0f, 0.28f, 0.60f);
    }

    @Override
    public ThemeColor getLiftNegativeLowColor()
    {
        // The four lift direction literals reappear one for one in the altitude history getters,
        // except positive high: 0.75 here against 0.77 there.
        return new ThemeColor(10.0f, 0.090f, 0.80f);
    }

    @Override
    public ThemeColor getLiftTickColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_lift_tick_disconnected));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor()
    {
        return new ThemeColor(110.0f, 0.16f, 0.55f);
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor()
    {
        return new ThemeColor(75.0f, 0.08f, 0.77f);
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor()
    {
        return new ThemeColor(357.0f, 0.28f, 0.60f);
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor()
    {
        return new ThemeColor(10.0f, 0.090f, 0.80f);
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_altitude_axis_disconnected));
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_altitude_trace_disconnected));
    }

    @Override
    public GradientDrawable getNotificationGradient()
    {
        // Built from the same two colour resources as getBackgroundGradient, but as a separate
        // instance, so the notification and the background can be changed independently at
        // runtime.
        GradientDrawable vGradient = new GradientDrawable(BOTTOM_TOP,
            new int[] {
                context.getResources().getColor(R.color.disconnected_background_gradient_bottom),
                context.getResources().getColor(R.color.disconnected_background_gradient_top)
            });

        return vGradient;
    }

    @Override
    public ThemeColor getNotificationBorderColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_numerical_value_disconnected));
    }

    @Override
    public ThemeColor getNotificationTitleColor()
    {
        return new ThemeColor(context.getResources().getColor(R.color.widget_numerical_value_disconnected));
    }

    @Override
    public Drawable getTakeoffIcon()
    {
        // The three notification drawables are specific to this scheme's disconnected state and
        // are looked up on each call.
        return context.getResources().getDrawable(R.drawable.notification_takeoff_blueyellow_disconnected);
    }

    @Override
    public Drawable getLandingIcon()
    {
        return context.getResources().getDrawable(R.drawable.notification_landing_blueyellow_disconnected);
    }

    @Override
    public Drawable getLowBatteryIcon()
    {
        return context.getResources().getDrawable(R.drawable.notification_battery_blueyellow_disconnected);
    }
}
