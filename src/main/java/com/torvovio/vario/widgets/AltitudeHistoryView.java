package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.torvovio.vario.listeners.ITapListener;
import com.torvovio.vario.theme.ThemeColor;
import com.torvovio.vario.theme.ThemeManager;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * This Widget displays a graph of the altitude history with a title above it. It is designed for use on the
 * dashboard so will often be surrounded by other bits of layout etc.
 * <p/>
 * It's formatted with a chamfered corner and an underline for the title.
 */
public class AltitudeHistoryView extends WidgetBaseView {

    public static final String TAG = "AltitudeHistoryView";
    //Keys used to store the view state in the saved instance bundle.
    private static final String INSTANCE_STATE = "instanceState";
    private static final String INSTANCE_STATE_DISPLAY_TIME = "display_time";
    private static final String INSTANCE_STATE_CONNECTED = "connected";
    private static final String INSTANCE_STATE_ARRAY_LIST = "arraylist";
    private static final String INSTANCE_STATE_TAKEOFF_ALTITUDE = "takeoff";
    /**
     * Extra metres kept above the highest and below the lowest sample so the trace never touches
     * the graph edge.
     */
    private static final int DEFAULT_AXIS_BOUNDARIES = 50;
    /**
     * Left margin of the graph in pixels, where the y-axis is drawn; it is also used as the
     * vertical gap below the title underline.
     */
    private static final int GRAPH_TOP_LEFT = 28;
    private static final int MINUTE = 60 * 1000; //60 seconds of 1000 milliseconds
    private static final int MEASUREMENTS_PER_MINUTE = 300; //5 per second
    private static final int MAX_MEASUREMENT_COUNT = MEASUREMENTS_PER_MINUTE * 60; //Enough for an hour
    private static final int DEFAULT_HEIGHT = 400;
    private static final int DEFAULT_AXIS_THICKNESS = 4;
    private static final int DEFAULT_CHAMFER_SIZE = 12; //This is the distance from the corner / title start when the
    //  lines then start to move outwards again.
    private static final String PREF_DISPLAY_TIME = "altitude_history_display_time";
    private FbLogger logger = FbLogger.getLogger(
            getContext(), AltitudeHistoryView.class.getSimpleName());
    private Context context = null;
    private GestureDetector gestureDetector = null;
    private ITapListener tapListener = null;
    private Long displayedTime = (long) MINUTE; // This is is milliseconds, the view will only display this long window.
    private Float pixelTime = null; //The number of milliseconds that fit within a single pixel. e.g. if the display is
    //  60 seconds long, but it's only 200 pixels long, then a single pixel in the width is 300 milliseconds.
    private Point start = new Point();
    private Point end = new Point();
    private ThemeManager themeManager = null;
    private Paint underlinePaint = null;
    private TextPaint titlePaint = null;
    private TextPaint axisTitlePaint = null;
    private int axisThickness = DEFAULT_AXIS_THICKNESS;
    private Paint axisPaint = null;
    private Paint positivePaint = null;
    private Paint negativePaint = null;
    private Path fillPath = new Path();
    private Path tracePath = new Path();
    private Paint tracePaint = null;
    private Rect bounds = new Rect();
    private Double takeoffAltitude = null;
    private AltitudeMeasurement lastReceivedMeasurement = null;
    private Long lastMeasurementTime = null;
    /**
     * Set, but not read when deciding whether to store a sample.
     */
    private Long nextMeasurementTime = null; //Will we have enough measurements to fill a single pixel when this point is
    //  reached in time.
    private int displayWidth = 0; //How many pixels are we displaying and therefore how many samples do we need?
    private ArrayList<AltitudeMeasurement> oneHourOfMeasurements = null; //Our one hour of measurements and thus our
    //  18,000 samples of data
    //The data that we actually display.  This is the number of data points that will fill the full width of the
    // widget as found by the renderer.
    private ArrayList<AltitudeMeasurement> displayMeasurements = null;
    //Guards the display list and its bounds, whichever list the field holds
    private final Object displayLock = new Object();
    private AltitudeMeasurement maxAltitude = null;
    private AltitudeMeasurement minAltitude = null;
    //Look for take off events in order to update the displayed content, and to reset the zero altitude
    private FlightEventReceiver flightEventReceiver = null;
    private MeasurementReceiver measurementReceiver = null;
    private ClearDataReceiver clearDataReceiver = null;
    private CellStatusReceiver connectionStateReceiver = null;
    //Set a flag when we're loading data so that we don't try to process live data at the same time
    //If we get new data while we're loading old data we ignore the new data.
    private boolean dataLoaded = true;
    //Resamples started and not yet finished; only the last to finish ends the load
    private int resamplesRunning = 0;
    private DataLoadProgress dataLoadProgress = null;
    private boolean hasDongleConnected = false;
    private float titleSize = 30;
    private float axisTitleSize = 30;
    private int chamferSize = DEFAULT_CHAMFER_SIZE;

    public AltitudeHistoryView(Context context) {
        super(context);

        this.context = context;

        initialize(context);
    }

    public AltitudeHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        //The NumberView styleables are for properties related to the title
        TypedArray typedAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.NumberView);

        if (typedAttributes.hasValue(R.styleable.NumberView_titleSize)) {
            titleSize = typedAttributes.getInteger(R.styleable.NumberView_titleSize, 30);
        }
        typedAttributes.recycle();

        //The AltitudeHistoryView properties are for the time line graph itself.
        typedAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.AltitudeHistoryView);

        if (typedAttributes.hasValue(R.styleable.AltitudeHistoryView_axisTitleSize)) {
            axisTitleSize = typedAttributes.getInteger(R.styleable.AltitudeHistoryView_axisTitleSize, 30);
        }

        if (typedAttributes.hasValue(R.styleable.AltitudeHistoryView_axisThickness)) {
            axisThickness = typedAttributes.getInteger(R.styleable.AltitudeHistoryView_axisThickness, 4);
        }
        typedAttributes.recycle();

        //The title, or chamfer in this case, is for the line at the top of the control
        typedAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.Title);

        if (typedAttributes.hasValue(R.styleable.Title_chamferSize)) {
            chamferSize = typedAttributes.getInteger(R.styleable.Title_chamferSize, DEFAULT_CHAMFER_SIZE);
        }
        typedAttributes.recycle();

        initialize(context);
    }

    private void initialize(Context context) {
        setTag(TAG);

        //Enable gesture listener for this control
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureListener());

        //Set the OnTouch listener to ask the gesture detector to see what is going on.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        if (!isInEditMode()) {
            takeoffAltitude = Double.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getFloat
                    ("preference_takeoff_altitude", -1000));
            restoreDisplayTime(); //Read in from prefs, or default
        } else {
            takeoffAltitude = -1000.0;
        }

        // -1000 is the preference default, read as "no stored takeoff altitude".
        if (takeoffAltitude == -1000.0) {
            takeoffAltitude = null;
        }

        displayMeasurements = new ArrayList<AltitudeMeasurement>();
        oneHourOfMeasurements = new ArrayList<AltitudeMeasurement>();

        themeManager = new ThemeManager(context);

        setupPaints();
        refreshPaintState();

        registerAltitudeReceiver();
        registerClearDataReceiver();
        registerFlightEventReceiver();
        registerConnectionChangeReceiver();

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "has_dongle_connected", false)) {
            loadDemoData();
            this.hasDongleConnected = false;
        }
    }

    /**
     * Fills the buffer with 2399 sine-wave samples 250 ms apart, starting now, swinging 2200
     * either side of zero around a 1000 takeoff.
     */
    private void loadDemoData() {
        final int sampleCount = 2400;
        for (int position = 1; position < sampleCount; position++) {
            final AltitudeMeasurement measure = new AltitudeMeasurement();
            measure.altitude = Math.sin((float) position / 31f) * 2200.0;
            measure.time = System.currentTimeMillis() + (position * 250);

            synchronized (oneHourOfMeasurements) {
                oneHourOfMeasurements.add(measure);
                if (oneHourOfMeasurements.size() > MAX_MEASUREMENT_COUNT) {
                    oneHourOfMeasurements.remove(0);
                }
            }

            // Before layout pixelTime is null, so only the first demo sample reaches
            // displayMeasurements here; the rest show after resampling on resize.
            takeoffAltitude = 1000d;
            processMeasurement(measure);
            invalidate();
        }
    }

    private void setupPaints() {
        Typeface titleTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        if (!this.isInEditMode()) {
            titleTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/square_block.ttf");
        }

        underlinePaint = new Paint();
        underlinePaint.setColor(themeManager.getTitleUnderlineColor().getColor());
        underlinePaint.setStrokeWidth(2);
        underlinePaint.setStyle(Paint.Style.STROKE);
        underlinePaint.setAntiAlias(true);

        titlePaint = new TextPaint();
        titlePaint.setColor(themeManager.getTitleColor().getColor());
        titlePaint.setTypeface(titleTypeface);
        titlePaint.setTextSize(titleSize);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.RIGHT);

        axisTitlePaint = new TextPaint();
        axisTitlePaint.setColor(themeManager.getAltitudeHistoryAxisColor().getColor());
        axisTitlePaint.setTypeface(titleTypeface);
        axisTitlePaint.setTextSize(axisTitleSize);
        axisTitlePaint.setAntiAlias(true);
        axisTitlePaint.setTextAlign(Paint.Align.RIGHT);

        axisPaint = new Paint();
        axisPaint.setColor(themeManager.getAltitudeHistoryAxisColor().getColor());
        axisPaint.setStrokeWidth(axisThickness);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAntiAlias(true);

        positivePaint = new Paint();
        positivePaint.setAntiAlias(true);

        negativePaint = new Paint();
        negativePaint.setAntiAlias(true);

        tracePaint = new Paint();
        tracePaint.setColor(themeManager.getAltitudeHistoryTraceColor().getColor());
        tracePaint.setStrokeWidth(axisThickness);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setAntiAlias(true);
    }

    /**
     * This method should be called whenever the size of a widget changes.  It's used to store the size in the parent
     * class so that the size can be retrieved if you ever want to reset to those normal size, e.g. after modifying
     * the size of the widget.
     */
    @Override
    public void refreshNormalParams() {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        setNormalParams(params.width, params.height);
    }

    private void registerAltitudeReceiver() {
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
        measurementReceiver = new MeasurementReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, filter);
    }

    private void registerConnectionChangeReceiver() {
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
        connectionStateReceiver = new CellStatusReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionStateReceiver, filter);
        logger.fine("connectionStateReceiver registered, is it " + connectionStateReceiver);
    }

    private void registerClearDataReceiver() {
        IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.CLEAR_DATA");
        clearDataReceiver = new ClearDataReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(clearDataReceiver, filter);
    }

    private void registerFlightEventReceiver() {

        IntentFilter filter = new IntentFilter("com.vario.action.flightevent");
        flightEventReceiver = new FlightEventReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(flightEventReceiver, filter);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        logger.fine("BTR onRestoreInstanceState");

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            oneHourOfMeasurements = bundle.getParcelableArrayList(INSTANCE_STATE_ARRAY_LIST);
            connected = bundle.getBoolean(INSTANCE_STATE_CONNECTED);
            displayedTime = bundle.getLong(INSTANCE_STATE_DISPLAY_TIME);
            takeoffAltitude = bundle.getDouble(INSTANCE_STATE_TAKEOFF_ALTITUDE);

            // An absent takeoff key reads back as 0, so a real takeoff altitude of exactly 0 is
            // also treated as unset.
            if (takeoffAltitude == 0) {
                takeoffAltitude = null;
            }
            //The super call is within the Bundle check because we've put the parcelable value into the bundle as the
            // first part of the bundle, so we only need try getting anything out of the super call.
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "has_dongle_connected", false)) {
            refreshPaintState();

            updatePixelTime();
            refreshNextMeasurementTime();
            resampleDisplayData();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);

        logger.fine("BTR onSizeChanged");

        refreshPaintState();

        updatePixelTime();
        refreshNextMeasurementTime();
        resampleDisplayData();
    }

    /**
     * We only support specified widths, either by wrapping the content, or by an exact value
     */
    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification) {
        setMeasuredDimension(
                measureWidth(widthSpecification),
                measureHeight(heightSpecification)
        );
    }

    /**
     * Use the paint style to an estimate for measuring wrapped content
     */
    private int measureWidth(int widthSpecification) {
        int width;
        int mode = MeasureSpec.getMode(widthSpecification);
        int specifiedWidth = MeasureSpec.getSize(widthSpecification);

        if (mode == MeasureSpec.EXACTLY) {
            width = specifiedWidth;
        } else {
            String title = getTitle();
            Rect bounds = new Rect();
            // Measuring starts at index 1, so the first character of the title is not counted in
            // the width.
            titlePaint.getTextBounds(title, 1, title.length(), bounds);
            int titleEndIndent = 15;
            // The wrapped width is the chamfer, then the title text, then a 15 px gap.
            width = chamferSize + bounds.width() + titleEndIndent;
            if (mode == MeasureSpec.AT_MOST) {
                width = Math.min(width, specifiedWidth);
            }
        }

        return width;
    }

    private int measureHeight(int heightSpecification) {
        int height;
        int mode = MeasureSpec.getMode(heightSpecification);
        int specifiedHeight = MeasureSpec.getSize(heightSpecification);

        if (mode == MeasureSpec.EXACTLY) {
            height = specifiedHeight;
        } else {
            height = DEFAULT_HEIGHT;

            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(height, specifiedHeight);
            }
        }

        return height;
    }

    /**
     * Draw the content of the control.  The title goes above and to the right, then a withdraw line around to the
     * left for a little bit,
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw the title and anything else that we care to add.
        String title = getTitle();
        // bounds is shared with the loading and takeoff labels; its height is read here before
        // they overwrite it later in this draw.
        titlePaint.getTextBounds(title, 1, title.length(), bounds);
        canvas.drawText(title, this.getWidth(), bounds.height(), titlePaint);
        // The underline sits 8 px below the title; the second line is the chamfer, going down-left
        // to the edge.
        canvas.drawLine(chamferSize, bounds.height() + 8, this.getWidth(), bounds.height() + 8, underlinePaint);
        canvas.drawLine(0, bounds.height() + 8 + chamferSize, chamferSize, bounds.height() + 8, underlinePaint);

        //Draw the axis
        int graphTopLeft = bounds.height() + 8 + GRAPH_TOP_LEFT;
        canvas.drawLine(GRAPH_TOP_LEFT, graphTopLeft, GRAPH_TOP_LEFT, this.getHeight(), axisPaint);

        //Only draw the data if we have some and if we're loaded
        if (!dataLoaded) {
            if (dataLoadProgress != null) {
                //Calculate our word width in advance to center it , then every progress update we'll change the
                // length of the line.
                String title2 = getResources().getString(R.string.vario_altitude_history_loading);
                axisTitlePaint.getTextBounds(title2, 0, title2.length(), bounds);

                //Find the starting point for our text
                float startY = this.getHeight() / 2;
                // Integer division centres the text, then shifts it right by the graph margin
                // since the text is right aligned at startX plus its width.
                float startX = ((this.getWidth() - bounds.width()) / 2) + GRAPH_TOP_LEFT;

                //Draw the loading title text
                canvas.drawText(title2, startX + bounds.width(), startY, axisTitlePaint);

                //Draw the loading progress line
                float currentX = startX + (bounds.width() * dataLoadProgress.current / dataLoadProgress.total);
                float yEnd = startY + bounds.height() / 2;
                canvas.drawLine(startX, yEnd, currentX, yEnd, tracePaint);
            }
        } else {
            int xAxis = 0;
            int maxYAxis = 0; //The max y value above the x-axis.
            int minYAxis = 0; //The max y value below the x-axis

            //If there is only a single point or so, then skip this.  At the moment this can happen if there is one
            // measurement in the buffer.
            if (displayMeasurements.size() > 2) {
                // With no stored takeoff altitude, the oldest shown sample becomes the zero line,
                // and it then stays as the takeoff value on later draws.
                if (takeoffAltitude == null) {
                    takeoffAltitude = displayMeasurements.get(0).altitude;
                }

                //If anything in the displayMeasurements is higher or lower than the takeoffAltitude then we expand
                // the y axis to show that.
                if (maxAltitude != null && minAltitude != null) {
                    int height = 0;
                    // All data at or above takeoff puts the x-axis at the bottom, so the whole
                    // graph height is used for the area above it.
                    if (maxAltitude.altitude >= takeoffAltitude && minAltitude.altitude >= takeoffAltitude) {
                        //If the maximum altitude is above the takeoff and the minimum altitude is above takeoff then
                        // we need to move our x-axis to the bottom
                        height = this.getHeight();
                        xAxis = (int) (height - axisPaint.getStrokeWidth() / 2);
                        maxYAxis = xAxis - graphTopLeft;
                        minYAxis = 0;
                    } else if (maxAltitude.altitude <= takeoffAltitude && minAltitude.altitude <= takeoffAltitude) {
                        //If the maximum altitude is below the takeoff and the minimum altitude is below takeoff then
                        // we need to move our x-axis to the top
                        xAxis = (int) (graphTopLeft + axisPaint.getStrokeWidth() / 2);
                        maxYAxis = 0;
                        minYAxis = this.getHeight() - xAxis;
                    } else {
                        //From here on ,we but the x-axis in the middle of the graph for the maximum and minimum
                        // height.  Here we work out how high the top area will be (above the x-axis) and how
                        // deep the bottom area will be.
                        double topOffset = Math.abs(maxAltitude.altitude - takeoffAltitude);
                        double topRange = topOffset + Math.abs(minAltitude.altitude - takeoffAltitude);
                        double topRatio = topOffset / topRange;
                        height = this.getHeight();
                        double graphHeight = height - graphTopLeft;

                        //topRatio is the amount of the graph, after subtracting GRAPH_TOP_LEFT, which must be used
                        // for the data above the x axis.
                        xAxis = (int) (topRatio * graphHeight) + graphTopLeft;
                        maxYAxis = xAxis - graphTopLeft;
                        minYAxis = height - xAxis;
                    }
                }

                ThemeColor.HSB upperPaintColor = themeManager.getAltitudeHistoryPositiveHighColor().getHSB();
                ThemeColor.HSB lowerPaintColor = themeManager.getAltitudeHistoryPositiveLowColor().getHSB();
                // Each gradient runs from y 0 to the height of its area, and MIRROR repeats it
                // beyond that instead of clamping.
                LinearGradient positiveShader = new LinearGradient(0, 0, 0, maxYAxis,
                        Color.HSVToColor(220, new float[]{
                                upperPaintColor.h,
                                upperPaintColor.s,
                                upperPaintColor.b
                        }),
                        Color.HSVToColor(160, new float[]{
                                lowerPaintColor.h,
                                lowerPaintColor.s,
                                lowerPaintColor.b
                        }),
                        Shader.TileMode.MIRROR);
                positivePaint.setShader(positiveShader);

                upperPaintColor = themeManager.getAltitudeHistoryNegativeHighColor().getHSB();
                lowerPaintColor = themeManager.getAltitudeHistoryNegativeLowColor().getHSB();
                LinearGradient negativeShader = new LinearGradient(0, 0, 0, minYAxis,
                        Color.HSVToColor(220, new float[]{
                                upperPaintColor.h,
                                upperPaintColor.s,
                                upperPaintColor.b
                        }),
                        Color.HSVToColor(160, new float[]{
                                lowerPaintColor.h,
                                lowerPaintColor.s,
                                lowerPaintColor.b
                        }),
                        Shader.TileMode.MIRROR);
                negativePaint.setShader(negativeShader);

                //Use the larger distance from takeoff as the vertical range
                double yRange;
                // One scale is used on both sides of takeoff, set by the larger distance, so the
                // smaller side does not fill its whole area.
                if (Math.abs(maxAltitude.altitude - takeoffAltitude) > Math.abs(
                        minAltitude.altitude - takeoffAltitude)) {
                    yRange = Math.abs(maxAltitude.altitude - takeoffAltitude);
                } else {
                    yRange = Math.abs(minAltitude.altitude - takeoffAltitude);
                }

                //Set our start point
                start.x = GRAPH_TOP_LEFT + 2;
                start.y = getY(displayMeasurements.get(0).altitude, takeoffAltitude, yRange, graphTopLeft, xAxis,
                        maxYAxis, minYAxis);

                int travelDirection = 0; //Is it positive, -ve or neutral?
                fillPath.reset();
                // The fill starts on the x-axis so the closed shape encloses the area between the
                // trace and the axis.
                fillPath.setLastPoint(start.x, xAxis);
                fillPath.lineTo(start.x, start.y);

                tracePath.reset();
                tracePath.setLastPoint(start.x, start.y);

                //Work forwards from the oldest measurement to the newest
                for (int i = 1; i < displayMeasurements.size(); i++) {
                    end.x = start.x + 1; //Move +1 along the screen
                    end.y = getY(displayMeasurements.get(i).altitude, takeoffAltitude, yRange, graphTopLeft, xAxis,
                            maxYAxis, minYAxis);

                    //Sanitize incase we go above or below the display.
                    if (start.y < graphTopLeft) {
                        start.y = graphTopLeft;
                    }

                    if (end.y < graphTopLeft) {
                        end.y = graphTopLeft;
                    }

                    if (start.y > this.getHeight()) {
                        start.y = this.getHeight();
                    }

                    if (end.y > this.getHeight()) {
                        end.y = this.getHeight();
                    }

                    //Always draw the trace line in every condition
                    tracePath.lineTo(end.x, end.y);

                    //Are we on or below the x-axis (screen y grows downwards)?
                    if (end.y >= xAxis) {

                        //Yes, we're below the axis.  Are we currently in a negative mode?
                        if (travelDirection == -1) {
                            //Yes, we're currently in a negative transition, no need to transition
                            fillPath.lineTo(end.x, end.y);
                        } else if (travelDirection == 1) {
                            //No, we're in a currently positive transition, we need to transition to negative
                            Point mp = getPointForTransition(start, end, xAxis);
                            fillPath.lineTo(mp.x, mp.y); //Up to the mid point
                            fillPath.close();
                            //We should draw the positive shape now

                            canvas.drawPath(fillPath, positivePaint);
                            // A new Path is needed because the old one was closed and has just
                            // been drawn.
                            fillPath = new Path();
                            fillPath.moveTo(mp.x, mp.y);
                            fillPath.lineTo(end.x, end.y);

                            //We don't know the direction here, so leave as is.
                            travelDirection = 0;
                        } else if (travelDirection == 0) {
                            //We're in a neutral transition, we need to transition to negative
                            travelDirection = -1;
                            fillPath.lineTo(end.x, end.y); //without moving to mid point
                        }
                        //If we're above the axis, are we in a positive transition?
                    } else if (travelDirection == 1) {
                        //Yes we are, still above the axis so the shape continues
                        fillPath.lineTo(end.x, end.y);
                    } else if (travelDirection == -1) {
                        //No, we are are negative, we need to switch

                        //Find where we crossed the x axis...
                        Point mp = getPointForTransition(start, end, xAxis);
                        fillPath.lineTo(mp.x, mp.y); //Up to the mid point
                        fillPath.close();
                        //We should draw the negative shape now

                        canvas.drawPath(fillPath, negativePaint);
                        fillPath = new Path();
                        fillPath.moveTo(mp.x, mp.y);
                        fillPath.lineTo(end.x, end.y);

                        //We don't know the direction here, so leave as is.
                        travelDirection = 0;
                    } else if (travelDirection == 0) {
                        //We're in a neutral transition, we need to transition to positive
                        travelDirection = 1;
                        fillPath.lineTo(end.x, end.y); //without moving to mid point
                    }

                    // A copy is needed because end is reused for the next point; sharing it would
                    // make start and end the same object.
                    start = new Point(end); //Clone it as we're going to move 1 right
                }

                Paint finalPaint;
                if (travelDirection == -1) {
                    finalPaint = negativePaint;
                } else {
                    finalPaint = positivePaint;
                }

                //Final piece
                fillPath.lineTo(end.x, xAxis); //Move down to the axis
                fillPath.close(); //Now move back to the starting point.

                canvas.drawPath(fillPath, finalPaint);
                canvas.drawPath(tracePath, tracePaint);

                //Draw a label to say what takeoff is, and draw a line at the take off position
                String takeoffString = getResources().getString(R.string.vario_altitude_history_takeoff);
                axisTitlePaint.getTextBounds(takeoffString, 1, takeoffString.length(), bounds);
                canvas.drawText(takeoffString, this.getWidth(), xAxis - 5, axisTitlePaint);
                canvas.drawLine(GRAPH_TOP_LEFT, xAxis, this.getWidth(), xAxis, axisPaint);
            }
        }
    }

    /**
     * When we're crossing from one area to another, we need to know where the mid point actually is.
     */
    private Point getPointForTransition(Point measurement1, Point measurement2, int xAxis) {
        Point transitionPoint = new Point();

        //Work out using proportions what the midpoint is.
        double percentage = (xAxis - measurement1.y) / (double) (measurement2.y - measurement1.y);
        transitionPoint.x = (int) (measurement1.x + (percentage * (measurement2.x - measurement1.x)));
        transitionPoint.y = xAxis;

        return transitionPoint;
    }

    /**
     * Returns a screen y for an altitude; higher than takeoff moves up from xAxis, lower moves
     * down, scaled by the larger of maxY and minY.
     */
    private int getY(double current, double takeoffAltitude, double range, int top, int xAxis, int maxY, int minY) {
        //This should be the distance from the xAxis at which the point lies.
        int y;

        int yRange = maxY;
        if (minY > maxY) {
            yRange = minY;
        }

        if (current < takeoffAltitude) {
            double diff = takeoffAltitude - current;
            // Example: 50 m below takeoff with a range of 100 and a yRange of 200 puts the point
            // 100 px below the axis.
            y = (int) (xAxis + ((diff / range) * yRange));
        } else {
            double diff = current - takeoffAltitude;
            y = (int) (xAxis - ((diff / range) * yRange));
        }

        return y;
    }

    /**
     * Create a pared down copy of the data table.  We have less displayed pixels to render, therefore we need
     * less data points.
     */
    private void resampleDisplayData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        //Don't bother resampling if we're not connected and we've connected before.
        if ((connected || !pref.getBoolean("has_dongle_connected", false)) && displayMeasurements != null) {
            ResampleDisplayData resampleTask = new ResampleDisplayData();
            resampleTask.execute();
        }
    }

    /**
     * The bounds only ever grow, by at least DEFAULT_AXIS_BOUNDARIES (50) past any sample; they
     * reset only when the receivers set them to null.
     */
    private void updateGraphBoundaries(AltitudeMeasurement measurement) {
        //Minumum altitude for the y scale

        if (minAltitude == null || measurement.altitude < minAltitude.altitude) {
            if (minAltitude == null) {
                minAltitude = new AltitudeMeasurement();
                minAltitude.altitude = measurement.altitude - DEFAULT_AXIS_BOUNDARIES;
            } else {
                minAltitude.altitude = measurement.altitude;
            }
            minAltitude.time = measurement.time;
        }

        // Keeps the minimum at least 50 below this sample, e.g. a sample at 1000 pulls the minimum
        // down to 950 or lower.
        if (minAltitude.altitude > measurement.altitude - DEFAULT_AXIS_BOUNDARIES) {
            minAltitude.altitude = measurement.altitude - DEFAULT_AXIS_BOUNDARIES;
        }

        //Maximum altitude for the y scale
        if (maxAltitude == null || measurement.altitude > maxAltitude.altitude) {
            if (maxAltitude == null) {
                maxAltitude = new AltitudeMeasurement();
                maxAltitude.altitude = measurement.altitude + DEFAULT_AXIS_BOUNDARIES;
            } else {
                maxAltitude.altitude = measurement.altitude;
            }
            maxAltitude.time = measurement.time;
        }

        if (maxAltitude.altitude < measurement.altitude + DEFAULT_AXIS_BOUNDARIES) {
            maxAltitude.altitude = measurement.altitude + DEFAULT_AXIS_BOUNDARIES;
        }
    }

    /**
     * On teardown, we need to store the data into a parcelable.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());

        // Setting dataLoaded makes any running resample stop at its next check.
        dataLoaded = true;
        bundle.putParcelableArrayList(INSTANCE_STATE_ARRAY_LIST, oneHourOfMeasurements);
        bundle.putBoolean(INSTANCE_STATE_CONNECTED, connected);
        bundle.putLong(INSTANCE_STATE_DISPLAY_TIME, displayedTime);

        if (takeoffAltitude != null) {
            bundle.putDouble(INSTANCE_STATE_TAKEOFF_ALTITUDE, takeoffAltitude);
        }
        return bundle;
    }

    private String getTitle() {
        String title = "";

        // Compares Long to long by unboxing; any stored value other than the four resolutions
        // makes this throw when the view is measured or drawn.
        if (displayedTime == TimeResolution.SHOW_LAST_1_MINS) {
            title = getResources().getString(R.string.vario_altitude_history_show_1);
        } else if (displayedTime == TimeResolution.SHOW_LAST_15_MINS) {
            title = getResources().getString(R.string.vario_altitude_history_show_15);
        } else if (displayedTime == TimeResolution.SHOW_LAST_30_MINS) {
            title = getResources().getString(R.string.vario_altitude_history_show_30);
        } else if (displayedTime == TimeResolution.SHOW_LAST_60_MINS) {
            title = getResources().getString(R.string.vario_altitude_history_show_60);
        } else {
            throw new IllegalArgumentException("Unknown mode for altitude history title");
        }

        return title;
    }

    private void refreshPaintState() {
        underlinePaint.setColor(themeManager.getTitleUnderlineColor().getColor());
        titlePaint.setColor(themeManager.getTitleColor().getColor());
        axisTitlePaint.setColor(themeManager.getAltitudeHistoryAxisColor().getColor());
        axisPaint.setColor(themeManager.getAltitudeHistoryAxisColor().getColor());
        tracePaint.setColor(themeManager.getAltitudeHistoryTraceColor().getColor());
    }

    private void unregisterAltitudeReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
    }

    private void unregisterConnectionChangeReceiver() {
        logger.fine("connectionStateReceiver UNregistered, is it " + connectionStateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionStateReceiver);
    }

    private void unregisterClearDataReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(clearDataReceiver);
    }

    private void unregisterFlightEventReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(flightEventReceiver);
    }

    /**
     * Process a single measurement, to reduce down the number of samples to the pixel width, we always add the
     * last received measurement. If, since adding that measurement as time has passed such that the received
     * measurement is now more than a pixel past the last received measurement then the newly received measurementt
     * should force all intervening pixel measurements to be created on the basis of followinging or preceding
     * values.
     */
    private void processMeasurement(AltitudeMeasurement newReceivedMeasurement) {

        // The lock is a fixed object, as the receivers and the resample task swap in new lists.
        synchronized (displayLock) {

            //If we don't have a last received measurement then we can accept this measurement.
            if (lastReceivedMeasurement == null) {
                //We've received our first measurement, we need to start the small list
                displayMeasurements.add(newReceivedMeasurement);
                lastReceivedMeasurement = newReceivedMeasurement;
            } else {
                // Only the very first sample can be stored before layout has set pixelTime; later
                // samples are dropped until updatePixelTime has run.
                if (pixelTime == null) {
                    logger.fine("Unable to process measurements as pixelTime  is null");
                    return;
                }

                //Check to see whether there will be extra pixels to fill in.
                float pixelsBetweenMeasurements = (newReceivedMeasurement.time - lastReceivedMeasurement.time) / pixelTime;

                // Gaps under one pixel are skipped and lastReceivedMeasurement stays put, so
                // several close samples build up until one lands a full pixel later.
                if (pixelsBetweenMeasurements >= 1) {
                    //If there will be extra pixels created in this gap, then we need to round.
                    final int pixelsCount = Math.round(pixelsBetweenMeasurements);

                    if (pixelsCount >= 2) {
                        //Work out the increment in altitude to apply during each of the created extra pixels.
                        double altitudeIncrement = (newReceivedMeasurement.altitude - lastReceivedMeasurement
                            .altitude) / pixelsCount;
                        //Work out the time increment from pixel to pixel
                        double timeIncrement = (newReceivedMeasurement.time - lastReceivedMeasurement.time) / pixelsCount;

                        //Generate extra values as required, start at 1 as we do not want to recreate
                        //the value at the start of the extra data list (lastReceivedMeasurement.time)
                        for (int i = 1; i < pixelsCount; i++) {
                            //Generate a synthetic displayMeasurement to introduce into the list of data and
                            //help buffer extra values.
                            AltitudeMeasurement extraAltitudeMeasurement = new AltitudeMeasurement(
                                lastReceivedMeasurement.altitude + (i * altitudeIncrement),
                                (long) (lastReceivedMeasurement.time + (i * timeIncrement))
                            );

                            displayMeasurements.add(extraAltitudeMeasurement);
                        }
                    }

                    //Add the newly received measurement to the list of data as well.
                    displayMeasurements.add(newReceivedMeasurement);

                    //Now that we've added the new measurement discard any oldest data in the queue in excess
                    // of the displayWidth
                    int toRemove = displayMeasurements.size() - displayWidth;
                    if (toRemove > 0) {
                        while (toRemove > 0 && displayMeasurements.size() > 0) {
                            displayMeasurements.remove(0);
                            toRemove--;
                        }
                    }
                    //The measurement that we stored was the last one and we should now remember the time
                    // it was measured at
                    lastReceivedMeasurement = newReceivedMeasurement;
                }
            }

            /* Expand the graph boundaries to include this value. */
            updateGraphBoundaries(newReceivedMeasurement);
        }
    }

    public void setTapListener(ITapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Each long press moves 1 to 15 to 30 to 60 minutes, then back to 1.
     */
    private void updateDisplayTime() {
        //When the user long presses the screen, we adjust how much time the user wants to see
        if (displayedTime == TimeResolution.SHOW_LAST_1_MINS) {
            displayedTime = TimeResolution.SHOW_LAST_15_MINS;
        } else if (displayedTime == TimeResolution.SHOW_LAST_15_MINS) {
            displayedTime = TimeResolution.SHOW_LAST_30_MINS;
        } else if (displayedTime == TimeResolution.SHOW_LAST_30_MINS) {
            displayedTime = TimeResolution.SHOW_LAST_60_MINS;
        } else if (displayedTime == TimeResolution.SHOW_LAST_60_MINS) {
            displayedTime = TimeResolution.SHOW_LAST_1_MINS;
        }
    }

    private void saveDisplayTime() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_DISPLAY_TIME, displayedTime);
        editor.commit();
    }

    private void restoreDisplayTime() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        displayedTime = pref.getLong(PREF_DISPLAY_TIME, TimeResolution.SHOW_LAST_1_MINS); //Default to SHOW_LAST_1_MINS

        updatePixelTime();
        resampleDisplayData();
        refreshNextMeasurementTime();
        invalidate();
    }

    /**
     * The usable width leaves out the left margin and the axis stroke; a 328 px view with a 4 px
     * axis gives 296 px, which for a one minute window is about 203 ms per pixel.
     */
    private void updatePixelTime() {
        final float pixelWidth = (this.getWidth() - GRAPH_TOP_LEFT) - axisThickness;
        displayWidth = (int) pixelWidth;
        // Before layout getWidth() is 0, so the divisor is negative and pixelTime comes out
        // negative, which the pixelTime > 0 checks then skip.
        pixelTime = displayedTime / pixelWidth;

        logger.fine("Updating pixelTime with getWidth() of " + this.getWidth() + ", new pixelTime is " + pixelTime);
    }

    /**
     * Moves the next expected time on by one pixel's worth of milliseconds.
     */
    private void getNextMeasurementTime() {
        if (nextMeasurementTime != null) {
            if (pixelTime > 0) {
                nextMeasurementTime = (long) (nextMeasurementTime + pixelTime);
                logger.fine("aaa Updating nextmeasurementTime to " + nextMeasurementTime + " using pixelTime " +
                    pixelTime);
            }
        }
    }

    /**
     * Sets the next expected time one pixel past the last measurement time; does nothing until a
     * last measurement time exists.
     */
    private void refreshNextMeasurementTime() {
        if (lastMeasurementTime != null) {
            if (pixelTime > 0) {
                nextMeasurementTime = (long) (lastMeasurementTime + pixelTime);
                logger.fine("aaa Refreshing nextmeasurementTime to " + nextMeasurementTime + " using pixelTime " +
                    pixelTime);
            }
        }
    }

    @Override
    public void setConnected(boolean connected) {
        super.setConnected(connected);

        themeManager.setConnected(connected);
        refreshPaintState();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        logger.info("Altitude unregistering for changes");
        unregisterAltitudeReceiver();
        unregisterClearDataReceiver();
        unregisterFlightEventReceiver();
        unregisterConnectionChangeReceiver();
        themeManager.release();
    }

    private class TimeResolution {
        //We allow the display to support 1 minute, 15 minutes, 30 minutes or 1 hour
        public static final long SHOW_LAST_1_MINS = MINUTE;
        public static final long SHOW_LAST_15_MINS = 15 * MINUTE;
        public static final long SHOW_LAST_30_MINS = 30 * MINUTE;
        public static final long SHOW_LAST_60_MINS = 60 * MINUTE;
    }

    public static class AltitudeMeasurement implements Parcelable {

        public static final Creator<AltitudeMeasurement> CREATOR = new Creator<AltitudeMeasurement>() {

            @Override
            public AltitudeMeasurement createFromParcel(Parcel parcel) {
                return new AltitudeMeasurement(parcel);
            }

            public AltitudeMeasurement[] newArray(int size) {
                return new AltitudeMeasurement[size];
            }

        };

        double altitude = 0;
        long time = 0;

        public AltitudeMeasurement() {
        }

        public AltitudeMeasurement(double altitude, long time) {
            this.altitude = altitude;
            this.time = time;
        }

        public AltitudeMeasurement(final Parcel p) {
            altitude = p.readDouble();
            time = p.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeDouble(altitude);
            out.writeLong(time);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean executed = false;
            if (tapListener == null) {
                logger.severe("Cannot act on double tap as listener is null");
            } else {
                tapListener.onDoubleTap(e, TAG);
                executed = true;
            }
            return executed;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            // Long presses are ignored while a resample is running, so the window cannot change in
            // the middle of a load.
            if (dataLoaded) {
                updateDisplayTime();
                saveDisplayTime();
                updatePixelTime();
                resampleDisplayData();
                refreshNextMeasurementTime();
                invalidate();
            }
        }
    }

    private class FlightEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("status")) {
                // Takeoff sets the zero line to the newest stored sample even when the history is
                // kept.
                if (intent.getStringExtra("status").equals("takeoff")) {
                    //Move onto flight mode...
                    if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                            "preference_takeoff_clear_flight_history", true)) {
                        synchronized (displayLock) {
                            displayMeasurements = new ArrayList<AltitudeMeasurement>();

                            maxAltitude = null;
                            minAltitude = null;
                        }
                        invalidate();
                    }

                    //Update take off value
                    if (oneHourOfMeasurements.size() > 0) {
                        takeoffAltitude = oneHourOfMeasurements.get(oneHourOfMeasurements.size() - 1).altitude;
                    }
                }
            }
        }
    }

    private class CellStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS")) {
                connected = intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS").equals(
                        "connected");
                logger.fine("Received connection state change. New state is " + connected);

                // The first status that is not "disconnected" drops demo data and all history
                // once, so demo samples never mix with real ones.
                if (!hasDongleConnected) {
                    if (!intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS").equals(
                            "disconnected")) {
                        hasDongleConnected = true;
                        synchronized (displayLock) {
                            displayMeasurements = new ArrayList<AltitudeMeasurement>();
                            oneHourOfMeasurements = new ArrayList<AltitudeMeasurement>();

                            maxAltitude = null;
                            minAltitude = null;
                            takeoffAltitude = null;
                        }

                        invalidate();
                    }
                }

                //Change the theme.
                themeManager.setConnected(connected);
                refreshPaintState();

                //Changing  colours could affect the overall dimension
                requestLayout();
            }
        }
    }

    private class ClearDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            synchronized (displayLock) {
                displayMeasurements = new ArrayList<AltitudeMeasurement>();

                maxAltitude = null;
                minAltitude = null;
                takeoffAltitude = null;

                //Set zero, give things something to work with.
                updateGraphBoundaries(new AltitudeMeasurement(0, System.currentTimeMillis()));
            }

            invalidate();
        }
    }

    /* For every data measurement we receive we store this against the last known time of measurement, clipping the
       new measurement to the pixelTime.  In otherwords we should only look to store a record every pixelTime.
     */
    private class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Live samples are dropped, not queued, during a resample, so they are also missing
            // from oneHourOfMeasurements.
            if (!dataLoaded) {
                //Don't process data if we're still loading data.
                logger.fine("Loading existing data, ignoring new");
            } else {
                AltitudeMeasurement measure = new AltitudeMeasurement();
                //Read the adjusted altitude and the time it was recorded at
                measure.altitude = intent.getDoubleExtra("com.torvovio.vario.intent.extra.ADJUSTED_ALTITUDE", 0);
                measure.time = intent.getLongExtra("com.torvovio.vario.intent.extra.RECORDED_AT", 0);

                synchronized (oneHourOfMeasurements) {
                    oneHourOfMeasurements.add(measure);
                    // Removing from the front keeps at most 18,000 samples, one hour at 5 per
                    // second.
                    if (oneHourOfMeasurements.size() > MAX_MEASUREMENT_COUNT) {
                        oneHourOfMeasurements.remove(0);
                    }
                }

                processMeasurement(measure);

                // Any received sample counts as proof of a connection and switches the theme to
                // connected.
                if (!connected) {
                    connected = true;
                    setConnected(true);
                }

                invalidate();
            }
        }
    }

    private class DataLoadProgress {
        public int current = 0;
        public int total = 0;
    }

    private class ResampleDisplayData extends AsyncTask<Void, DataLoadProgress, Void> {

        private static final int SEARCH_TOLERANCE = 500;

        /**
         * Runs on the UI thread before the background work; clearing dataLoaded here makes onDraw
         * show the loading bar and makes MeasurementReceiver drop live data until onPostExecute
         * sets it back.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            resamplesRunning++;
            dataLoaded = false;
            logger.fine("onPreExecute dataLoaded set to " + dataLoaded);
            invalidate();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DataLoadProgress progress = new DataLoadProgress();
            logger.fine("doInBackground dataLoaded set to " + dataLoaded);
            // The list is replaced, not cleared, under the same lock as processMeasurement.
            synchronized (displayLock) {
                //Start fresh
                displayMeasurements = new ArrayList<AltitudeMeasurement>();
            }
            // With no last measurement, the first replayed sample is taken as the first point and
            // the rest are spaced by pixelTime from it.
            lastReceivedMeasurement = null;

            final int bufferSize = oneHourOfMeasurements.size();
            //Only start when there are more than two items
            if (bufferSize > 2) {
                int itemCount = 1;
                int startIndex = 0;
                final long now = DateTime.now().getMillis();

                //If the displayed window starts after the first stored measurement we can't just work from 0, we
                //need to look back and find where to start.
                long searchTime = now - displayedTime;
                // The binary search only runs when the window starts after the oldest stored
                // sample; otherwise the whole buffer is replayed from index 0.
                if (searchTime > oneHourOfMeasurements.get(0).time) {
                    startIndex = findTime(searchTime, 0, bufferSize - 1);
                }

                // For example, a 2400 sample buffer with startIndex 400 gives a total of 2000, and
                // onDraw draws the bar as current/total of the text width.
                progress.total = bufferSize - startIndex;

                logger.fine("Sampling between " + startIndex + " and " + bufferSize);
                for (int i = startIndex; i < bufferSize; i++) {
                    // dataLoaded going true mid-run means something else ended the load, such as
                    // onSaveInstanceState; returning early leaves displayMeasurements only partly
                    // rebuilt.
                    if (dataLoaded) {
                        //Abort this resample operation onward
                        logger.fine("dataLoaded state changed to true unexpectantly, abandoning load");
                        return null;
                    }
                    processMeasurement(oneHourOfMeasurements.get(i));
                    progress.current = itemCount++;
                    // The same progress object is published each time, so onProgressUpdate may
                    // read a current value that has moved on since this call.
                    publishProgress(progress);
                }
            }

            return null;
        }

        /**
         * Find the index in our haystack for 'now' - searchTime, be careful as the index may not always be exactly
         * about target searchTime, but if handled correctly may be very close.
         * <p/>
         * Use an extremely simply binary search on a sequential list of datapoints.
         */
        private int findTime(long searchTime, int start, int end) {
            // This assumes oneHourOfMeasurements is sorted by time, which holds while samples are
            // only appended in arrival order.
            int index;

            //If there is a single entry, we can't search, return it as the result
            if (start == end) {
                index = start;
            } else {
                logger.info("Searching for " + searchTime + " between " + start + " and " + end);
                //If we have more than one entry, then we can look for the correct range.
                index = (start + end) / 2;

                /* If there is a single entry left - return it */
                if (index == start) {
                    //If the index ended up equaling the start, then recursion is going to a single entry, return it.
                } else {
                    //Did we just find the top item (because there aren't enough values).
                    if (index == end) {
                        //If the index ended up equaling the end, then there isn't a unique element to find, so be
                        // somehwat tolerant and pick the top item.
                        index = end;
                    } else {
                        //Is the item too high?
                        if (oneHourOfMeasurements.get(index).time > searchTime + SEARCH_TOLERANCE) {
                            logger.info("Too high " + oneHourOfMeasurements.get(index).time + " is greater than " +
                                String.valueOf(searchTime + SEARCH_TOLERANCE));
                            //Yes the time at index is too high, check between start and index
                            index = findTime(searchTime, start, index);
                        } else if (oneHourOfMeasurements.get(index).time < searchTime - SEARCH_TOLERANCE) {
                            //We need to check between index and the end of the heap.
                            logger.info("Too low " + oneHourOfMeasurements.get(index).time + " is greater than " +
                                String.valueOf(searchTime - SEARCH_TOLERANCE));
                            // Recursion depth grows with log2 of the buffer, about 15 levels for
                            // the 18,000 sample maximum.
                            index = findTime(searchTime, index, end);

                        } else {
                            //Item is close enough
                        }
                    }
                }
            }

            return index;
        }

        @Override
        protected void onProgressUpdate(DataLoadProgress... values) {
            super.onProgressUpdate(values);

            dataLoadProgress = values[0];
            invalidate();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A resample queued behind this one keeps the load running until it finishes too.
            if (--resamplesRunning == 0) {
                dataLoaded = true;
            }
            logger.info("onPostExecute dataLoaded set to " + dataLoaded);
            invalidate();
        }
    }
}
