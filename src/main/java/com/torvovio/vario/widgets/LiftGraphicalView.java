/*
 * Draws a vertical lift gauge as rows of coloured blocks stacked above or below a middle block
 * row, with a tick scale to the right that also shows numeric labels when the widget is maximised.
 * Measurement broadcasts feed a lift value, which is clamped to the unit range and turned into a
 * row count when drawing. Status broadcasts and the restored saved state set the connected flag,
 * which switches theme colours, and lift blocks are drawn only while connected. A change to the
 * lift-units preference reloads tick counts and limits from the unit factory. The broadcast
 * receivers and preference listener are registered during initialisation, and both receivers are
 * unregistered when the view leaves its window.
 */
package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.MetricUnitFactory;
import com.torvovio.vario.converters.UnitProvider;
import com.torvovio.vario.listeners.ITapListener;
import com.torvovio.vario.theme.ThemeManager;

public class LiftGraphicalView extends WidgetBaseView implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int DEFAULT_BLOCK_HEIGHT = 10;
	private static final int DEFAULT_BLOCK_WIDTH = 10;
	private static final int DEFAULT_HORIZONTAL_BLOCK_SPACING = 3;
	private static final int DEFAULT_VERTICAL_BLOCK_SPACING = 3;
	private static final int DEFAULT_VALUE_TEXT_SIZE = 55;
	private static final int DEFAULT_MINOR_TICK_WIDTH = 5;
	private static final int DEFAULT_MAJOR_TICK_WIDTH = 20;
	private static final int DEFAULT_UNIT_SPACE_WIDTH = 15;
	private static final int DEFAULT_MAXIMISED_LEFT_PADDING = 50;

	private static final double DEMO_CURRENT_LIFT = 6.5;
	private final static int TICK_LEFT_MARGIN = 5;
	private final static int MIN_BLOCK_WIDTH_COUNT = 7;
	private final static int MIN_BLOCK_HEIGHT_COUNT = 10;

	public static final String TAG="LiftGraphicalView";
	/**
	 * Built in a field initialiser, so it runs before either constructor body; it uses
	 * getContext() because the context field is not yet assigned at that point.
	 */
	private FbLogger logger = FbLogger.getLogger(getContext(), LiftGraphicalView.class.getSimpleName());
	private MeasurementReceiver measurementReceiver = null;
	private CellStatusReceiver connectionStateReceiver = null;
	private GestureDetector gestureDetector = null;
	private ITapListener tapListener = null;

	private Rect valueMinWidthBounds = null;
	private int unitWidth = 0;
	/**
	 * Width reserved for the value labels when maximised; refreshPaintState() recomputes it from
	 * the minimum-lift label's width plus unitSpaceWidth.
	 */
	private Integer maximisedUnitWidth=null;// valueMinWidthBounds.width()+unitSpaceWidth
	private int unitSpaceWidth = DEFAULT_UNIT_SPACE_WIDTH;  // separation space between lift block and horizontal lift value on larger sizes

	private int blockHeight = DEFAULT_BLOCK_HEIGHT;
	private int blockWidth = DEFAULT_BLOCK_WIDTH;
	private int horizontalBlockSpacing = DEFAULT_HORIZONTAL_BLOCK_SPACING;
	private int verticalBlockSpacing = DEFAULT_VERTICAL_BLOCK_SPACING;

	private ThemeManager themeManager = null;
	private Paint blockPaint = null;
	private Paint middlePaint = null;
	private Paint tickPaint = null;
	private Paint valuePaint = null;
	private int valueTextSize = DEFAULT_VALUE_TEXT_SIZE;
	private int maximisedLeftPadding = DEFAULT_MAXIMISED_LEFT_PADDING;
	private int leftPadding = 0;

	private int majorTickCount = 8;
	private int minorTickCount = 4;
	private int minorTickWidth = DEFAULT_MINOR_TICK_WIDTH;
	private int majorTickWidth = DEFAULT_MAJOR_TICK_WIDTH;
	private double maxLift = 4;
	private double minLift = -4;

	private double lift = 0;
 	/**
 	 * Block pitch, including spacing: with the defaults, 10 + 3 = 13 pixels each way. Both are set
 	 * once in initialize(), after the XML attributes have been read.
 	 */
 	private int blockDrawWidth, blockDrawHeight;
	
	private IUnitFactory liftUnitFactory = null;
	
	public LiftGraphicalView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}
	
	public LiftGraphicalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// get params for the lift view
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LiftGraphicalView);
		// Each attribute is read only when present, so the field defaults stay in place otherwise;
		// bad values fail fast with IllegalArgumentException while the view is inflated.
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_maxLift)) {
			maxLift = typedArray.getFloat(R.styleable.LiftGraphicalView_maxLift, 4.0f);
			if (maxLift <= 0) {
				throw new IllegalArgumentException("maxLift must be greater than 0");
			}
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_minLift)) {
			minLift = typedArray.getFloat(R.styleable.LiftGraphicalView_minLift, -4.0f);
			if (minLift >= 0) {
				throw new IllegalArgumentException("minLift must be less than 0");
			}
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_majorTickCount)) {
			majorTickCount = typedArray.getInt(R.styleable.LiftGraphicalView_majorTickCount, 8);
			if (majorTickCount <= 0) {
				throw new IllegalArgumentException("majorTickCount must be greater than 0");
			}
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_majorTickWidth)) {
			majorTickWidth = typedArray.getInt(R.styleable.LiftGraphicalView_majorTickWidth, DEFAULT_MAJOR_TICK_WIDTH);
			if (majorTickWidth <= 0) {
				throw new IllegalArgumentException("majorTickWidth must be greater than 0");
			}
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_minorTickCount)) {
			minorTickCount = typedArray.getInt(R.styleable.LiftGraphicalView_minorTickCount, 4);
			if (minorTickCount <= 0) {
				throw new IllegalArgumentException("minorTickCount must be greater than 0");
			}
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_minorTickWidth)) {
			minorTickWidth = typedArray.getInt(R.styleable.LiftGraphicalView_minorTickWidth, DEFAULT_MINOR_TICK_WIDTH);
			if (minorTickWidth <= 0) {
				throw new IllegalArgumentException("minorTickWidth must be greater than 0");
			}
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_lift)) {
			// setLift clamps against maxLift and minLift as they stand at this point, so it
			// depends on those two attributes having been read first.
			setLift(typedArray.getFloat(R.styleable.LiftGraphicalView_lift, 0.0f));
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_unitSpace)) {
			unitSpaceWidth = typedArray.getInt(R.styleable.LiftGraphicalView_unitSpace, DEFAULT_UNIT_SPACE_WIDTH);
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_textSize)) {
			valueTextSize = typedArray.getInt(R.styleable.LiftGraphicalView_textSize, DEFAULT_VALUE_TEXT_SIZE);
		}
		if (typedArray.hasValue(R.styleable.LiftGraphicalView_maximisedLeftPadding)) {
			maximisedLeftPadding = typedArray.getInt(R.styleable.LiftGraphicalView_maximisedLeftPadding, DEFAULT_MAXIMISED_LEFT_PADDING);
		}
		// TypedArray instances must be recycled before the same variable is reused for the Block
		// styleable.
		typedArray.recycle();


		// get params for block
		typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Block);
		if (typedArray.hasValue(R.styleable.Block_blockHeight)){
			blockHeight = typedArray.getInteger(R.styleable.Block_blockHeight, DEFAULT_BLOCK_HEIGHT);
		}
		if (typedArray.hasValue(R.styleable.Block_blockWidth)){
			blockWidth = typedArray.getInteger(R.styleable.Block_blockWidth, DEFAULT_BLOCK_WIDTH);
		}
		if (typedArray.hasValue(R.styleable.Block_blockHorizontalSpacing)){
			horizontalBlockSpacing = typedArray.getInteger(R.styleable.Block_blockHorizontalSpacing, DEFAULT_HORIZONTAL_BLOCK_SPACING);
		}
		if (typedArray.hasValue(R.styleable.Block_blockVerticalSpacing)) {
			verticalBlockSpacing = typedArray.getInteger(R.styleable.Block_blockVerticalSpacing, DEFAULT_VERTICAL_BLOCK_SPACING);
		}
		typedArray.recycle();


		// create and initialise variables for class
		initialize();
	}

	private void initialize() {
		setTag(TAG);
		setClickable(true);
		// Touches are routed only to the gesture detector, so only the double-tap handled by
		// GestureListener has an effect.
		gestureDetector = new GestureDetector(context, new GestureListener());
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});


		// blocks are drawn with a margin around them
		blockDrawWidth = blockWidth + horizontalBlockSpacing;
		blockDrawHeight = blockHeight + verticalBlockSpacing;

		// ThemeManager must exist before setupPaints() and refreshPaintState(), which read colours
		// from it; refreshUnits() must come before refreshPaintState(), which reads the minimum
		// lift from liftUnitFactory.
		themeManager = new ThemeManager(context);
		refreshUnits();
		setupPaints();
		refreshPaintState();

		registerLiftReceiver();
		registerConnectionChangeReceiver();
		registerForUnitsChange();

		// if no dongle is connected, show a demo lift value
		if (!PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("has_dongle_connected", false)) {
			setLift(DEMO_CURRENT_LIFT);
		}
	}

	private void setupPaints() {
		// font for the scale values
		Typeface standardFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		// Assets are not available in the layout editor, so the sans-serif fallback is used there.
		if (!isInEditMode()) {
			standardFont = Typeface.createFromAsset(context.getAssets(), "fonts/square_block.ttf");
		}

		blockPaint = new Paint();
		blockPaint.setAntiAlias(true);
		middlePaint = new Paint();
		middlePaint.setColor(themeManager.getMiddleColor().getColor());		
		middlePaint.setAntiAlias(true);
    	// The shadow uses the same colour as the paint, which gives the middle row a glow with an
    	// 8-pixel radius.
    	middlePaint.setShadowLayer(8, 0, 0, themeManager.getMiddleColor().getColor());
		tickPaint = new Paint();
		tickPaint.setColor(themeManager.getTickColor().getColor());		
		tickPaint.setAntiAlias(true);
		tickPaint.setStrokeWidth(2);
		valuePaint = new TextPaint();
		valuePaint.setTypeface(standardFont);
		valuePaint.setColor(themeManager.getTickColor().getColor());		
		valuePaint.setAntiAlias(true);
		valuePaint.setTextSize(valueTextSize);
	}
	
	/**
	 * Called whenever the theme's connected state or the units change. It re-applies colours and
	 * re-measures label space.
	 */
	private void refreshPaintState() {
		middlePaint.setColor(themeManager.getMiddleColor().getColor());
		tickPaint.setColor(themeManager.getTickColor().getColor());
		valuePaint.setColor(themeManager.getTickColor().getColor());
		valueMinWidthBounds = new Rect();
		// the minimum lift label is used to size the value column
		String minLiftValue = String.valueOf((int) liftUnitFactory.getMinLift());
		valuePaint.getTextBounds(minLiftValue, 0, minLiftValue.length(), valueMinWidthBounds);
		maximisedUnitWidth = unitSpaceWidth + valueMinWidthBounds.width();
	}

	@Override
	public void refreshNormalParams() {
		// The cast assumes the view sits inside a RelativeLayout; any other parent's params would
		// throw ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
		setNormalParams(params.width, params.height);
	}
	
    @Override
	protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by onSaveInstanceState() are passed straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        // restore the connection state and refresh the paints for it
        connected = ss.connected;
        // Theme colours depend on the connected state, so the paints are refreshed after it is
        // restored.
        themeManager.setConnected(connected);
        refreshPaintState();
    }

	private void registerConnectionChangeReceiver() {
		IntentFilter connectionChangeFilter = new IntentFilter(CellStatusReceiver.BROADCAST_FILTER);
		connectionStateReceiver = new CellStatusReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(connectionStateReceiver, connectionChangeFilter);
	}

	private void registerForUnitsChange() {
		// register ourselves to be notified when the preferences change
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Skipped in the layout editor, matching refreshUnits(), which uses a metric factory
		// there.
		if (!isInEditMode()) sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

	private void refreshUnits() {
		if (!isInEditMode())
			liftUnitFactory = UnitProvider.getLiftUnitFactory(context);
		else
			liftUnitFactory = new MetricUnitFactory(context);

		// Whatever the unit factory returns replaces any tick counts and limits set from XML
		// attributes or setters, since initialize() calls this after the constructor has read
		// them.
		majorTickCount = liftUnitFactory.getGraphicalLiftMajorTickCount();
		minorTickCount = liftUnitFactory.getGraphicalLiftMinorTickCount();
		maxLift = liftUnitFactory.getMaxLift();
		minLift = liftUnitFactory.getMinLift();
	}

	private void unregisterConnectionChangeReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionStateReceiver);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);		
		
		setMeasuredDimension(measuredWidth, measuredHeight);		
	}
	
	private void unregisterLiftReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
        if (specMode == MeasureSpec.EXACTLY) {
            // fixed width set in xml
            result = specSize;
        } else {
        	//calculate the desired width
        	int desiredWidth = blockWidth*MIN_BLOCK_WIDTH_COUNT + horizontalBlockSpacing*(MIN_BLOCK_WIDTH_COUNT-1) + TICK_LEFT_MARGIN + majorTickWidth;
        	
            // UNSPECIFIED and AT_MOST both end up with specSize, unless AT_MOST is smaller than
            // the desired width, in which case the desired width is returned even though it
            // exceeds the limit.
            if (specMode == MeasureSpec.AT_MOST && desiredWidth > specSize) {
                // grow to the desired width when the AT_MOST value is too small
                result = desiredWidth;
            } else {
                result = specSize;
            }
        }
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
        if (specMode == MeasureSpec.EXACTLY) {
            // fixed height set in xml
            result = specSize;
        } else {
        	//calculate the desired height
        	int desiredHeight = blockHeight*MIN_BLOCK_HEIGHT_COUNT + verticalBlockSpacing*(MIN_BLOCK_HEIGHT_COUNT-1);
        	
            if (specMode == MeasureSpec.AT_MOST && desiredHeight > specSize) {
                // grow to the desired height when the AT_MOST value is too small
                result = desiredHeight;
            } else {
                result = specSize;
            }
        }
		return result;
	}
	
	private void registerLiftReceiver() {
		IntentFilter liftFilter = new IntentFilter(MeasurementReceiver.BROADCAST_FILTER);
		measurementReceiver = new MeasurementReceiver();
		LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, liftFilter);
	}

	protected final Context context;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// isMaximised comes from the base class. Only when it is true is room reserved for the
		// labels and the left padding.
		if (isMaximised) {
			// Unboxes maximisedUnitWidth, which refreshPaintState() has already set during
			// initialisation.
			unitWidth = maximisedUnitWidth;
			leftPadding = maximisedLeftPadding;
		} else {
			unitWidth=0;
			leftPadding = 0;
		}

		//draw middle line
		int blockHeightCount = getBlockHeightCount();
		// Top of the middle row. For a height of 127, that is 63 - 10 = 53, so the middle row runs
		// from y 53 to 63.
		int top = getHeight()/2-blockHeight;
		drawLine(canvas, top, middlePaint); 

		//draw lift/sink area
		if (connected) {
			// Number of rows to fill from the current lift; zero draws nothing beyond the middle
			// row.
			int blockCount = getRowCount();
			if(lift>0) {
				int positiveRowTop = top;
				if(blockCount>0) {//don't draw if lift is positive but under the smallest lift value
					// Positive rows stack upward at one block pitch each. Row i has its top at top
					// - 13*i with the defaults, and it is coloured by its position among half the
					// rows that fit.
					for(int i=blockCount; i>0; i--) {
						positiveRowTop = top - blockDrawHeight*i;
						int positiveColor = getPositiveColor(i, blockHeightCount/2);
						blockPaint.setColor(positiveColor);
						blockPaint.setShadowLayer(8, 0, 0, positiveColor);

						drawLine(canvas, positiveRowTop, blockPaint);
					}
				}
			} else {
				if(blockCount>0) {//don't draw if sink is negative but under the highest sink value
					for(int i=blockCount; i>0; i--) {
						int negativeColor = getNegativeColor(i, blockHeightCount/2);
						// Negative rows mirror the positive ones downward from the middle row.
						int negativeRowTop = top + blockDrawHeight*i;
						blockPaint.setColor(negativeColor);
						blockPaint.setShadowLayer(8, 0, 0, negativeColor);

						drawLine(canvas, negativeRowTop, blockPaint);
					}
				}
			}
		}

		// draw ticks
		// this is the vertical scaled number of pixels between each lift unit
		double unitIncrementHeight = ((double)(blockDrawHeight*(blockHeightCount-1)+blockHeight)/(double)(majorTickCount*(minorTickCount+1)));

		// start block drawing x coordinate
		int left = leftPadding + (blockDrawWidth * getBlockWidthCount());
		// draw tick line from the first block drawing x coordinate that doesn't cause a block clip
		int shortRight = left + TICK_LEFT_MARGIN + minorTickWidth;
		int longRight = left + TICK_LEFT_MARGIN + majorTickWidth;

		// Top edge of the scale, drawn as a long tick at y = 1 so it is not clipped.
		canvas.drawLine(left + TICK_LEFT_MARGIN, 1, longRight, 1, tickPaint);

		double majorTickIncrement;
		if(isMaximised) {
			canvas.drawText(String.valueOf((int) liftUnitFactory.getMaxLift()), longRight + unitSpaceWidth, valueMinWidthBounds.height(), valuePaint);
		}

		// Ticks run from 1 to majorTickCount*(minorTickCount+1). Every (minorTickCount+1)-th tick
		// is major, so the last tick always lands on the bottom of the scale.
		for(int i=1; i<=majorTickCount*(minorTickCount+1); i++) {
			int myRight = shortRight;
			// if a major tick
			if(i%(minorTickCount+1)==0) {
				myRight = longRight;
				// draw value
				if(isMaximised) {
					majorTickIncrement = (liftUnitFactory.getMaxLift()-liftUnitFactory.getMinLift())/majorTickCount;
					// Label for a major tick, counting down from the maximum. With a max of 4, a
					// min of -4 and 8 major ticks, the increment is 1, so i = 5 gives 3 and i = 40
					// gives -4.
					int maxLift = (int) (liftUnitFactory.getMaxLift() - (majorTickIncrement * (i / (minorTickCount + 1))));

					// centre
					canvas.drawText(String.valueOf(maxLift), myRight + unitSpaceWidth, (int) (i * unitIncrementHeight) + valueMinWidthBounds.height()/2, valuePaint);
				}
			}
			canvas.drawLine(left + TICK_LEFT_MARGIN, (int)(i*unitIncrementHeight), myRight, (int)(i*unitIncrementHeight), tickPaint);
		}
	}
	
	private void drawLine(Canvas canvas, int top, Paint paint) {
		//draw a row of blocks
		for(int i=0; i<getBlockWidthCount(); i++) {
			// Each block starts one pitch after the previous one and is blockWidth wide; the
			// leftover pitch is the horizontal gap.
			canvas.drawRect(leftPadding + (blockDrawWidth * i), top, leftPadding + (blockDrawWidth * i) + blockWidth, top+blockHeight, paint);
		}
	}
	
	private int getPositiveColor(int currentRow, int rowsAvailable) {
		float top_h = themeManager.getLiftPositiveHighColor().getHSB().h;
		float top_s = themeManager.getLiftPositiveHighColor().getHSB().s;
		float top_b = themeManager.getLiftPositiveHighColor().getHSB().b;

		float bottom_h = themeManager.getLiftPositiveLowColor().getHSB().h;
		float bottom_s = themeManager.getLiftPositiveLowColor().getHSB().s;
		float bottom_b = themeManager.getLiftPositiveLowColor().getHSB().b;
		
		// Blend weight: the row next to the middle (row 1 of 5) gives 0.8, which is weighted
		// toward the high colour, and the outermost row (5 of 5) gives 0, which is exactly the low
		// colour.
		float topDelta = 1f-((float)currentRow/(float)(rowsAvailable));
		
		// Hue and saturation move from the low values toward the high values as the weight grows;
		// brightness does the same, written with its terms the other way round.
		float newHue = bottom_h - ((bottom_h-top_h)*(topDelta));
		float newSaturation = bottom_s - ((bottom_s-top_s)*(topDelta));
		float newBrightness = bottom_b + ((top_b-bottom_b)*(topDelta));

		float hsb[] = new float[3];
		hsb[0] = newHue;
		hsb[1] = newSaturation;
		hsb[2] = newBrightness;
		
		return Color.HSVToColor(hsb);
	}	
	
	private int getNegativeColor(int currentRow, int rowsAvailable) {
		float top_h = themeManager.getLiftNegativeHighColor().getHSB().h;
		float top_s = themeManager.getLiftNegativeHighColor().getHSB().s;
		float top_b = themeManager.getLiftNegativeHighColor().getHSB().b;

		float bottom_h = themeManager.getLiftNegativeLowColor().getHSB().h;
		float bottom_s = themeManager.getLiftNegativeLowColor().getHSB().s;
		float bottom_b = themeManager.getLiftNegativeLowColor().getHSB().b;
		
		// Here the weight grows outward. Row 1 of 5 gives 0.2, and the outermost row gives 1,
		// which yields the low hue together with the high saturation and brightness.
		float topDelta = ((float)currentRow/(float)(rowsAvailable));
		
		float newHue = top_h + ((bottom_h-top_h)*(topDelta));
		float newSaturation = bottom_s + ((top_s-bottom_s)*(topDelta));
		float newBrightness = bottom_b - ((bottom_b-top_b)*(topDelta));

		float hsb[] = new float[3];
		hsb[0] = newHue;
		// need to account for overflow 
		if (hsb[0] >= 360)
			hsb[0] = hsb[0]-360;

		hsb[1] = newSaturation;
		hsb[2] = newBrightness;
		
		return Color.HSVToColor(hsb);
	}	
	
	private int getBlockWidthCount() {
		// Block columns that fit after padding, tick margin, major tick and label width are
		// removed. The extra spacing term accounts for the last block having no gap. For a width
		// of 200 that is (200 - 25 + 3) / 13 = 13 columns.
		return (getWidth()-leftPadding-majorTickWidth-TICK_LEFT_MARGIN-unitWidth+horizontalBlockSpacing)/(blockWidth+horizontalBlockSpacing);
	}
	
	private int getBlockHeightCount() {
		// Whole rows that fit, using the same spare-gap trick: (127 + 3) / 13 = 10.
		return (getHeight()+verticalBlockSpacing)/(blockHeight+verticalBlockSpacing);
	}
	
	private int getRowCount() {
		if(lift==0) return 0;
		
		// The multiply and divide cancel out, so this equals the scale height used for the ticks:
		// 127 pixels for ten rows.
		double niceTop = majorTickCount*(minorTickCount+1) * ((double)(blockDrawHeight*(getBlockHeightCount()-1)+blockHeight)/(double)(majorTickCount*(minorTickCount+1)));  
		double currentWithRange;
		if(lift>0) {
			// Half the scale is scaled by lift as a fraction of maxLift, then truncated to whole
			// rows. A lift of 2 with max 4 gives 63.5 * 0.5 = 31.75, then 31 / 13 = 2 rows.
			currentWithRange = niceTop/2*(lift/maxLift);
			return ((int)currentWithRange)/blockDrawHeight;
		} else {
			currentWithRange = niceTop/2*(Math.abs(lift)/Math.abs(minLift));
			return ((int)currentWithRange)/blockDrawHeight;
		}
	}
	
	/**
	 * Keeps lift within [minLift, maxLift] so the row count never exceeds half the scale, then
	 * requests a redraw.
	 */
	private void setLift(double lift) {
		if(lift>maxLift) {
			this.lift = maxLift;
		} else if(lift<minLift) {
			this.lift = minLift;
		} else {
			this.lift = lift;
		}
		invalidate();
	}
	
	/**
	 * Unlike setLift, these setters only store the value; the next draw or measurement uses it.
	 */
	public void setMaxLift(float maxLift) {
		if(maxLift<=0) throw new IllegalArgumentException("Max lift must be greater than zero");
		this.maxLift = maxLift;
	}
	
	public void setMinLift(float minLift) {
		if(minLift>=0) throw new IllegalArgumentException("Min lift must be less than zero");
		this.minLift = minLift;
	}

	public void setMajorTickCount(int count) {
		if(count<=0) throw new IllegalArgumentException("Major tick count must be greater than zero");
		this.majorTickCount = count;
	}

	public void setMinorTickCount(int count) {
		if(count<=0) throw new IllegalArgumentException("Minor tick count must be greater than zero");
		this.minorTickCount = count;
	}

    @Override
    public void setConnected(boolean connected) {
    	super.setConnected(connected);
        // The theme tracks the connected state for its colour choice, so the paints are refreshed
        // immediately after it changes.
        themeManager.setConnected(connected);
        refreshPaintState();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the lift-units key matters here. Unit limits and label widths change, so the view
		// is recalculated and redrawn.
		if (key.equals("preference_lift_units"))
        {
			refreshUnits();
			refreshPaintState();
			invalidate();
        }	
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		// raise the double tap event for this view
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean result = true;
	    	// Without a registered listener the double tap is logged and reported as unhandled by
	    	// returning false.
	    	if (tapListener == null) {
	    		logger.severe("Cannot act on double tap as listener is null");
	    		result = false;
	    	}
	        else 
	        {
	        	// raise double tap event view for the view that launched it
				tapListener.onDoubleTap(e, TAG);
	        }
	        return result;    		        
	    }
	}
	
	private class CellStatusReceiver extends BroadcastReceiver {
		static final public String BROADCAST_FILTER =  "com.torvovio.vario.intent.action.STATUS";
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if(intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"))
			{
				// Any status text other than "connected" counts as disconnected. The extra's
				// presence is checked, but its value is dereferenced directly.
				connected = intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS").equals("connected");
				themeManager.setConnected(connected);
				refreshPaintState();
				invalidate();
			}
		}
	}
	
	private class MeasurementReceiver extends BroadcastReceiver {
		public static final String BROADCAST_FILTER =  "com.torvovio.vario.intent.action.MEASUREMENT";
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// A missing extra reads as 0.0, which draws no lift rows.
			double lift = intent.getDoubleExtra("com.torvovio.vario.intent.extra.LIFT", 0.0);
			
			setLift(lift);

			// Each measurement reloads the unit factory, so the limits and tick counts follow the
			// current unit setting even without a preference callback.
			liftUnitFactory = UnitProvider.getLiftUnitFactory(ctx);
			majorTickCount 	= liftUnitFactory.getGraphicalLiftMajorTickCount();
			minorTickCount 	= liftUnitFactory.getGraphicalLiftMinorTickCount();
			maxLift 		= liftUnitFactory.getMaxLift();
			minLift 		= liftUnitFactory.getMinLift();
			
			// if a measurement is available we must be connected
			if (!connected)
			{
				connected = true;
			    setConnected(true);				
			}
			
			invalidate();
		}
	}

	public void setTapListener(ITapListener tapListener) {
    	this.tapListener = tapListener;
    }

    /**
     * Carries only the connected flag across state save and restore. The flag is written as an
     * int, 1 for true and 0 for false, and read back in the same position after the superclass
     * state.
     */
    static class SavedState extends BaseSavedState {
        // required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        boolean connected;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.connected = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            if(connected) {
                out.writeInt(1);
            } else {
                out.writeInt(0);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        //add the connection state to the saved instance
        ss.connected = connected;

        return ss;
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterLiftReceiver();
		unregisterConnectionChangeReceiver();
		// Unregistering both receivers here matches their registration in initialize(); the
		// preference listener is not removed in this method.
		themeManager.release();
	}

}
