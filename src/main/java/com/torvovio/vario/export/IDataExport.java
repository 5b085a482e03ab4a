package com.torvovio.vario.export;

import android.content.Context;
import android.database.Cursor;

import com.torvovio.vario.listeners.IExportListener;

import java.io.File;

/**
 * Interface every flight data export must implement
 *
 */
public interface IDataExport {
	/**
	 * Exports flight data to storage
	 * @param context context
	 * @param cursor selected flight's telemetry data
	 * @param output file data will be exported to
	 * @param listener receives progress and the result of the export
	 * @param name name passed with the export
	 * @param comments comments passed with the export
	 */
	void export(Context context, Cursor cursor, File output, IExportListener listener, String name, String comments);
	/**
	 * Asks a running export to stop after its current row; data already gathered is still written.
	 */
	void cancel();
}
