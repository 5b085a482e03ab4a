package com.torvovio.vario.listeners;

import com.torvovio.update.UpdateCheckResult;

/**
 * Told the result of an update check, or why it failed.
 */
public interface IUpdateCheckListener {
	/**
	 * A result with no new version means up to date, not a failure.
	 */
	void checkComplete(UpdateCheckResult result);

	void errorOccurred(Exception exception);
}
