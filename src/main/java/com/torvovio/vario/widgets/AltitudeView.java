/*
 * Shows the current altitude as a number widget. A local broadcast receiver, registered only while
 * the view is attached to a window, turns each measurement broadcast into the displayed value and
 * marks the widget connected on the first one. While the shared preference says no dongle is
 * connected, getValue returns a fixed demo altitude instead of the last received value. Before
 * each measure and draw pass, the altitude units and minimum character count are re-read from the
 * unit factory, so the parent NumberView lays out and renders with current settings.
 */
package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;

public class AltitudeView extends NumberView
{
	private static final int DEMO_CURRENT_ALTITUDE = 1147;
	
	private FbLogger logger = FbLogger.getLogger(getContext(), AltitudeView.class.getSimpleName());
	
	private MeasurementReceiver	measurementReceiver		= null;

	public AltitudeView(Context context)
	{
		super(context);
		setUpView();
	}

	public AltitudeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setUpView();
	}

	private void setUpView()
	{
		title = context.getString(R.string.current_altitude);
		value = "0";
	}
	
	@Override
	public String getValue()
	{
		// The preference is read on every call, so the demo value gives way to real readings as
		// soon as the preference flips, without re-creating the view.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		/* Without a connected dongle a demo altitude is shown. */
		if (!pref.getBoolean("has_dongle_connected", false))
		{
			return String.valueOf(DEMO_CURRENT_ALTITUDE);
		}
		
		return super.getValue();
	}
	
	private void registerMeasurementReceiver()
	{
		logger.info("Altitude registering for changes");
		IntentFilter intentFilter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
		measurementReceiver = new MeasurementReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, intentFilter);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// These are refreshed here as well as in onMeasure, so a unit change made between passes
		// is picked up before drawing.
		units = altitudeUnitFactory.getAltitudeUnits();
		minCharacters = altitudeUnitFactory.getMinimumAltitudeCharacters();
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		units = altitudeUnitFactory.getAltitudeUnits();
		minCharacters = altitudeUnitFactory.getMinimumAltitudeCharacters();
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void unregisterAltitudeReceiver()
	{
		logger.info("Altitude unregistering for changes");
		LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
	}
	
	/**
	 * The receiver is registered while the view is in a window, so a discarded view no longer
	 * receives measurements or stays reachable from the broadcast manager.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		registerMeasurementReceiver();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		unregisterAltitudeReceiver();
	}
	
	private class MeasurementReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The cast truncates toward zero, so 1147.8 shows as 1147 and -3.9 as -3; a broadcast
			// without the extra gives 0.
			int altitude = (int) intent.getDoubleExtra("com.torvovio.vario.intent.extra.ADJUSTED_ALTITUDE", 0f);

			// Only the first measurement calls setConnected; later ones just update the value.
			if (!connected)
			{
				connected = true;
				setConnected(true);
			}

			setValue(String.valueOf(altitude));
		}
	}
}
