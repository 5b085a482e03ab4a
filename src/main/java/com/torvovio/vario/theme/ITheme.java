/*
 * Declares every look-up a theme must answer: background drawables, widget and notification
 * colours, and battery and notification icons. A caller holding one ITheme can switch the whole
 * scheme by swapping that instance.
 */
package com.torvovio.vario.theme;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public interface ITheme
{
    GradientDrawable getBackgroundGradient();
    Drawable getBackgroundGrid();
    Drawable getBackgroundScreenSurround();
    ThemeColor getValueColor();
    ThemeColor getTitleColor();
    ThemeColor getTitleUnderlineColor();
    /**
     * These two return resource ids rather than Drawables, so resolving them is left to the
     * caller.
     */
    int getPhoneIconResourceId();
    int getDongleIconResourceId();
    ThemeColor getBatteryLowColor();
    ThemeColor getBatteryHighColor();
    ThemeColor getLiftPositiveLowColor();
    ThemeColor getLiftPositiveHighColor();
    ThemeColor getLiftMiddleColor();
    ThemeColor getLiftNegativeLowColor();
    ThemeColor getLiftNegativeHighColor();
    ThemeColor getLiftTickColor();
    ThemeColor getAltitudeHistoryPositiveHighColor();
    ThemeColor getAltitudeHistoryPositiveLowColor();
    ThemeColor getAltitudeHistoryNegativeHighColor();
    ThemeColor getAltitudeHistoryNegativeLowColor();
    ThemeColor getAltitudeHistoryAxisColor();
    ThemeColor getAltitudeHistoryTraceColor();
    GradientDrawable getNotificationGradient();
    ThemeColor getNotificationBorderColor();
    ThemeColor getNotificationTitleColor();

    /**
     * The implementations shown resolve these three icons through their Context on each call.
     */
    Drawable getTakeoffIcon();
    Drawable getLandingIcon();
    Drawable getLowBatteryIcon();
}
