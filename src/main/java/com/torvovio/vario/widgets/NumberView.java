/*
 * Draws a titled numeric readout: a right-aligned title over an underline with a diagonal chamfer
 * lead at its left end, and below it a value with its units at the right edge. Sizes, strings and
 * a minimum-width sample come from XML attributes, and the paints take their colours from a
 * ThemeManager. Measuring sizes the view from the text bounds of the title, value and units.
 * Connection state comes from setConnected, from a local STATUS broadcast received while the view
 * is attached, or from restored instance state. Each of these updates the theme and paint colours,
 * and while disconnected the value is normally drawn as "--".
 */
package com.torvovio.vario.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.MetricUnitFactory;
import com.torvovio.vario.converters.UnitProvider;
import com.torvovio.vario.theme.ThemeManager;

public class NumberView extends View implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Constants
    private static final int TITLE_UNDERLINE_GAP = 8;
    
    /**
     * Length in pixels of the chamfer lead, used when the Title styleable gives no chamferSize.
     */
    private static final int DEFAULT_CHAMFER_SIZE = 12;
    /**
     * Vertical gap in onDraw between the title height and the shared baseline of value and units.
     */
    protected static final int TITLE_UNIT_GAP = 6;
    protected static final int VALUE_UNIT_SPACE = 8;
    
    // Controls
    protected ThemeManager themeManager = null; 
    
    protected IUnitFactory liftUnitFactory = null;
    protected IUnitFactory altitudeUnitFactory = null; 
    /**
     * Drives the theme colours and whether the value is replaced by "--" when drawn.
     */
    protected boolean connected = false;
    private CellStatusReceiver connectionStateReceiver = null;
 
    protected String title = "TITLE";
    /**
     * Null until a value is set; while null it is drawn as "--" and measured as "0".
     */
    protected String value = null;
    protected String units = null;
    
    protected float titleSize = 30;
    protected float valueSize = 60;
    protected float unitSize = 45;
    /**
     * Sample text whose bounds fix the value's height and its minimum width, so short values don't
     * shrink the view.
     */
    protected String minCharacters = "0";
    
    protected boolean showTitle = true;
    /**
     * When true, every value is drawn as "--" while disconnected; when false, a disconnected value
     * is shown unless it parses to zero.
     */
    protected boolean clearDisplayWhenNotConnected = true;
    
    protected int chamferSize = DEFAULT_CHAMFER_SIZE;
    
    protected final Context context;
    
    // Drawing
    private Paint underlinePaint = null;
    protected TextPaint unitsPaint = null;
    private TextPaint titlePaint = null;
    protected TextPaint valuePaint = null;   
    
    /**
     * Cached title text bounds, starting empty and replaced by drawTitle only while the title is
     * shown.
     */
    private Rect titleBounds = new Rect();
    private Rect unitsBounds = new Rect();
   

    /**
     * Field initialisers run after the View constructor returns, so getContext already returns the
     * context here.
     */
    private FbLogger logger = FbLogger.getLogger(this.getContext(), NumberView.class.getSimpleName());
    
    public NumberView(Context context)
    {
        super(context);
        this.context = context;
        this.initialize();
 
    }
    
    /**
     * Each attribute overrides its field default only when present; the size attributes are read
     * as integers and stored as floats.
     */
    public NumberView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.NumberView);
        
        if (a.hasValue(R.styleable.NumberView_title))
        {
            this.title = a.getString(R.styleable.NumberView_title);
        }
        
        if (a.hasValue(R.styleable.NumberView_value))
        {
            this.value = a.getString(R.styleable.NumberView_value);
        }
        
        if (a.hasValue(R.styleable.NumberView_units))
        {
            this.units = a.getString(R.styleable.NumberView_units);
        }
 
        if (a.hasValue(R.styleable.NumberView_titleSize))
        {
            this.titleSize = a.getInteger(R.styleable.NumberView_titleSize, 30);
        }
        
        if (a.hasValue(R.styleable.NumberView_valueSize))
        {
            this.valueSize = a.getInteger(R.styleable.NumberView_valueSize, 60);
        }
        
        if (a.hasValue(R.styleable.NumberView_unitSize))
        {
            this.unitSize = a.getInteger(R.styleable.NumberView_unitSize, 45);
        }
        
        if (a.hasValue(R.styleable.NumberView_minCharacters))
        {
            this.minCharacters = a.getString(R.styleable.NumberView_minCharacters);
        }
        
        if (a.hasValue(R.styleable.NumberView_showTitle))
        {
            this.showTitle = a.getBoolean(R.styleable.NumberView_showTitle, true);
        }  
        a.recycle();
        
        // A second styled-attribute read takes the chamfer size from the shared Title styleable.
        a = this.getContext().obtainStyledAttributes(attrs, R.styleable.Title);   
        
        if (a.hasValue(R.styleable.Title_chamferSize))
        {
            this.chamferSize = a.getInteger(R.styleable.Title_chamferSize, DEFAULT_CHAMFER_SIZE);
        }
        a.recycle();
        
        this.initialize();
    }
    
    private void initialize()
    {
        // Outside the layout editor the factories come from UnitProvider; the editor gets fixed
        // metric factories instead.
        if (!this.isInEditMode())
        {
            this.liftUnitFactory = UnitProvider.getLiftUnitFactory(context);
            this.altitudeUnitFactory = UnitProvider.getAltitudeUnitFactory(this.context);
        }
        else
        {
            // Design time view initialisation
            this.liftUnitFactory = new MetricUnitFactory(this.context);
            this.altitudeUnitFactory = new MetricUnitFactory(this.context);
 
        }
        this.setupPaints();
        // The connection receiver is registered only while the view is in a window, so a discarded
        // instance is no longer referenced by the broadcast manager.
        this.registerForUnitsChange();
    }
    
    private void setupPaints()
    {
        // Each view creates its own ThemeManager; its colours are copied into the paints here and
        // again by refreshPaintState.
        this.themeManager = new ThemeManager(this.context);
        
        this.underlinePaint = new Paint();
        this.underlinePaint.setColor(themeManager.getTitleUnderlineColor().getColor());
        this.underlinePaint.setStrokeWidth(2);
        this.underlinePaint.setStyle(Paint.Style.STROKE);  
        this.underlinePaint.setAntiAlias(true);
        
        // This one typeface serves all three text paints; the bundled font is loaded from assets
        // only outside edit mode, so the editor falls back to sans-serif.
        Typeface titleTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        
        if (!this.isInEditMode())
        {
            titleTypeface = Typeface.createFromAsset(context.getAssets() , "fonts/square_block.ttf");
        }
                
        this.valuePaint = new TextPaint();
        this.valuePaint.setColor(themeManager.getValueColor().getColor());
        this.valuePaint.setTypeface(titleTypeface);
        this.valuePaint.setTextSize(this.valueSize);
        this.valuePaint.setAntiAlias(true);
        // All text paints align right, so drawing at x = getWidth() puts the right edge of the
        // text on the right edge of the view.
        this.valuePaint.setTextAlign(Paint.Align.RIGHT);     
        
        this.unitsPaint = new TextPaint();
        this.unitsPaint.setColor(themeManager.getValueColor().getColor());
        this.unitsPaint.setTypeface(titleTypeface);
        this.unitsPaint.setTextSize(this.unitSize);
        this.unitsPaint.setAntiAlias(true);
        this.unitsPaint.setTextAlign(Paint.Align.RIGHT);
        
        this.titlePaint = new TextPaint();
        this.titlePaint.setColor(themeManager.getTitleColor().getColor());
        this.titlePaint.setTypeface(titleTypeface);
        this.titlePaint.setTextSize(this.titleSize);
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setTextAlign(Paint.Align.RIGHT);   
    }
    
    /**
     * Copies the theme's current colours into the existing paints, so a connection change
     * recolours the view without creating new paints.
     */
    private void refreshPaintState()
    {
        this.underlinePaint.setColor(themeManager.getTitleUnderlineColor().getColor());
        this.titlePaint.setColor(themeManager.getTitleColor().getColor());
        this.unitsPaint.setColor(themeManager.getValueColor().getColor());
        this.valuePaint.setColor(this.themeManager.getValueColor().getColor());    
    }
    
    /**
     * Keeps the field and the paint in step; the paint must already exist, so this works only
     * after construction has finished.
     */
    protected void setValueSize(float size)
    {
        this.valueSize = size;
        this.valuePaint.setTextSize(this.valueSize);
    }
    
    private void registerConnectionChangeReceiver()
    {
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive.
        IntentFilter intentFilter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
        
        // Each attach creates a new receiver, and the field keeps it so that detaching unregisters
        // that same instance.
        this.connectionStateReceiver = new CellStatusReceiver();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.connectionStateReceiver, intentFilter);
    }
    
    private void registerForUnitsChange()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.context);
        p.registerOnSharedPreferenceChangeListener(this);
    }
    
    private void unregisterConnectionChangeReceiver()
    {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.connectionStateReceiver);
    }
    
    /**
     * The unit factories are read again from UnitProvider on every measure pass, before the size
     * is computed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {       
        this.liftUnitFactory = UnitProvider.getLiftUnitFactory(context);
        this.altitudeUnitFactory = UnitProvider.getAltitudeUnitFactory(context);
       
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));  
    }

    /**
     * Width is the larger of the title width and the value-plus-units width, plus the chamfer and
     * 20 pixels. Example: a title 80 wide, with a value 50 and units 40 wide, gives 90, so
     * preferred is 90 + 12 + 20 = 122, and AT_MOST 100 cuts it to 100.
     */
    private int measureWidth(int measureSpec) 
    {
        int preferred;
        
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY)
        {
            // We must be the specified size
            preferred = specSize;
        }
        else
        {
            // A hidden title adds an empty rectangle, so the width then comes from the value and
            // units alone.
            Rect titleBounds = new Rect();
            
            if (this.showTitle)
            {
                titleBounds = this.getTitleBoundary();
            }
            
            Rect valueBounds = this.getValueBoundary();
            Rect unitBounds = this.getUnitsBoundary();
            
            int maxWidth = titleBounds.width();
            
            if (valueBounds.width() + unitBounds.width() > maxWidth)
            {
                // Value & unit take up more room than the title
                maxWidth = valueBounds.width() + unitBounds.width();
            }
            
            preferred = maxWidth + this.chamferSize + 20;
            
            if (specMode == MeasureSpec.AT_MOST) 
            {
                // Set the Custom view width as the minimum of
                // our preferred width and the max width
                preferred = Math.min(preferred, specSize);
            }
        }  
        return preferred;  
    }
    
    /**
     * Height stacks the title height, a 12-pixel gap, the chamfer and the value height. Example:
     * title 22, chamfer 12 and value 44 give 22 + 12 + 12 + 44 = 90, cut to the spec size under
     * AT_MOST.
     */
    private int measureHeight(int measureSpec) 
    {
        int preferred;
        
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY)
        {
            // We must be the specified size
            preferred = specSize;
        }
        else
        {     
            Rect titleBounds = new Rect();
            
            if (this.showTitle)
            {
                titleBounds = this.getTitleBoundary();
            }
            
            Rect valueBounds = this.getValueBoundary();
            
            preferred = titleBounds.height() + 12 + this.chamferSize + valueBounds.height();
            
            if (specMode == MeasureSpec.AT_MOST) 
            {
                // Set the Custom view height as the min of 
                // our preferred height and the max height
                preferred = Math.min(preferred, specSize);
            }
        }
        return preferred;
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        // drawTitle runs first because it refreshes titleBounds, and every y coordinate below
        // depends on it.
        this.drawTitle(canvas);
        
        Rect valueBounds = getValueBoundary();
        String displayValue = this.value;
        
        // unitsBounds is recomputed on every draw, so cleared units leave no gap beside the value.
        this.unitsBounds = this.getUnitsBoundary();
        if (this.units != null)
        {
            // Units and value share one baseline: title height + TITLE_UNIT_GAP + chamfer + value
            // height, for example 22 + 6 + 12 + 44 = 84.
            canvas.drawText(this.units, this.getWidth(), titleBounds.height() + TITLE_UNIT_GAP + this.chamferSize + valueBounds.height(), this.unitsPaint);
        }

        // With clearing on, a disconnected value is always shown as "--"; otherwise only a value
        // equal to zero is hidden, so "0.0" becomes "--" while "1.5" is kept.
        if (!this.connected)
        {
            if (this.clearDisplayWhenNotConnected)
            {
                // We're not connected .. show the clobbered display unless the user has
                // forced the output
                displayValue = "--";
            }
            else
            {
                // User has forced the output.  Ensure it has a non zero value to show
                if (Double.parseDouble(displayValue) == 0)
                {
                    displayValue = "--";
                }
            }
        }
        
        if (displayValue == null)
        {
            // No value has been set yet.
            displayValue = "--";
        }
 
        // The value's right edge sits VALUE_UNIT_SPACE to the left of the units text.
        canvas.drawText(displayValue, this.getWidth() - this.unitsBounds.width() - VALUE_UNIT_SPACE, titleBounds.height() + TITLE_UNIT_GAP + this.chamferSize + valueBounds.height(), this.valuePaint);
        
    }
    
    /**
     * Draws the title with its baseline at the title height, then the underline and chamfer lead
     * whether or not the title is shown. Example: title height 22 and chamfer 12 put the underline
     * at y 30 from x 12 to the right edge, and the lead from (0, 42) up to (12, 30).
     */
    protected void drawTitle(Canvas canvas)
    {
        if (this.showTitle)
        {
            this.titleBounds = getTitleBoundary();
            if (this.title != null && title.length() > 0)
            {  
                canvas.drawText(title, this.getWidth(), titleBounds.height(), this.titlePaint);
            }
        }
        
        // Draw the underline itself
        canvas.drawLine(this.chamferSize, this.titleBounds.height() + TITLE_UNDERLINE_GAP, this.getWidth(), this.titleBounds.height() + TITLE_UNDERLINE_GAP, this.underlinePaint);
        // Draw the chamfer lead
        canvas.drawLine(0, titleBounds.height() + TITLE_UNDERLINE_GAP + this.chamferSize, this.chamferSize, titleBounds.height() + TITLE_UNDERLINE_GAP, this.underlinePaint);
    }
    
    /**
     * Returns an empty rectangle for a null title, so a missing title measures as zero wide and
     * zero high.
     */
    protected Rect getTitleBoundary()
    {
        Rect bounds;
        
        if (this.title == null)
        {
            bounds = new Rect();
        }
        else
        {
            bounds = new Rect();
            this.titlePaint.getTextBounds(this.title, 0, this.title.length(), bounds);
        }   
        return bounds;
    }
    
    /**
     * Measures the value, or "0" while it is unset, but takes top and bottom from minCharacters so
     * the height never varies with the digits; the width is the wider of the two. Example: with
     * minCharacters "000", the value "5" measures as wide as "000".
     */
    private Rect getValueBoundary()
    {
        String use = "0";
        if (this.value != null)
        {
            use = this.value;
        }
        
        Rect bounds = new Rect();
        this.valuePaint.getTextBounds(use, 0, use.length(), bounds);
        
        // Ensure that the return bounds takes account of the minimum characters to display
        Rect minBounds = new Rect();
        
        this.valuePaint.getTextBounds(this.minCharacters, 0, this.minCharacters.length(), minBounds);
        
        bounds.top = minBounds.top;
        bounds.bottom = minBounds.bottom;
         
        if (bounds.width() < minBounds.width())
        {
            bounds = minBounds;
        }
        
        return bounds;
    }
    
    /**
     * An empty rectangle for null units makes the value's right edge sit VALUE_UNIT_SPACE from the
     * view's right edge.
     */
    private Rect getUnitsBoundary()
    {
        Rect bounds;
        
        if (this.units == null)
        {
            bounds = new Rect();
        }
        else
        {
            bounds = new Rect();
            this.unitsPaint.getTextBounds(this.units, 0, this.units.length(), bounds);
        }
        return bounds;
    }
    
    // Public getters and setter
    public void setConnected(boolean state)
    {
        // The theme state must change before refreshPaintState reads its colours.
        this.connected = state;
        this.themeManager.setConnected(state);
        this.refreshPaintState();
        
        this.invalidate();
    }
    
    public void setValue(String value)
    {
        this.value = value;
        this.invalidate();
    }
    
    public void setTitle(String title)
    {
        this.title = title;
        this.invalidate();
    }
    
    public void setUnits(String units)
    {
        this.units = units;
        this.invalidate();
    }
    
    public void setTitleVisibility(boolean showTitle)
    {
        // Only stores the flag, which the next measure and draw then read.
        this.showTitle = showTitle;
    }
    
    // Getters
    public String getTitle()
    {
        return this.title;
    }
    
    public String getValue()
    {
        return this.value;
    }
    
    public String getUnits()
    {
        return this.units;
    }
    
    public boolean isConnected()
    {
        return this.connected;
    }
    
    public boolean isTitleVisible()
    {
        return this.showTitle;
    }
    
    // Event Handlers
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the lift and altitude unit keys reload a factory and redraw; any other key is
        // ignored.
        if (key.equals("preference_lift_units"))
        {
            this.liftUnitFactory = UnitProvider.getLiftUnitFactory(this.context);
            this.invalidate();
        }
        else if (key.equals("preference_altitude_units"))
        {
            this.altitudeUnitFactory = UnitProvider.getAltitudeUnitFactory(context);
            this.invalidate();
        }
    }
    
    
    // Save and restore the connection state
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Only SavedState carries the connected flag; any other state type is handed unchanged to
        // the superclass.
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            
            this.connected = ss.connected;
            
            // The theme and paints are applied again so a restored view draws in its connected or
            // disconnected colours at once.
            this.themeManager.setConnected(this.connected);
            this.refreshPaintState(); 
        }
    }
    @Override
    protected Parcelable onSaveInstanceState()
    {
        // The superclass state is wrapped so the View's own saved state is kept alongside the
        // flag.
        Parcelable superState = super.onSaveInstanceState();    
        SavedState ss = new SavedState(superState);
        
        ss.connected = this.connected;

        return ss;
    }
    
    /**
     * Parcelable state that holds the connected flag after the superclass state.
     */
    static class SavedState extends BaseSavedState 
    {
        boolean connected = false;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the superclass state first, then the flag,
         * where only 1 means connected.
         */
        private SavedState(Parcel in) 
        {
            super(in);

            if (in.readInt() == 1)
            {
                this.connected = true;
            }
            else
            {
                this.connected = false;
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) 
        {
            super.writeToParcel(out, flags);

            // The boolean is written as the int 1 or 0.
            if (this.connected)
            {
                out.writeInt(1);
            }
            else
            {
                out.writeInt(0);
            }  
        }

        /**
         * Creator the framework uses to rebuild this state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>() 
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
    
    
    // Broadcast Receivers
    private class CellStatusReceiver extends BroadcastReceiver
    {      
        @Override
        public void onReceive(Context context, Intent data)
        {
            // Intents without the status extra are ignored; any status string other than
            // "connected" counts as disconnected.
            if (data.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"))
            {
                NumberView.this.connected = data.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS").equals("connected");
                logger.fine("Received connection state change. New state is " + NumberView.this.connected);
                NumberView.this.themeManager.setConnected(NumberView.this.connected);
                NumberView.this.refreshPaintState();                
                
                // Ensure that we redraw our controls correctly
                NumberView.this.requestLayout();
            }
        }
    }

    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the receiver is registered only
        // while the view is attached.
        this.registerConnectionChangeReceiver();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        this.unregisterConnectionChangeReceiver();
        // Release comes after unregistering, so the receiver can no longer call into the theme
        // manager once it has been released.
        this.themeManager.release();
    }
}
