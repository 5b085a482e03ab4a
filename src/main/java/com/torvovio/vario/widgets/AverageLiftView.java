/*
 * Shows the average lift as a number widget with at most one decimal. It is fed by a local
 * broadcast receiver that lives between attach and detach from the window. Each measurement clamps
 * tiny negative readings to zero, formats the value, marks the widget connected on its first
 * receipt and requests a new layout. While the shared preference says no dongle is connected,
 * getValue returns a demo lift instead. Units and minimum characters are reloaded from the lift
 * unit factory before each measure and draw pass.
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

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AverageLiftView extends NumberView
{
	private static final double  DEMO_AVERAGE_LIFT = 4.2d;
	private FbLogger logger = FbLogger.getLogger(getContext(), AverageLiftView.class.getSimpleName());
	private MeasurementReceiver measurementReceiver = null;
	
	public AverageLiftView(Context context)
	{
		super(context);
		setUpView();
	}
	
	public AverageLiftView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setUpView();
	}

	private void setUpView()
	{
		title = context.getString(R.string.average_lift);
		value = "0.0";
	}
	
	@Override
	public String getValue()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		/* Without a connected dongle a demo lift value is shown. */
		if (!pref.getBoolean("has_dongle_connected", false))
		{
			// The pattern prints at most one decimal and no trailing zero, so 4.2 shows as "4.2"
			// and 3.0 would show as "3".
			return new DecimalFormat("#.#").format(DEMO_AVERAGE_LIFT);
		}
		
		return super.getValue();
	}

	private void registerLiftReceiver()
	{
		IntentFilter intentFilter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
		measurementReceiver = new MeasurementReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, intentFilter);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		units = liftUnitFactory.getLiftUnits();
		minCharacters = liftUnitFactory.getMinimumLiftCharacters();
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		units = liftUnitFactory.getLiftUnits();
		minCharacters = liftUnitFactory.getMinimumLiftCharacters();
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void unregisterLiftReceiver()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		registerLiftReceiver();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		logger.info("Average Lift unregistering for changes");
		super.onDetachedFromWindow();
		unregisterLiftReceiver();
	}
	
	private class MeasurementReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without this extra reads as 0. Values strictly between -0.1 and 0 are
			// then forced to 0, so -0.05 shows as "0" while -0.1 stays "-0.1".
			double lift = intent.getDoubleExtra("com.torvovio.vario.intent.extra.AVERAGE_LIFT", 0f);
			
			/* If the lift is at most -0.1 or at least zero then we'll show it. */
			if (lift <= -0.1 || lift >= 0)
			{
			}
			else
			{
				/* Small negative values are shown as zero. */
				lift = 0;
			}
			
			if (!connected)
			{
				connected = true;
				setConnected(true);
			}
			NumberFormat formatter = new DecimalFormat("#.#");     
			setValue(formatter.format(lift));
			
			// The formatted text can change length, for example from "0" to "-1.3", so a new
			// layout pass lets onMeasure size the view for the new value.
			requestLayout();
		}
	}
}
