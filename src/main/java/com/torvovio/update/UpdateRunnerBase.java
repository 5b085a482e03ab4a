/*
 * Base for update runners that share a logger and an update file. cleanUp deletes that file when
 * it exists and logs whether the deletion succeeded.
 */
package com.torvovio.update;

import android.content.Context;

import com.torvovio.diagnostics.FbLogger;

import java.io.File;

public class UpdateRunnerBase {

	private FbLogger logger = null;
	
	/**
	 * Subclasses set this. If it is null or the file is already gone, cleanUp only logs a warning.
	 */
	protected File updateFile = null;
	
	public UpdateRunnerBase(Context context) {
		this.logger = new FbLogger(context, UpdateRunnerBase.class.getSimpleName());
	}
	
	protected void cleanUp() {
		this.logger.info("Cleaning up after update");
		
		if (updateFile != null && updateFile.exists()) {
			if (updateFile.delete()) {
				logger.info("Cleanup completed");
			} else {
				logger.severe("Failed to clean up (" + updateFile.getAbsolutePath() + ")");
			}
		} else {
			logger.warning("Failed to clean up, updateFile is not there");
		}
	}
	
}
