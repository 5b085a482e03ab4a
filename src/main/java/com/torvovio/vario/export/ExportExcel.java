/*
 * Writes a flight's telemetry rows from a cursor into an .xls workbook, using the jxl library on a
 * background AsyncTask. export creates the logger, stores the listener and starts ExportData.
 * doInBackground builds the sheet and reports each row through publishProgress. onProgressUpdate
 * and onPostExecute then pass progress and the final result to the listener on the UI thread. The
 * cancel flag is shared between the caller and the running task, and the loop reads it after each
 * row.
 */
package com.torvovio.vario.export;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.listeners.IExportListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExportExcel implements IDataExport {

	/**
	 * Created in export before the task starts, because doInBackground uses it to log failures.
	 */
	FbLogger logger = null;
	private IExportListener listener = null;
	/**
	 * Set from the caller's thread and read by the background loop after each row; nothing here
	 * resets it, so it stays set for this instance.
	 */
	private boolean cancel = false;
	
	@Override
	public void export(Context context, Cursor cursor, File output, IExportListener listener, String name, String comments) {
		logger = new FbLogger(context, ExportExcel.class.getSimpleName());
		this.listener = listener;
		// Name and comments are not used by this format, so they go into the parameters as null.
		new ExportData().execute(new ExportParameters(context, cursor, output, null, null));
	}
	
	@Override
	public void cancel(){
		cancel = true;
	}
	
	/**
	 * The cursor and output file are kept as fields so that onPostExecute, which runs on the UI
	 * thread after the background work, can close the cursor and pass the file to the listener.
	 */
	private class ExportData extends AsyncTask<ExportParameters, ExportProgress, Boolean> {
		Cursor cursor = null;
        File output = null;
        
        @Override
        protected Boolean doInBackground(ExportParameters... params) {
        	Context context = params[0].context;
        	cursor = params[0].cursor;
        	// The path gets an .xls suffix and every space in the whole path becomes a hyphen, so
        	// "/sdcard/My Flight" becomes "/sdcard/My-Flight.xls".
        	output = new File((params[0].output.getAbsolutePath() + ".xls").replace(" ", "-"));
        		        	
        	try{
            	WritableWorkbook workbook = Workbook.createWorkbook(output);
            	WritableSheet sheet = workbook.createSheet(context.getString(R.string.export_excel_worksheet_name), 0);
            	
            	WritableCellFormat titleCellFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 16, WritableFont.BOLD, false));
            	Label worksheetTitle = new Label(0, 0, context.getString(R.string.export_excel_worksheet_title), titleCellFormat);
            	sheet.addCell(worksheetTitle);
            	
            	WritableCellFormat subtitleCellFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 11, WritableFont.BOLD, false));
            	Label worksheetSubtitle = new Label(0, 1, context.getString(R.string.export_excel_worksheet_subtitle), subtitleCellFormat);
            	sheet.addCell(worksheetSubtitle);
            	
            	WritableCellFormat headerCellFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false));
            	// Layout: the title is in row 0, the subtitle in row 1, row 2 stays empty, the
            	// column headers are in row 3 (columns 0 to 7) and the data starts at row 4.
            	Label colDateAndTime = new Label(0, 3, context.getString(R.string.export_excel_data_and_time_column_title), headerCellFormat);             	
				sheet.addCell(colDateAndTime);
				
				Label colAltitude = new Label(1, 3, context.getString(R.string.export_excel_altitude_column_title), headerCellFormat);             	
				sheet.addCell(colAltitude);
				
				Label colLift = new Label(2, 3, context.getString(R.string.export_excel_lift_column_title), headerCellFormat);             	
				sheet.addCell(colLift);
				
				Label colSpeed = new Label(3, 3, context.getString(R.string.export_excel_speed_column_title), headerCellFormat);             	
				sheet.addCell(colSpeed);
				
				Label colLatitude = new Label(4, 3, context.getString(R.string.export_excel_latitude_column_title), headerCellFormat);             	
				sheet.addCell(colLatitude);
				
				Label colLongitude = new Label(5, 3, context.getString(R.string.export_excel_longitude_column_title), headerCellFormat);             	
				sheet.addCell(colLongitude);
				
				Label colAccuracy = new Label(6, 3, context.getString(R.string.export_excel_gps_accuracy_column_title), headerCellFormat);             	
				sheet.addCell(colAccuracy);
				
				Label colSatelliteCount = new Label(7, 3, context.getString(R.string.export_excel_gps_satellite_count_column_title), headerCellFormat);             	
				sheet.addCell(colSatelliteCount);
				
				// The recorded_at millisecond value becomes a real date cell, so spreadsheet tools
				// can sort and filter on it; this format only controls how it is displayed.
				DateFormat customDateFormat = new DateFormat ("dd MMM yyyy HH:mm:ss"); 
				WritableCellFormat dateFormat = new WritableCellFormat (customDateFormat);
				
				int row = 4;
				// The do-while writes the current row before moving, so moveToFirst must come
				// first for the first row to be included.
				cursor.moveToFirst();
				do{
					sheet.addCell(new DateTime(0, row, new Date(cursor.getLong(cursor.getColumnIndex("recorded_at"))), dateFormat));
					sheet.addCell(new jxl.write.Number(1, row, cursor.getDouble(cursor.getColumnIndex("altitude"))));
					sheet.addCell(new jxl.write.Number(2, row, cursor.getDouble(cursor.getColumnIndex("lift"))));
					sheet.addCell(new jxl.write.Number(3, row, cursor.getDouble(cursor.getColumnIndex("speed"))));
					sheet.addCell(new jxl.write.Number(4, row, cursor.getDouble(cursor.getColumnIndex("latitude"))));
					sheet.addCell(new jxl.write.Number(5, row, cursor.getDouble(cursor.getColumnIndex("longitude"))));
					sheet.addCell(new jxl.write.Number(6, row, cursor.getDouble(cursor.getColumnIndex("gps_accuracy"))));
					sheet.addCell(new jxl.write.Number(7, row, cursor.getDouble(cursor.getColumnIndex("satellite_count"))));
					
					row++;
					// getPosition is zero-based, so the last row reports count-1 of count; for 100
					// rows the final update is 99 of 100.
					publishProgress(new ExportProgress(cursor.getPosition(), cursor.getCount()));					
				}while(cursor.moveToNext() && !cancel);
				            	
            	// A cancelled run still reaches here, so the rows written so far are saved and the
            	// result is success.
            	workbook.write(); 
            	workbook.close();
        	}
        	catch(IOException io){
        		logger.log(Level.SEVERE, "Failed to export data in Excel format", io);
        		return false;
        	} catch (RowsExceededException re) {
        		logger.log(Level.SEVERE, "Failed to export data in Excel format", re);
        		return false;
			} catch (WriteException we) {
				logger.log(Level.SEVERE, "Failed to export data in Excel format", we);
        		return false;
			}
        	
        	return true;
		}
		
		@Override
        protected void onProgressUpdate(ExportProgress... progress) {
			listener.progress(progress[0]);
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
            if(cursor != null)
            	cursor.close();
            	
            if(result)
            	listener.success(output);
            else
				listener.failure();
		}
	}
}
