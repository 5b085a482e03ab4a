/*
 * Supplies the monochrome, high-contrast look used while connected: a near-white background, black
 * values and ticks, dark gray titles, lift bands and battery colors, and a mid gray altitude
 * history. Every getter builds a fresh ThemeColor, gradient or Drawable on each call, with
 * drawables loaded through the stored Context, so nothing is cached between calls.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

public class BlackWhiteConnectedTheme implements ITheme{
    /**
     * Only the drawable getters use it; every color in this theme is a constant.
     */
    private final Context context;
    
    public BlackWhiteConnectedTheme(Context context){
        this.context = context;
    }
    
    @Override
    public GradientDrawable getBackgroundGradient(){
        // With BOTTOM_TOP the first color sits at the bottom, so this fades from light gray 245 at
        // the bottom to pure white at the top.
        int[] colors = {Color.argb(255,245,245,245),Color.argb(255,255,255,255)};
        
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
    }
    
    @Override
    public Drawable getBackgroundGrid(){
        // Resources.getDrawable returns a new Drawable on each call, so each caller gets its own
        // instance of the connected grid.
        return context.getResources().getDrawable(R.drawable.background_black_and_white_grid_connected);
    }

    @Override
    public Drawable getBackgroundScreenSurround(){
        return context.getResources().getDrawable(R.drawable.screen_border_connected_black_and_white);
    }
    
    @Override
    public ThemeColor getValueColor(){
        return new ThemeColor(Color.BLACK);
    }

    @Override
    public ThemeColor getTitleColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public ThemeColor getTitleUnderlineColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public int getPhoneIconResourceId(){
        // Returns a resource id rather than a Drawable, leaving the loading to the caller.
        return R.drawable.phone_battery_black_and_white;
    }

    @Override
    public int getDongleIconResourceId(){
        return R.drawable.dongle_battery_black_and_white;
    }

    /**
     * Low and high battery both map to dark gray, so the battery level shows no color change in
     * this theme.
     */
    @Override
    public ThemeColor getBatteryLowColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public ThemeColor getBatteryHighColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    /**
     * The lift scale is black at its middle and dark gray at all four ends, so only the middle and
     * the ticks stand out.
     */
    @Override
    public ThemeColor getLiftMiddleColor(){
        return new ThemeColor(Color.BLACK);
    }

    @Override
    public ThemeColor getLiftPositiveHighColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public ThemeColor getLiftPositiveLowColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public ThemeColor getLiftNegativeHighColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public ThemeColor getLiftNegativeLowColor(){
        return new ThemeColor(Color.DKGRAY);
    }

    @Override
    public ThemeColor getLiftTickColor(){
        return new ThemeColor(Color.BLACK);
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveHighColor(){
        // All four altitude history bands share the same mid gray (100, 100, 100), darker than the
        // background but lighter than the black trace and axis.
        return new ThemeColor(Color.argb(255, 100, 100, 100));
    }

    @Override
    public ThemeColor getAltitudeHistoryPositiveLowColor(){
        return new ThemeColor(Color.argb(255, 100, 100, 100));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeHighColor(){
        return new ThemeColor(Color.argb(255, 100, 100, 100));
    }

    @Override
    public ThemeColor getAltitudeHistoryNegativeLowColor(){
        return new ThemeColor(Color.argb(255, 100, 100, 100));
    }

    @Override
    public ThemeColor getAltitudeHistoryAxisColor(){
        return new ThemeColor(Color.BLACK);
    }

    @Override
    public ThemeColor getAltitudeHistoryTraceColor(){
        return new ThemeColor(Color.BLACK);
    }
    
    @Override
    public GradientDrawable getNotificationGradient(){
        // Same colors as getBackgroundGradient, so notifications blend with the main screen.
        int[] colors = {Color.argb(255,245,245,245),Color.argb(255,255,255,255)};
        
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
    }
    
    @Override
    public ThemeColor getNotificationBorderColor(){
        return new ThemeColor(Color.BLACK);
    }

    @Override
    public ThemeColor getNotificationTitleColor(){
        return new ThemeColor(Color.BLACK);
    }
    
    @Override
    public Drawable getTakeoffIcon(){
        // Each notification icon loads its high-contrast connected drawable as a new instance per
        // call.
        return context.getResources().getDrawable(R.drawable.notification_takeoff_high_contrast_connected);
    }

    @Override
    public Drawable getLandingIcon(){
        return context.getResources().getDrawable(R.drawable.notification_landing_high_contrast_connected);
    }

    @Override
    public Drawable getLowBatteryIcon(){
        return context.getResources().getDrawable(R.drawable.notification_battery_high_contrast_connected);
    }    
}
