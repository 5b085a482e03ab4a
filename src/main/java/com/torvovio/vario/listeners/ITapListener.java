package com.torvovio.vario.listeners;

import android.view.MotionEvent;

/**
 * Told of a double tap on a widget, with the widget's tag.
 */
public interface ITapListener {
	/**
	 * tag is the tapped widget's tag, passed on as it stands.
	 */
	void onDoubleTap(MotionEvent event, String tag);
}
