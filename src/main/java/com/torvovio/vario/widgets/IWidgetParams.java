/*
 * Contract for dashboard widget views: normal sizing, connection state, hide/normal/maximum
 * display modes, an identifying tag, and resume/pause hooks.
 */
package com.torvovio.vario.widgets;

public interface IWidgetParams
{
	public void refreshNormalParams();

	public void setNormalParams(int width, int height);

	public void setConnected(boolean isConnected);

	public void hide();

	public void showNormalSize();

	public void showMaximumSize();

	/**
	 * Return the key to identify this view.
	 */
	public Object getTag();

	public void onResume();
	
	public void onPause();
}
