package com.torvovio.vario.listeners;

/**
 * Told when the user finishes the tutorial.
 */
public interface ITutorialDoneListener {
	/**
	 * Carries no result, only the fact that the tutorial has ended.
	 */
	void done();
}
