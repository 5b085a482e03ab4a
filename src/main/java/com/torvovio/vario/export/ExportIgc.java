package com.torvovio.vario.export;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.listeners.IExportListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExportIgc implements IDataExport {

	private FbLogger logger = null;
	private IExportListener listener = null;
	private boolean cancel = false;
	private Context context = null;
	/**
	 * These fields go straight into the H record text; a field left unset prints as the text null.
	 */
	private String firmwareVersion = null;
	private String hardwareVersion = null;
	/**
	 * Must be at least three characters long, because the file name and the A record take its last
	 * three characters.
	 */
	private String serialNumber = null;
	private String pilotInCharge = null;
	private String crewTwo = null;
	private String gliderType = null;
	private String gliderId = null;
	private String competitionId = null;
	private String competitionClass = null;	
	/**
	 * The folder written to; the file name itself comes from the first row's date and the serial
	 * number.
	 */
	private File folder = null;
	
	public final static String PILOT_IN_CHARGE = "igc_pilot_in_charge";
	public final static String CREW_TWO = "igc_crew_two";
	public final static String GLIDER_TYPE = "igc_glider_type";
	public final static String GLIDER_ID = "igc_glider_id";
	public final static String COMPETITION_ID = "igc_competition_id";
	public final static String COMPETITION_CLASS = "igc_competition_class";
	
	@Override
	public void export(Context context, Cursor cursor, File output, IExportListener listener, String name, String comments) {
		logger = new FbLogger(context, ExportIgc.class.getSimpleName());
		this.listener = listener;
		this.context = context;
		new ExportData().execute(new ExportParameters(context, cursor, output, name, comments));
	}
	
	public void setFlightDetails(String fwVersion, String hwVersion, String serialNumber, String pilotInCharge,
			String crewTwo, String gliderType, String gliderId, String competitionId, String competitionClass){
		firmwareVersion = fwVersion;
		hardwareVersion = hwVersion;
		this.serialNumber = serialNumber;
		this.pilotInCharge = pilotInCharge;
		this.crewTwo = crewTwo;
		this.gliderType = gliderType;
		this.gliderId = gliderId;
		this.competitionId = competitionId;
		this.competitionClass = competitionClass;
	}
	
	/**
	 * The File given here is used as the parent folder; the output File passed to export is not
	 * used to pick the location.
	 */
	public void setFilename(File output){
		folder = output;
	}
	
	@Override
	public void cancel() {
		cancel = true;
	}

	private String getFileName(Cursor cursor){
		DateTime timeStamp = new DateTime(cursor.getLong(cursor.getColumnIndex("recorded_at")), DateTimeZone.UTC);
		
		// The name has the pattern yyyy-MM-dd-XXX-sss-01.igc, where the date is the UTC date of
		// the current row; a serial "VB12345" gives the middle part "-XXX-345-".
		return timeStamp.toString("yyyy-MM-dd") + "-XXX-" + serialNumber.substring(serialNumber.length() - 3) + "-01.igc";
	}
	
	private String getARecord(){
		return "AXXX" + serialNumber.substring(serialNumber.length() - 3) + "FLIGHTBANDITVARIO";
	}
	
	private String getHRecord(Cursor cursor) {
		// The date is in UTC, like the B record times.
		DateTime date = new DateTime(cursor.getLong(cursor.getColumnIndex("recorded_at")), DateTimeZone.UTC);
		String record = "HFDTE" + date.toString("ddMMyy") + "\r\n";
		// The fix accuracy comes from the first row only, padded to three digits, so 7 becomes
		// "007".
		record += "HFFXA" + String.format("%03d", cursor.getLong(cursor.getColumnIndex("gps_accuracy"))) + "\r\n"; 
		record += "HFPLTPILOTINCHARGE:" + pilotInCharge + "\r\n";
		record += "HFCM2CREW2:" + crewTwo + "\r\n";
		record += "HFGTYGLIDERTYPE:" + gliderType + "\r\n";
		record += "HFGIDGLIDERID:" + gliderId + "\r\n";
		record += "HFDTM100GPSDATUM: WGS-1984\r\n";
		record += "HFRFWFIRMWAREVERSION:" + firmwareVersion + "\r\n";
		record += "HFRHWHARDWAREVERSION:" + hardwareVersion + "\r\n";
		record += "HFFTYFRTYPE:Flight Bandit Vario\r\n";
		record += "HFGPSGPS:" + context.getResources().getString(R.string.unavailable) + "\r\n"; //TODO: Pass in the GPS name
		record += "HFPRSPRESSALTSENSOR:Bosch BMP180\r\n";
		record += "HFCIDCOMPETITIONID:" + competitionId + "\r\n";
		// There is no trailing CRLF here, because the caller's println ends the last line.
		record += "HFCCLCOMPETITIONCLASS:" + competitionClass;
		
		return record;
	}

	private String getIRecord(){
		// It declares two B-record extensions: accuracy at bytes 36-38 and satellites at 39-40.
		// The bytes before them are B (1), time (6), latitude (8), longitude (9), A (1) and two
		// altitudes (5 each), which total 35, so the extensions line up with the %03d and %02d
		// fields appended in getBFRecord.
		return "I023638FXA3940SIU";
	}
	
	private String getBFRecord(Cursor cursor, IProgress progress){
		StringBuilder sb = new StringBuilder();
		// This uses the default zone, unlike the UTC stamps below, but isAfter compares instants,
		// so the zone has no effect on the five-minute check.
		DateTime lastFRecord = new DateTime(cursor.getLong(cursor.getColumnIndex("recorded_at")));
		sb.append(getFRecord(cursor));
		
		// The cursor must already be on the first row; the loop writes that row first and then
		// advances.
		do{
			DateTime timeStamp = new DateTime(cursor.getLong(cursor.getColumnIndex("recorded_at")), DateTimeZone.UTC);
			sb.append("B");
			sb.append(timeStamp.toString("HHmmss"));						
			sb.append(getDmsFromDegrees(cursor.getDouble(cursor.getColumnIndex("latitude")), false)); //latitude
			sb.append(getDmsFromDegrees(cursor.getDouble(cursor.getColumnIndex("longitude")), true)); //longitude
			sb.append("A");			
			// The cast truncates toward zero, so 1234.9 gives "01234" and -12.5 gives "-0012";
			// both altitude fields come from the same column.
			sb.append(String.format("%05d", (int)cursor.getDouble(cursor.getColumnIndex("altitude")))); //baro altitude
			sb.append(String.format("%05d", (int)cursor.getDouble(cursor.getColumnIndex("altitude")))); //gps altitude
			sb.append(String.format("%03d", cursor.getLong(cursor.getColumnIndex("gps_accuracy"))));
			sb.append(String.format("%02d", cursor.getLong(cursor.getColumnIndex("satellite_count"))));
						
			// The last B line gets no CRLF because the caller's println ends it.
			if(!cursor.isLast()){
				sb.append("\r\n");
				
				// The F record goes after the B line of the same row once more than five minutes
				// have passed since the last F; its own CRLF ends that line.
				if(timeStamp.isAfter(lastFRecord.plusMinutes(5))){
					sb.append(getFRecord(cursor));
					lastFRecord = timeStamp;
				}					
			}
			// Reports the zero-based position of the row just written, through the callback,
			// because publishProgress can only be called from inside the task.
			progress.exportProgress(new ExportProgress(cursor.getPosition(), cursor.getCount()));
		}while(cursor.moveToNext() && !cancel);
		
		return sb.toString();
	}
	
	private String getFRecord(Cursor cursor){
		DateTime timeStamp = new DateTime(cursor.getLong(cursor.getColumnIndex("recorded_at")), DateTimeZone.UTC);
		// Null and the stored "None" both give an F record that holds only the time.
		String satelliteIds = cursor.getString(cursor.getColumnIndex("satellite_ids"));
		
		if(satelliteIds == null)
			satelliteIds = "";
		else{
			satelliteIds = cursor.getString(cursor.getColumnIndex("satellite_ids"));
		}
		
		//A stored "None" means no satellite IDs
		if(satelliteIds.equals("None"))
			satelliteIds = "";
						
		return "F" + timeStamp.toString("HHmmss") + satelliteIds + "\r\n";
	}
		
	/**
	 * Converts decimal degrees to IGC DDMMmmm form: whole degrees, whole minutes, then thousandths
	 * of a minute, then a hemisphere letter. For example, 45.5 gives 1800 s, which is 30 min and 0
	 * s, so the result is "4530000N".
	 */
	private String getDmsFromDegrees(double value, boolean isLong){
		double degDecimal = value;
		double tempDegrees, tempMinutes, tempSecs;
		double dfSec;
		
		// Floor rounds negative values down, so adding 1 brings them back toward zero. For
		// -122.25, floor gives -123, which becomes -122; the remainder of 0.25° is then 900 s, or
		// 15 minutes.
		tempDegrees = Math.floor(degDecimal);
		
		if(tempDegrees<0)
			tempDegrees += 1;
		
		dfSec = Math.abs(degDecimal - tempDegrees) * 3600.0;
		tempMinutes = Math.floor(dfSec / 60.0);
		tempSecs = dfSec - (tempMinutes * 60.0);
			
		// Seconds that round to 60 are carried into minutes, and minutes that reach 60 are carried
		// into degrees. For negative values, the degree step is away from zero.
		if(Math.rint(tempSecs) == 60.0){
			tempMinutes += 1;
			tempSecs = 0;
		}
		
		if(Math.rint(tempMinutes) == 60){
			if(tempDegrees < 0)
				tempDegrees -= 1;
			else
				tempDegrees += 1;
			
			tempMinutes = 0;
		}
		
		String hemisphere, format;
		
		if(isLong){
			format = "%03d";
			
			if(degDecimal >= 0)
				hemisphere = "E";
			else{
				hemisphere = "W";
				tempDegrees *= -1;
			}
		}
		else{
			format = "%02d";
			
			if(degDecimal >= 0)
				hemisphere = "N";
			else{
				hemisphere = "S";
				tempDegrees *= -1;
			}
		}
		
		String output = String.format(format, (int)tempDegrees);
		output += String.format("%02d", (int)tempMinutes);
		// Seconds are turned into thousandths of a minute with integer division: 29.988 s gives
		// (int)29988/60, which is about 499, so 45.50833 gives "4530499N".
		output += String.format("%03d", (int)(1000*tempSecs)/60);
		output += hemisphere;
		
		return output;
	}
	
	private class ExportData extends AsyncTask<ExportParameters, ExportProgress, Boolean> {
		Cursor cursor = null;
        File output = null;
        
		@Override
		protected Boolean doInBackground(ExportParameters... params) {
			cursor = params[0].cursor;
			// The cursor is moved to the first row before getFileName, because the file name and
			// the H record both read that row.
			cursor.moveToFirst();
			output = new File(folder, getFileName(cursor));
			
			try{
				// A missing folder or an unsupported encoding throws an IOException subclass here,
				// which is caught below.
				PrintWriter writer = new PrintWriter(output.getAbsolutePath(), "UTF-8");
				// The record order is A, then H, then I, then the B and F block, since each
				// println adds one line separator.
				writer.println(getARecord());
				writer.println(getHRecord(cursor));
				writer.println(getIRecord());
				writer.println(getBFRecord(cursor, new IProgress() {
					
					@Override
					public void exportProgress(ExportProgress data) {
						publishProgress(data);
					}
				}));
				writer.close();
				// PrintWriter keeps write errors to itself; a failed write is an IOException here.
				if (writer.checkError()) {
					throw new IOException("Failed to write " + output.getAbsolutePath());
				}
			}
			catch(IOException io){
				logger.log(Level.SEVERE, "Failed to export data in IGC format", io);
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
            // The cursor is closed here whether the export succeeded or failed; a cancelled run
            // with no error still reports success with the partial file.
            if(cursor != null)
            	cursor.close();
            	
            if(result)
            	listener.success(output);
            else
				listener.failure();
		}
	}
	
	/**
	 * Lets getBFRecord, a method of the outer class, send progress back to the task that owns
	 * publishProgress.
	 */
	private interface IProgress{
		void exportProgress(ExportProgress data);
	}
}
