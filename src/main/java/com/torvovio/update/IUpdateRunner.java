package com.torvovio.update;

import com.torvovio.vario.listeners.IUpdatingListener;

/**
 * Runs one kind of update (the app or the dongle's firmware) and reports through the listener.
 */
public interface IUpdateRunner {
	/**
	 * The outcome is reported through the listener, not returned.
	 */
	void runUpdate(UpdateParameters parameters, IUpdatingListener listener);
}
