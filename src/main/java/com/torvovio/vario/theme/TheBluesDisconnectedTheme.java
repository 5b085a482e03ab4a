/*
 * Supplies fixed colours, background gradients and drawable resources for one of the four theme
 * pairs that ThemeManager registers: the one it builds for theme id 3 when the connected flag is
 * false. ThemeManager creates it by reflection and forwards every getter call to it, so each
 * method here answers one display question with a constant. Each getter builds a new object or
 * looks the drawable up again on every call. Several groups return identical values: the lift
 * fills, the altitude history components, and battery low and high.
 */
package com.torvovio.vario.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torvovio.vario.R;

public class TheBluesDisconnectedTheme implements ITheme {

  /**
   * Used only to reach the app resources when a drawable getter is called.
   */
  private final Context context;

  /**
   * ThemeManager finds this constructor with getConstructor(Context.class) and calls newInstance,
   * so it must stay public and take exactly one Context. A changed signature makes creation fail,
   * and that failure is only logged.
   */
  public TheBluesDisconnectedTheme(Context context) {
    this.context = context;
  }

  /* ***********************************************
   * Background - Gradient, grid and surround
   * ***********************************************/

  @Override
  public GradientDrawable getBackgroundGradient() {
    // Opaque greys: Orientation.BOTTOM_TOP puts the first colour 0x0f0f0f at the bottom and the
    // slightly lighter 0x191919 at the top. A new drawable is returned on each call, so a caller
    // changing its bounds or state does not affect other callers.
    return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.argb(255, 0x0f, 0x0f, 0x0f), Color.argb(255, 0x19, 0x19, 0x19) });
  }

  @Override
  public Drawable getBackgroundGrid() {
    // Loads the drawable from resources on each call rather than caching it.
    return this.context.getResources().getDrawable(R.drawable.background_the_blues_grid_disconnected);
  }

  @Override
  public Drawable getBackgroundScreenSurround() {
    return this.context.getResources().getDrawable(R.drawable.screen_border_disconnected_the_blues);
  }

  /* ***********************************************
   * Foreground - Value, title and title underline
   * ***********************************************/

  @Override
  public ThemeColor getValueColor() {
    return new ThemeColor(64, 75, 203, 226);
  }

  @Override
  public ThemeColor getTitleColor() {
    return new ThemeColor(127, 0, 160, 255);
  }

  @Override
  public ThemeColor getTitleUnderlineColor() {
    return new ThemeColor(128, 255, 255, 255);
  }

  /* ***********************************************
   * Battery icons
   * ***********************************************/

  @Override
  public int getPhoneIconResourceId() {
    return R.drawable.phone_battery_disconnected_the_blues;
  }

  @Override
  public int getDongleIconResourceId() {
    return R.drawable.dongle_battery_disconnected_the_blues;
  }

  /**
   * The low and high battery colours return the same value in this theme.
   */
  @Override
  public ThemeColor getBatteryLowColor() {
    return new ThemeColor(127, 0, 160, 255);
  }

  @Override
  public ThemeColor getBatteryHighColor() {
    return new ThemeColor(127, 0, 160, 255);
  }

  /* ***********************************************
   * Lift meter colours
   * ***********************************************/

  @Override
  public ThemeColor getLiftMiddleColor() {
    // The middle colour differs from the four lift fill colours below, which all share one value.
    return new ThemeColor(127, 238, 231, 221);
  }

  @Override
  public ThemeColor getLiftPositiveHighColor() {
      return new ThemeColor(127, 75, 203, 226);
  }

  @Override
  public ThemeColor getLiftPositiveLowColor() {
      return new ThemeColor(127, 75, 203, 226);
  }

  @Override
  public ThemeColor getLiftNegativeHighColor() {
      return new ThemeColor(127, 75, 203, 226);
  }

  @Override
  public ThemeColor getLiftNegativeLowColor() {
      return new ThemeColor(127, 75, 203, 226);
  }

  @Override
  public ThemeColor getLiftTickColor() {
      return new ThemeColor(128, 255, 255, 255);
  }

    /* ***********************************************
   * Altitude History colours
   * ***********************************************/

  /**
   * Colour of the altitude history component line when above zero
   */
  @Override
  public ThemeColor getAltitudeHistoryPositiveHighColor() {
    // All four component colours for the altitude history return the same value; only the axis and
    // trace colours differ.
    return new ThemeColor(127, 75, 203, 226);
  }

  @Override
  public ThemeColor getAltitudeHistoryPositiveLowColor() {
    return new ThemeColor(127, 75, 203, 226);
  }

  /**
   * Colour of the altitude history component line when below zero
   */
  @Override
  public ThemeColor getAltitudeHistoryNegativeHighColor() {
    return new ThemeColor(127, 75, 203, 226);
  }

  @Override
  public ThemeColor getAltitudeHistoryNegativeLowColor() {
    return new ThemeColor(127, 75, 203, 226);
  }

  /**
   * The colour of the axis lines
   */
  @Override
  public ThemeColor getAltitudeHistoryAxisColor() {
    return new ThemeColor(128, 255, 255, 255);
  }

  /**
   * The colour of the altitude history trace line
   */
  @Override
  public ThemeColor getAltitudeHistoryTraceColor() {
    return new ThemeColor(127, 3, 91, 165);
  }

  /* ***********************************************
   * Notifications colours
   * ***********************************************/

  @Override
  public GradientDrawable getNotificationGradient() {
    // Same colours and direction as the background gradient, built as a separate instance.
    return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.argb(255, 0x0f, 0x0f, 0x0f), Color.argb(255, 0x19, 0x19, 0x19) });
  }

  @Override
  public ThemeColor getNotificationBorderColor() {
    return new ThemeColor(64, 75, 203, 226);
  }

  @Override
  public ThemeColor getNotificationTitleColor() {
    return new ThemeColor(64, 75, 203, 226);
  }

  @Override
  public Drawable getTakeoffIcon() {
    // Each notification icon getter fetches a fresh drawable from resources on each call.
    return this.context.getResources().getDrawable(R.drawable.notification_takeoff_theblues_disconnected);
  }

  @Override
  public Drawable getLandingIcon() {
    return this.context.getResources().getDrawable(R.drawable.notification_landing_theblues_disconnected);
  }

  @Override
  public Drawable getLowBatteryIcon() {
    return this.context.getResources().getDrawable(R.drawable.notification_battery_theblues_disconnected);
  }
}
