/*
 * Base view for widgets that switch between a stored normal layout size, a maximised layout that
 * fills its RelativeLayout parent below the batteryLevels view, and being hidden. setNormalParams
 * must run before showNormalSize, because normalParams starts null. isMaximised and connected are
 * protected state for subclasses, and the pause, resume and refresh hooks do nothing here.
 */
package com.torvovio.vario.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torvovio.vario.R;

public class WidgetBaseView extends View implements IWidgetParams {
    protected boolean isMaximised = false;

    protected boolean connected = false;

    private ViewGroup.LayoutParams normalParams = null;

    public WidgetBaseView(Context context) {
        super(context);
    }

    public WidgetBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setNormalParams(int width, int height) {
        // Keeps and edits the view's own current params object in place; the view must already
        // have layout params, or this throws NullPointerException.
        normalParams = this.getLayoutParams();
        normalParams.height = height;
        normalParams.width = width;
    }

    @Override
    public void showMaximumSize() {
        // Builds a separate params object, so normalParams stays untouched for showNormalSize to
        // restore.
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(this.getLayoutParams());
        newParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        newParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        newParams.addRule(RelativeLayout.BELOW, R.id.batteryLevels);
        this.setLayoutParams(newParams);
        this.setVisibility(VISIBLE);

        isMaximised = true;
    }

    @Override
    public void showNormalSize() {
        this.setLayoutParams(normalParams);
        this.setVisibility(VISIBLE);

        isMaximised = false;
    }

    @Override
    public void hide() {
        // GONE frees the widget's layout space; either show method makes it VISIBLE again.
        this.setVisibility(GONE);
    }

    @Override
    public void refreshNormalParams() {

    }

    @Override
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
