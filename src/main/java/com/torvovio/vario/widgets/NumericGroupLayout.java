/*
 * Hosts four numeric readouts (altitude, time, current lift and average lift) and swaps them
 * between a normal and a maximum layout, each inflated from its own resource. Every swap saves
 * each readout's connected flag and value, replaces the child tree, then finds the new readouts by
 * id and restores them, so the shown numbers carry over. The IWidgetParams methods change the
 * layout params to suit the orientation or full-screen display. A double tap is passed to the tap
 * listener together with TAG, and content is first inflated by setTapListener, or at once in the
 * layout editor.
 */
package com.torvovio.vario.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.listeners.ITapListener;

/**
 * Extension of {@link LinearLayout} that includes required formatting constructs in response to the provided 
 * {@link IWidgetParams} interface.
 */
public class NumericGroupLayout extends LinearLayout implements IWidgetParams
{   
	/**
	 * Set as this view's tag and passed to the tap listener as the source of a double tap.
	 */
	public static final String TAG = "NumericGroupLayout";
	
	private FbLogger logger = null;
	
	// Maximum and normal view control
	private ViewGroup.LayoutParams normalParams = null;
	
	// Gesture detector
	private GestureDetector gestureDetector = null;
	
	private ITapListener tapListener = null;
	
	// Widget elements
	private AltitudeView altitudeView = null;
	private TimeView timeView = null;
	
	private LiftView largeLiftView = null;
	
	private AverageLiftView averageLiftView = null;
	
	private final Context context;
	

	public NumericGroupLayout(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
		this.logger = new FbLogger(context, NumericGroupLayout.class.getSimpleName());

		this.context = context;
		
		this.setUpView();
	}
	
	private void setUpView()
	{
		this.setClickable(true);
		this.setTag(NumericGroupLayout.TAG);
		
		// Every touch event goes to the gesture detector, and its result becomes the touch
		// listener's return value.
		this.gestureDetector = new GestureDetector(context, new GestureListener());
		this.setOnTouchListener(new View.OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
            	return NumericGroupLayout.this.gestureDetector.onTouchEvent(event);
            }
        });
		
		// No tap listener is set in the layout editor, so the normal layout is inflated here to
		// give the preview some content.
		if (this.isInEditMode())
		{
			this.setNormalView();
		}
	}
	
	/**
	 * A convenience method to change to the normal view without losing any of the view elements state
	 */
	private void setNormalView()
	{
		WidgetState altitude = new WidgetState();
		WidgetState time = new WidgetState();
		WidgetState maxAltitude = new WidgetState();
		WidgetState lift = new WidgetState();
		WidgetState maxLift = new WidgetState();
		WidgetState avgLift = new WidgetState();
		
		// State must be saved before removeAllViews, while the fields still point at the old
		// readouts.
		this.saveWidgetStatus(altitude, maxAltitude, lift, maxLift, avgLift, time);
		
		/**
		 * Replace the normal layout
		 */
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so addView gives the child this layout's default params.
		View v = inflater.inflate(R.layout.numerics_normal, null);
		this.addView(v);
		
		// Finds the readouts again in the new tree and puts back their flags and values.
		this.restoreWidgetStatus(altitude, maxAltitude, lift, maxLift, avgLift, time);
	}
	
	private void setMaximumView()
	{
		WidgetState altitude = new WidgetState();
		WidgetState time = new WidgetState();
		WidgetState maxAltitude = new WidgetState();
		WidgetState lift = new WidgetState();
		WidgetState maxLift = new WidgetState();
		WidgetState avgLift = new WidgetState();
		this.saveWidgetStatus(altitude, maxAltitude, lift, maxLift, avgLift, time);
		
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.numerics_maximum, null);

		// Inflating with no parent drops the params of the layout root, so wrap-content params are
		// set here explicitly.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.WRAP_CONTENT, 
												RelativeLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		this.addView(v);
		
		this.restoreWidgetStatus(altitude, maxAltitude, lift, maxLift, avgLift, time);
		
		this.requestLayout();
	}
	
	/**
	 * Copies the flag and value from each readout that exists. A missing time readout gets "00:00"
	 * and a missing average lift gets "0"; other missing readouts keep the WidgetState defaults.
	 * Before the first inflation every field is null, so these defaults seed the first layout.
	 */
	private void saveWidgetStatus(WidgetState normalAltitude, WidgetState normalMaxAltitude, WidgetState normalLift, 
						          WidgetState normalMaxLift, WidgetState normalAvgLift, WidgetState normalTime)
	{
		if (this.altitudeView != null)
		{
			normalAltitude.connected = this.altitudeView.isConnected();
			normalAltitude.value = this.altitudeView.getValue();
		}
		if (this.timeView != null)
		{
			normalTime.connected = this.timeView.isConnected();
			normalTime.value = this.timeView.getValue();
		}
		else
		{
			normalTime.value = "00:00";
		}
		if (this.largeLiftView != null)
		{
			normalLift.connected = this.largeLiftView.isConnected();
			normalLift.value = this.largeLiftView.getValue();
		}
		if (this.averageLiftView != null)
		{
			normalAvgLift.connected = this.averageLiftView.isConnected();
			normalAvgLift.value = this.averageLiftView.getValue();
		}
		else
		{
			normalAvgLift.value = "0";
		}
	}
	
	private void restoreWidgetStatus(WidgetState normalAltitude, WidgetState normalMaxAltitude, WidgetState normalLift, 
			                         WidgetState normalMaxLift, WidgetState normalAvgLift, WidgetState normalTime)
	{
		// A readout absent from the new layout leaves its field null, and its saved state is
		// dropped.
		this.altitudeView = (AltitudeView)this.findViewById(R.id.altitude);
		if (this.altitudeView != null)
		{
			this.altitudeView.setConnected(normalAltitude.connected);
			this.altitudeView.setValue(normalAltitude.value);
		}
		
		this.timeView = (TimeView)this.findViewById(R.id.time);
		if (this.timeView != null)
		{
			this.timeView.setConnected(normalTime.connected);
			this.timeView.setValue(normalTime.value);
		}
		
		this.largeLiftView = (LiftView)this.findViewById(R.id.current_lift);
		if (this.largeLiftView != null)
		{
			this.largeLiftView.setConnected(normalLift.connected);
			this.largeLiftView.setValue(normalLift.value);
		}
		
		this.averageLiftView = (AverageLiftView)this.findViewById(R.id.average_lift);
		if (this.averageLiftView != null)
		{
			this.averageLiftView.setConnected(normalAvgLift.connected);
			this.averageLiftView.setValue(normalAvgLift.value);
		}
	}
	
	/**
	 * Portrait fills the width and wraps the height; landscape wraps the width and fills the
	 * height.
	 */
	private void refreshLayoutOrientation()
    {
		Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	this.logger.fine("Setting normal to w=FILL, h=WRAP (Portrait)");
        	this.setNormalParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
        else
        {
        	this.logger.fine("Setting normal to w=WRAP, h=FILL (Landscape)");
        	this.setNormalParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        }
    }
	
	//
	// Implement IWidgetParams
	//
	@Override
	public void refreshNormalParams()
	{
		this.refreshLayoutOrientation();
	}
	
	@Override
	public void setNormalParams(int width, int height)
	{
		// Edits the current LayoutParams object in place and keeps it as the normal params, so the
		// view must already have layout params.
		this.normalParams = this.getLayoutParams();
		(this.normalParams).width = width;
		(this.normalParams).height = height;
	}
	
	@Override
	public void showMaximumSize()
	{
		this.setMaximumView();
		
		// The cast needs a RelativeLayout parent, and the object edited here may be the one held
		// as normalParams.
		RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
		newParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		newParams.height = RelativeLayout.LayoutParams.FILL_PARENT;		
		this.setLayoutParams(newParams);	
		this.setVisibility(View.VISIBLE);	
	}
	
	@Override
	public void showNormalSize()
	{
		this.setNormalView();
		// The orientation sizes are written again because showMaximumSize may have set fill-parent
		// on the same params object.
		this.refreshLayoutOrientation();
		this.setLayoutParams(this.normalParams);
		this.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void hide()
	{
		// GONE, unlike INVISIBLE, also frees the space the view took in its parent's layout.
		this.setVisibility(View.GONE);
	}
	
	public void setTapListener(ITapListener listener)
	{
		// Besides storing the listener, this sizes the view for the current orientation and
		// inflates the normal layout.
		this.tapListener = listener;
		this.refreshLayoutOrientation();
		this.setNormalView();
	}
	
	@Override
	public void setConnected(boolean status)
	{
		// Each readout is looked up again by id so the call reaches whichever layout is current.
		this.altitudeView = (AltitudeView)this.findViewById(R.id.altitude);
		if (this.altitudeView != null)
		{
			this.altitudeView.setConnected(status);
		}
		this.timeView = (TimeView)this.findViewById(R.id.time);
		if (this.timeView != null)
		{
			this.timeView.setConnected(status);
		}
		this.largeLiftView = (LiftView)this.findViewById(R.id.current_lift);
		if (this.largeLiftView != null)
		{
			this.largeLiftView.setConnected(status);
		}
		this.averageLiftView = (AverageLiftView)this.findViewById(R.id.average_lift);
		if (this.averageLiftView != null)
		{
			this.averageLiftView.setConnected(status);
		}
	}
	
	@Override
	public void onResume()
	{
		// Not implemented
	}
	
	@Override
	public void onPause()
	{
		// Not implemented
	}
	
	// 
	// Implement gesture detectors
	//
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Returns true only when a listener received the tap; otherwise the tap is logged and left
		 * unconsumed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			boolean result = false;
			
			if (NumericGroupLayout.this.tapListener == null)
			{
				NumericGroupLayout.this.logger.severe("Cannot act on double tap as listener is null");
			}
			else
			{
				NumericGroupLayout.this.tapListener.onDoubleTap(e, NumericGroupLayout.TAG);
				result = true;
			}
			
			return result;
		}
	}
	
	// Reusable widget state
	private class WidgetState 
	{
		/**
		 * These defaults, disconnected and shown as "--", stay in place for readouts that the old
		 * layout lacked.
		 */
		public boolean connected = false;
		public String value = "--";
	}
}
