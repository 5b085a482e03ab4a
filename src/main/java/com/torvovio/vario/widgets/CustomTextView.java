/*
 * Applies an asset font, chosen in layout XML, to a TextView.
 */
package com.torvovio.vario.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvovio.vario.R;

/**
 * A TextView that draws in the asset font named by its customFont attribute.
 */
public class CustomTextView extends TextView {
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The attribute comes from the TutorialTextView styleable; the array is recycled once the
		// name is read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TutorialTextView);
		String font = a.getString(R.styleable.TutorialTextView_customFont);
		a.recycle();

		// Without the attribute the default typeface stays; in the layout editor no font is
		// loaded.
		if (font != null && !isInEditMode()) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), font));
		}
	}
}
