package com.torvovio.vario.listeners;

import com.torvovio.vario.export.ExportProgress;

import java.io.File;

/**
 * Told how an export goes: its progress, then the written file or a failure.
 */
public interface IExportListener {
	void progress(ExportProgress progress);

	void success(File output);

	/**
	 * No cause is passed; the listener learns only that the export failed.
	 */
	void failure();
}
