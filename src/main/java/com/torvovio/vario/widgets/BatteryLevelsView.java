package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.theme.ThemeManager;

/**
 * Draws the phone battery to the left of the middle and the dongle battery to the right, each as a
 * row of blocks whose count and color follow the percentage.
 */
public class BatteryLevelsView extends WidgetBaseView
{
	public static final String TAG = "BatteryLevelsView";
	
	/* 55% */
	private static final int DEMO_DEVICE_BATTERY = 55;
	/* 85% */
	private static final int DEMO_DONGLE_BATTERY = 85;
	/**
	 * These defaults are used unless the Title or Block styleable sets them.
	 */
	private static final int DEFAULT_CHAMFER_SIZE = 12;
	private static final int DEFAULT_BLOCK_HEIGHT = 20;
	private static final int DEFAULT_BLOCK_WIDTH = 20;
	private static final int DEFAULT_HORIZONTAL_BLOCK_SPACING = 5;
	
	private static final int UNDERLINE_GAP = 10;
	private static final int ICON_MARGIN = 10;
	
	/* How wide the icon will be for the edit mode.*/
	private static final int EDIT_MODE_ICON_WIDTH = 10;
	private FbLogger logger = FbLogger.getLogger(getContext(), BatteryLevelsView.class.getSimpleName());

	/* The device -> cell connection status receiver. */
	private CellStatusReceiver	connectionStatusReceiver	= null;

	/* Receiver for device battery status EXTRAS */
	private PowerConnectionReceiver	powerConnectionReceiver	= null;

	/* Dimensions and size of view elements. */
	private int						chamferSize				= DEFAULT_CHAMFER_SIZE;
	private int						blockHeight				= DEFAULT_BLOCK_HEIGHT;
	private int						blockWidth				= DEFAULT_BLOCK_WIDTH;
	private int						horizontalBlockSpacing	= DEFAULT_HORIZONTAL_BLOCK_SPACING;

	/* Cached icons. */
	Bitmap							phoneIcon				= null;
	Bitmap							dongleIcon				= null;

	/* The last known state of the cell dongle connection. */
	private boolean					connected				= false;

	private ThemeManager themeManager = null;
	
	// Paints
	private Paint					underlinePaint			= null;
	private Paint					blockPaint				= null;
	/* The width of a battery bar block including its spacing. */
	private int						blockDrawWidth;
	/* The max number of blocks that can be drawn for each battery. */
	private Integer					maxBlockCount			= null;

	/* Levels of devices */
	private int						deviceBattery			= 0;
	private int						dongleBattery			= 0;
	
	protected final Context context;
	
	public BatteryLevelsView(Context context)
	{
		super(context);
		this.context = context;
		initialize();
	}

	public BatteryLevelsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Title);
		if (typedArray.hasValue(R.styleable.Title_chamferSize))
		{
			chamferSize = typedArray.getInteger(R.styleable.Title_chamferSize, DEFAULT_CHAMFER_SIZE);
		}
		typedArray.recycle();

		typedArray = context.obtainStyledAttributes(attrs, R.styleable.Block);
		if (typedArray.hasValue(R.styleable.Block_blockHeight))
		{
			blockHeight = typedArray.getInteger(R.styleable.Block_blockHeight, DEFAULT_BLOCK_HEIGHT);
		}
		if (typedArray.hasValue(R.styleable.Block_blockWidth))
		{
			blockWidth = typedArray.getInteger(R.styleable.Block_blockWidth, DEFAULT_BLOCK_WIDTH);
		}
		if (typedArray.hasValue(R.styleable.Block_blockHorizontalSpacing))
		{
			horizontalBlockSpacing = typedArray.getInteger(R.styleable.Block_blockHorizontalSpacing, DEFAULT_HORIZONTAL_BLOCK_SPACING);
		}
		typedArray.recycle();

		initialize();
	}

	private void initialize()
	{
		setTag(TAG);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(isInEditMode() || !pref.getBoolean("has_dongle_connected", false))
		{
			/* Demo values for the layout editor or when no dongle is connected. */
			deviceBattery = DEMO_DEVICE_BATTERY;
			dongleBattery = DEMO_DONGLE_BATTERY;
		}
		
		// This must be computed after the attributes are read, because every block's x offset uses
		// it. With the defaults it is 20 + 5 = 25.
		blockDrawWidth = blockWidth + horizontalBlockSpacing;

		themeManager = new ThemeManager(context);
		
		// The paints and icons must exist before any measure or draw, since onMeasure and onDraw
		// read phoneIcon without a null check.
		setupPaints();
		refreshConnectedState();

	}

	private void setupPaints()
	{
		underlinePaint = new Paint();
		underlinePaint.setColor(themeManager.getTitleUnderlineColor().getColor());
		underlinePaint.setStrokeWidth(2);
		underlinePaint.setStyle(Paint.Style.STROKE);
		underlinePaint.setAntiAlias(true);

		blockPaint = new Paint();
		blockPaint.setAntiAlias(true);
	}

	@Override
	public void refreshNormalParams()
	{
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) getLayoutParams();
		setNormalParams(rlp.width, rlp.height);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		/* If the parcelable state is not of the SavedState then it's set to default. */
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
		}
		else
		{
			SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			/* We use these values to cache device battery status across orientation changes, etc. */
			deviceBattery = savedState.deviceBattery;
			dongleBattery = savedState.dongleBattery;
		}
	}

	/**
	 * This is used to show when the device loses connection to the cell dongle.
	 */
	private void registerCellStatusReceiver()
	{
		/*
		 * Register to receive connection status updates from the service.
		 */
		IntentFilter intentFilter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
		connectionStatusReceiver = new CellStatusReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(connectionStatusReceiver, intentFilter);
	}

	private void registerPowerConnectionReceiver()
	{
		logger.fine("Registering to receive device battery levels");
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		powerConnectionReceiver = new PowerConnectionReceiver();
		context.registerReceiver(powerConnectionReceiver, intentFilter);
	}

	private void unregisterCellStatusReceiver()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionStatusReceiver);
	}

	private void unregisterPowerConnectionReceiver()
	{
		logger.fine("Unregistering to receive device battery levels");
		context.unregisterReceiver(powerConnectionReceiver);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// getWidth() is 0 before the first layout, so on the first pass minw is just the padding.
		int minw = getPaddingLeft() + getPaddingRight() + getWidth();
		int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
		
		/* So we set the height here. */
		int minh =0;
		
		if(isInEditMode())
		{
			/* Fixed height for the layout editor. */
			minh = 50;
		}
		else
		{
			/* This height is the phone icon height plus margin and padding. */
			minh = (phoneIcon.getHeight() + ICON_MARGIN) + getPaddingBottom() + getPaddingTop();
		}
		
		// Takes the smaller value, so the height never exceeds the icon height plus margin and
		// padding, even if the parent offers more.
		int h = Math.min(MeasureSpec.getSize(heightMeasureSpec), minh);
		
		setMeasuredDimension(w, h);
	}

	private void updateDeviceVoltage(Intent intent)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(isInEditMode() || !pref.getBoolean("has_dongle_connected", false))
		{
			deviceBattery = DEMO_DEVICE_BATTERY;
		}
		else
		{
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	        // With level 45 and scale 50 this gives 90. The multiply comes before the divide so
	        // the integer division does not truncate to 0. A missing scale reads as -1.
	        deviceBattery = (level * 100) / scale;
	        
		}
		logger.fine("deviceBattery: " + deviceBattery);
        invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Icons are decoded again on every draw so that a theme change from setConnected shows up
		// on the next invalidate.
		refreshConnectedState();

		/*
		 * Draw the top title underline.
		 */
		/* The top horizontal line. */
		canvas.drawLine(chamferSize, 0, getWidth() - chamferSize, 0, underlinePaint);
		/* The left chamfer. */
		canvas.drawLine(0, 0 + chamferSize, chamferSize, 0, underlinePaint);
		/* The right chamfer. */
		canvas.drawLine(getWidth() - chamferSize, 0, getWidth(), chamferSize, underlinePaint);

		/*
		 * Draw the battery levels.
		 */
		/* Get the horizontal middle. */
		int horizontalMiddle = getWidth() / 2;
		// This is the vertical center of the block row. With a 40px icon it is 20 + 10 = 30.
		int verticalMiddle = isInEditMode() ? (EDIT_MODE_ICON_WIDTH + ICON_MARGIN) : ((phoneIcon.getHeight() / 2) + ICON_MARGIN);

		int dongleBatteryWidth = getBlockWidthCount(dongleBattery);
		/* Dongle icon - to the right of the middle. */
		if (!isInEditMode())
		{
			canvas.drawBitmap(dongleIcon, horizontalMiddle + ICON_MARGIN, ICON_MARGIN, null);
		}

		if (dongleBatteryWidth > 0)
		{
			int color = getColor(dongleBattery);
			blockPaint.setColor(color);
			blockPaint.setShadowLayer(8, 0, 0, color);
			// Draw from the left top to the right bottom, from the middle to the right.
			for (int i = 0; i < dongleBatteryWidth; i++)
			{
				canvas.drawRect(
						horizontalMiddle + ICON_MARGIN + ICON_MARGIN + dongleIcon.getWidth() + blockDrawWidth * i,
						verticalMiddle - (blockHeight / 2),
						horizontalMiddle + ICON_MARGIN + ICON_MARGIN + dongleIcon.getWidth() + blockDrawWidth * i + blockWidth,
						verticalMiddle - (blockHeight / 2) + blockHeight,
						blockPaint);
			}
		}

		// Draw the device battery.
		int deviceBatteryWidth = getBlockWidthCount(deviceBattery);
		/* Phone icon - to the left of the middle. */
		if (!isInEditMode())
		{
			canvas.drawBitmap(phoneIcon, horizontalMiddle - ICON_MARGIN - phoneIcon.getWidth(), ICON_MARGIN, null);
		}

		if (deviceBatteryWidth > 0)
		{
			int color = getColor(deviceBattery);
			blockPaint.setColor(color);
			blockPaint.setShadowLayer(8, 0, 0, color);
			// Draw from the right to the left.
			for (int i = 0; i < deviceBatteryWidth; i++)
			{
				canvas.drawRect(
						horizontalMiddle - ICON_MARGIN - ICON_MARGIN - phoneIcon.getWidth() - blockDrawWidth - blockDrawWidth * i,
						verticalMiddle - (blockHeight / 2),
						horizontalMiddle - ICON_MARGIN - ICON_MARGIN - phoneIcon.getWidth() - blockDrawWidth - blockDrawWidth * i + blockWidth,
						verticalMiddle - (blockHeight / 2) + blockHeight,
						blockPaint);
			}
		}
	}

	private int getBlockWidthCount(int percentage)
	{
		if (isInEditMode())
		{
			// (total width - 10 - 10 - 40)/2
			maxBlockCount = (getWidth() - ICON_MARGIN - ICON_MARGIN - 40) / 2 / blockDrawWidth;
		}
		else
		{
			// (total width - width of phone icon - width of dongle icon - 40)/2
			maxBlockCount = (getWidth() - phoneIcon.getWidth() - dongleIcon.getWidth() - 40) / 2 / blockDrawWidth;
		}

		// Integer math rounds down, so 55% of 6 blocks gives 3. Any percentage below
		// 100/maxBlockCount draws no blocks.
		int blockWidthCount = maxBlockCount * percentage / 100;

		return blockWidthCount;
	}

	private void refreshConnectedState()
	{
		underlinePaint.setColor(themeManager.getTitleUnderlineColor().getColor());
		phoneIcon = BitmapFactory.decodeResource(getResources(), themeManager.getPhoneIconResourceId());
		dongleIcon = BitmapFactory.decodeResource(getResources(), themeManager.getDongleIconResourceId());
	}

	/**
	 * Interpolates hue, saturation and brightness linearly between the low and high battery
	 * colors. 100% gives the high color and 0% gives the low color.
	 */
	private int getColor(int percentage)
	{
		/* Set up the colors. */
		float top_h = themeManager.getBatteryHighColor().getHSB().h;
		float top_s = themeManager.getBatteryHighColor().getHSB().s;
		float top_b = themeManager.getBatteryHighColor().getHSB().b;
		float bottom_h = themeManager.getBatteryLowColor().getHSB().h;
		float bottom_s = themeManager.getBatteryLowColor().getHSB().s;
		float bottom_b = themeManager.getBatteryLowColor().getHSB().b;

		float delta_h = bottom_h - top_h;
		float delta_s = bottom_s - top_s;
		float delta_b = bottom_b - top_b;

		/* The missing percentage as a decimal (e.g., 0.25 for 75%). */
		float deltaDecimal = 1 - ((float) percentage / 100);

		/* Add in the delta. */
		top_h = top_h + (delta_h * deltaDecimal);
		top_s = top_s + (delta_s * deltaDecimal);
		top_b = top_b + (delta_b * deltaDecimal);

		int color = Color.HSVToColor(new float[] { top_h, top_s, top_b });

		return color;
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		/* Superclass or we wouldn't have other saved state. */
		Parcelable superState = super.onSaveInstanceState();

		SavedState savedState = new SavedState(superState);
		/* Device battery levels to save across layout changes. */
		savedState.deviceBattery = deviceBattery;
		savedState.dongleBattery = dongleBattery;

		return savedState;
	}

	public class PowerConnectionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateDeviceVoltage(intent);
		}
	}

	/**
	 * Holds the two battery levels across a restore, also when this object is parcelled.
	 */
	static class SavedState extends BaseSavedState
	{
		SavedState(Parcelable superState)
		{
			super(superState);
		}

		int	deviceBattery, dongleBattery;

		private SavedState(Parcel in)
		{
			super(in);
			deviceBattery = in.readInt();
			dongleBattery = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(deviceBattery);
			out.writeInt(dongleBattery);
		}

		public static final Creator<SavedState>	CREATOR	= new Creator<SavedState>()
														{
															public SavedState createFromParcel(Parcel in)
															{
																return new SavedState(in);
															}

															public SavedState[] newArray(int size)
															{
																return new SavedState[size];
															}
														};
	}

	private class CellStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any status other than "connected" is treated as disconnected.
			if (intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"))
			{
				String status = intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS");
				logger.fine("Batt rx " + intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"));
				if (status.equals("connected"))
				{
					connected = true;
				}
				else
				{
					connected = false;
				}
				
				themeManager.setConnected(connected);
			}
			
			if (intent.hasExtra("com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE"))
			{
				// A battery percentage also marks the dongle as connected, even when there is no
				// status extra.
				dongleBattery = intent.getIntExtra("com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE", -1);
				connected = true;
				themeManager.setConnected(connected);
			}
			
			invalidate();
		}
	}
	
	/**
	 * The receivers are registered only while the view is in a window. The power receiver is
	 * registered on the Context itself, so until then it keeps the view reachable.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		registerCellStatusReceiver();
		registerPowerConnectionReceiver();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		unregisterCellStatusReceiver();
		unregisterPowerConnectionReceiver();
		themeManager.release();
		super.onDetachedFromWindow();
	}

}
