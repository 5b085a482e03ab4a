/*
 * Holds the source URL and the local file path for an update download.
 */
package com.torvovio.update;

import java.io.File;
import java.net.URL;

public class UpdateParameters {
	
	public URL url = null;
	public File downloadFilePath = null;
	
	public UpdateParameters(URL url, File downloadFile) {
		this.url = url;
		this.downloadFilePath = downloadFile;
	}
	
}
