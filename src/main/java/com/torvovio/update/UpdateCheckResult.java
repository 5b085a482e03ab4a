/*
 * Serializable value holder for the outcome of an update check. A failed check is built with the
 * exception constructor, which sets isError and keeps the exception in public fields. A successful
 * one starts from the no-argument constructor and is filled through the setters, leaving the error
 * fields false and null.
 */
package com.torvovio.update;

import java.io.Serializable;
import java.net.URL;

/**
 * What an update check found, or the exception that stopped it.
 */
public class UpdateCheckResult implements Serializable {

	private static final long serialVersionUID = 2876451009735220117L;
	public boolean isError = false;
	public Exception exception = null;
	/**
	 * Stays false until setUpdateAvailable is called, so a result that was never filled in reports
	 * no update.
	 */
	private boolean updateAvailable = false;
	private String currentVersionName = null;
	private String newVersion = null;
	private URL downloadURL = null;
	private String description = null;

	public UpdateCheckResult() {
	}

	public UpdateCheckResult(Exception exception) {
		this.isError = true;
		this.exception = exception;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}

	public String getCurrentVersionName() {
		return currentVersionName;
	}

	public void setCurrentVersionName(String currentVersionName) {
		this.currentVersionName = currentVersionName;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public URL getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(URL downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
