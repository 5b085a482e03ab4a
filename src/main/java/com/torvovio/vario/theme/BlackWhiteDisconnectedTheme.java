/*
 * Supplies the grayed-out monochrome look for the disconnected state: a darker gray gradient, with
 * plain gray for values, titles, lift, battery, axis and trace, and a lighter gray for the
 * altitude history bands. It mirrors the connected black-and-white theme method for method, swaps
 * every drawable for its disconnected variant, and likewise builds new objects on every call.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

public class BlackWhiteDisconnectedTheme implements ITheme{

    /**
     * Only the drawable getters use it; all colors here are fixed constants.
     */
    private final Context context;
    
    public BlackWhiteDisconnectedTheme(Context context){
        this.context = context;
    }
    
    @Override
    public GradientDrawable getBackgroundGradient(){
        // BOTTOM_TOP puts the first color at the bottom, so gray 180 below fades to a lighter 200
        // above, darker overall than the connected theme's 245 to 255.
        int[] colors = {Color.argb(255,180,180,180),Color.argb(255,200,200,200)};
        
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
    }
    
    @Override
    public Drawable getBackgroundGrid(){
        return context.getResources().getDrawable(R.drawable.background_black_and_white_grid_disconnected);
    }

    @Override
    public Drawable getBackgroundScreenSurround(){
        return context.getResources().getDrawable(R.drawable.screen_border_disconnected_black_and_white);
    }
    
    @Override
    public ThemeColor getValueColor(){
        // Value, title and underline all collapse to the same gray, so the whole screen reads as
        // uniformly dimmed.
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getTitleColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getTitleUnderlineColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public int getPhoneIconResourceId(){
        // Ids of the disconnected battery icons; the caller resolves them to drawables.
        return R.drawable.phone_battery_disconnected_black_and_white;
    }

    @Override
    public int getDongleIconResourceId(){
        return R.drawable.dongle_battery_disconnected_black_and_white;
    }

    @Override
    public ThemeColor getBatteryLowColor(){
        // Both battery colors are the same gray, so the level never changes color here.
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getBatteryHighColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getLiftMiddleColor(){
        // The middle, all four lift bands and the ticks are plain gray, so the lift indicator
        // shows no contrast between climb and sink.
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getLiftPositiveHighColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getLiftPositiveLowColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getLiftNegativeHighColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getLiftNegativeLowColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getLiftTickColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor(){
        // All altitude history bands use gray 180, matching the bottom of the background gradient,
        // while axis and trace use the darker Color.GRAY.
        return new ThemeColor(Color.argb(255, 180, 180, 180));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor(){
        return new ThemeColor(Color.argb(255, 180, 180, 180));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor(){
        return new ThemeColor(Color.argb(255, 180, 180, 180));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor(){
        return new ThemeColor(Color.argb(255, 180, 180, 180));
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor(){
        return new ThemeColor(Color.GRAY);
    }
    
    @Override
    public GradientDrawable getNotificationGradient(){
        // Identical to getBackgroundGradient, so notifications share the dimmed background.
        int[] colors = {Color.argb(255,180,180,180),Color.argb(255,200,200,200)};
        
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
    }
    
    @Override
    public ThemeColor getNotificationBorderColor(){
        return new ThemeColor(Color.GRAY);
    }

    @Override
    public ThemeColor getNotificationTitleColor(){
        return new ThemeColor(Color.GRAY);
    }
    
    @Override
    public Drawable getTakeoffIcon(){
        // Each notification icon loads its disconnected high-contrast drawable; getDrawable
        // returns a new instance per call.
        return context.getResources().getDrawable(R.drawable.notification_takeoff_high_contrast_disconnected);
    }

    @Override
    public Drawable getLandingIcon(){
        return context.getResources().getDrawable(R.drawable.notification_landing_high_contrast_disconnected);
    }

    @Override
    public Drawable getLowBatteryIcon(){
        return context.getResources().getDrawable(R.drawable.notification_battery_high_contrast_disconnected);
    }    
}
