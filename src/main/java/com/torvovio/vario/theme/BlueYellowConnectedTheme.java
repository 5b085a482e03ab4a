/*
 * Supplies the blue-and-yellow connected look. Plain colors for values, titles, ticks, axis and
 * trace come from color resources looked up through the stored Context on each call, while the
 * battery, lift and altitude history bands are built from three float components written inline.
 * Several bands repeat the same triple, so keeping two bands alike means editing both literals.
 * Drawables come from the blue-yellow connected resources.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

public class BlueYellowConnectedTheme implements ITheme{
    /**
     * Needed by most getters here, since the plain colors live in resources rather than constants.
     */
    private final Context context;
    
    public BlueYellowConnectedTheme(Context context){
        this.context = context;
    }
    
    @Override
    public GradientDrawable getBackgroundGradient(){
        // The bottom and top colors come from resources shared with getNotificationGradient, so
        // editing those resources restyles both.
        int[] colors = {context.getResources().getColor(R.color.connected_background_gradient_bottom),
                context.getResources().getColor(R.color.connected_background_gradient_top)};
        
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
    }
    
    @Override
    public Drawable getBackgroundGrid(){
        return context.getResources().getDrawable(R.drawable.background_blue_and_yellow_grid_connected);
    }

    @Override
    public Drawable getBackgroundScreenSurround(){
        return context.getResources().getDrawable(R.drawable.screen_border_connected_blue_and_yellow);
    }
    
    @Override
    public ThemeColor getValueColor(){
        // Resources.getColor resolves the color on every call; the theme caches no value.
        return new ThemeColor(context.getResources().getColor(R.color.widget_numerical_value_connected));
    }

    @Override
    public ThemeColor getTitleColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_title_connected));
    }

    @Override
    public ThemeColor getTitleUnderlineColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_title_underline_connected));
    }
    
    @Override
    public int getPhoneIconResourceId(){
        // Unlike the black-and-white themes, these ids point to the base battery drawables without
        // a theme suffix.
        return R.drawable.phone_battery;
    }

    @Override
    public int getDongleIconResourceId(){
        return R.drawable.dongle_battery;
    }
    
    @Override
    public ThemeColor getBatteryLowColor(){
        // Battery low repeats the triple of getLiftPositiveLowColor (110, .62, .73), and battery
        // high repeats that of getLiftNegativeHighColor (0, .88, .93).
        return new ThemeColor(110f, .62f, .73f);
    }

    @Override
    public ThemeColor getBatteryHighColor(){
        return new ThemeColor(0f, .88f, .93f);
    }
    
    @Override
    public ThemeColor getLiftMiddleColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_lift_middle_connected));
    }

    @Override
    public ThemeColor getLiftPositiveHighColor(){
        // The four lift bands are inline triples; only the middle and tick colors come from
        // resources.
        return new ThemeColor(74f, .34f, .89f);
    }

    @Override
    public ThemeColor getLiftPositiveLowColor(){
        return new ThemeColor(110f, .62f, .73f);
    }

    @Override
    public ThemeColor getLiftNegativeHighColor(){
        return new ThemeColor(0f, .88f, .93f);
    }

    @Override
    public ThemeColor getLiftNegativeLowColor(){
        return new ThemeColor(11f, .37f, .94f);
    }

    @Override
    public ThemeColor getLiftTickColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_lift_tick_connected));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor(){
        // The positive altitude bands swap the lift positive triples: high takes the lift low
        // triple (110, .62, .73) and low takes the lift high triple (74, .34, .89).
        return new ThemeColor(110f, .62f, .73f);
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor(){
        return new ThemeColor(74f, .34f, .89f);
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor(){
        // The first component here is 358 where getLiftNegativeHighColor uses 0; the other two
        // components are equal.
        return new ThemeColor(358f, .88f, .93f);
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor(){
        return new ThemeColor(369f, .37f, .94f);
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_altitude_axis_connected));
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_altitude_trace_connected));
    }
    
    @Override
    public GradientDrawable getNotificationGradient(){
        // Identical to getBackgroundGradient, read from the same two resources.
        int[] colors = {context.getResources().getColor(R.color.connected_background_gradient_bottom),
                context.getResources().getColor(R.color.connected_background_gradient_top)};
        
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
    }
    
    @Override
    public ThemeColor getNotificationBorderColor(){
        // Border and title both reuse the numerical value color, so notification text matches the
        // widget values.
        return new ThemeColor(context.getResources().getColor(R.color.widget_numerical_value_connected));
    }

    @Override
    public ThemeColor getNotificationTitleColor(){
        return new ThemeColor(context.getResources().getColor(R.color.widget_numerical_value_connected));
    }
    
    @Override
    public Drawable getTakeoffIcon(){
        // Notification icons are the blue-yellow connected variants, each loaded as a new Drawable
        // per call.
        return context.getResources().getDrawable(R.drawable.notification_takeoff_blueyellow_connected);
    }

    @Override
    public Drawable getLandingIcon(){
        return context.getResources().getDrawable(R.drawable.notification_landing_blueyellow_connected);
    }

    @Override
    public Drawable getLowBatteryIcon(){
        return context.getResources().getDrawable(R.drawable.notification_battery_blueyellow_connected);
    }
}
