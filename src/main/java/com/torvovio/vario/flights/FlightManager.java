/*
 * Records flights as rows in a flight table, each pointing at an inclusive range of ids in a
 * measurement table, and reaches both tables only through the ContentResolver. startFlight stores
 * the next measurement id as the start, along with device and pilot text from the default shared
 * preferences. endFlight stores the newest measurement id as the end. Each of them then sends a
 * local "com.vario.action.flightevent" broadcast with status takeoff or landing. The newest flight
 * row counts as in progress while its end_measurement_id is null, and getNextId, endFlight and
 * getEndMeasurementId all depend on that state. The read methods turn a flight id into its start
 * and end measurement ids and then query the measurements with "_id between" those two values.
 */
package com.torvovio.vario.flights;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.exceptions.FlightException;
import com.torvovio.vario.storage.Flight;
import com.torvovio.vario.storage.Measurement;

import java.util.ArrayList;
import java.util.logging.Level;

import org.joda.time.DateTime;

public class FlightManager {

	private FbLogger logger = null;
	private ContentResolver contentResolver = null;
	private final Context context;
	
	/**
	 * Keeps the context for preferences, string resources and broadcasts, and fetches the
	 * ContentResolver once for all later queries.
	 */
	public FlightManager (Context context) {
		
		this.context = context;
		this.logger = new FbLogger(context, FlightManager.class.getSimpleName());
		this.contentResolver = context.getContentResolver();
		
	}

	public long startFlight (String name) 
			throws FlightException {
		
		// A null name becomes the current local time as day, full month name, year and four-digit
		// hour-minute, joined by hyphens.
		if (null == name) {
			
			DateTime now = DateTime.now();
			name = now.toString("d-MMMM-yyyy-HHmm");
			
		}
		
		// Must run before the flight row is inserted, because the row's start_measurement_id is
		// the id that the next measurement is expected to receive.
		long measurementId = getNextId();
		
		// -1 is the value getNextId returns when its insert or query failed.
		if (measurementId == -1) {
			
			throw new FlightException("Cannot start flight as there was a problem getting the next flight ID");
			
		}
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("start_measurement_id", measurementId);
		
		// When a key is absent, the pod keys fall back to the "unavailable" string resource and
		// the pilot and glider keys fall back to "not set", so each column gets text.
		// getFlightDetails later trims these values.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		values.put("pod_firmware_version", prefs.getString("pref_dongle_version_name", context.getString(R.string.unavailable)));
		values.put("pod_hardware_version", prefs.getString("pref_hardware_version_name", context.getString(R.string.unavailable)));
		values.put("pod_serial_number", prefs.getString("pref_dongle_serial", context.getString(R.string.unavailable)));
		values.put("pilot_in_charge", prefs.getString("igc_pilot_in_charge", context.getString(R.string.not_set)));
		values.put("crew_two", prefs.getString("igc_crew_two", context.getString(R.string.not_set)));
		values.put("glider_type", prefs.getString("igc_glider_type", context.getString(R.string.not_set)));
		values.put("glider_id", prefs.getString("igc_glider_id", context.getString(R.string.not_set)));
		values.put("competition_id", prefs.getString("igc_competition_id", context.getString(R.string.not_set)));
		values.put("competition_class", prefs.getString("igc_competition_class", context.getString(R.string.not_set)));
		
		Uri inserted;
		
		try {
			
			// The insert returns the new row's URI, and the return statement below parses its last
			// path segment as the flight id.
			inserted = contentResolver.insert(Flight.CONTENT_URI, values);
			logger.fine("Flight started: " + inserted.toString());
			
		}
		
		catch (SQLException e) {
			
			throw new FlightException("Unable to start new flight", e);
			
		}
		
		// Sent only after the insert succeeded. A local broadcast reaches receivers inside this
		// app only.
		Intent flightEventIntent = new Intent();
		flightEventIntent.setAction("com.vario.action.flightevent");
		flightEventIntent.putExtra("status", "takeoff");
		LocalBroadcastManager.getInstance(context).sendBroadcast(flightEventIntent);
		
		// For example, a last path segment of "7" returns flight id 7.
		return Integer.valueOf(inserted.getLastPathSegment());
		
	}
	
	/**
	 * Closes the newest flight by writing its end measurement id, then broadcasts landing. It
	 * depends on a flight being in progress, because only then does getNextId read the newest
	 * measurement instead of inserting a placeholder.
	 */
	public void endFlight()
			throws FlightException {
		
		// While a flight is in progress this is the highest existing measurement id, the flight's
		// last row.
		long measurementId = getNextId();
		
		if (measurementId == -1) {
			
			throw new FlightException("Cannot end flight as there was a problem getting the next flight ID");
			
		}
		
		// The flight with the highest _id is taken to be the one that is open.
		long flightId = getLastFlightId();
		
		ContentValues values = new ContentValues();
		// The flight's last stored measurement marks its end.
		values.put("end_measurement_id", measurementId);
		
		try {
			
			// The row count is only logged, so an update that matches no rows does not raise an
			// error.
			int rowCount = contentResolver.update(Flight.CONTENT_URI, values, "_id = ?", new String[] {String.valueOf(flightId)});
			logger.fine("Flight end updated: " + rowCount);
			
		}
		
		catch (SQLException e) {
			
			throw new FlightException("Unable to start new flight", e);
			
		}
		
		Intent flightEventIntent = new Intent();
		flightEventIntent.setAction("com.vario.action.flightevent");
		flightEventIntent.putExtra("status", "landing");
		// The landing broadcast is sent only after the update succeeded.
		LocalBroadcastManager.getInstance(context).sendBroadcast(flightEventIntent);
		
	}

	/**
	 * Renames the flight with this _id. An unknown id updates no rows and raises no error.
	 */
	public void setFlightName(long id, String name) 
			throws FlightException {
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		
		try {
			
			int rowCount = contentResolver.update(Flight.CONTENT_URI, values, "_id = ?", new String[] {String.valueOf(id)});
			logger.fine("Flight name updated: " + rowCount);
			
		}
		
		catch (SQLException e) {
			
			throw new FlightException("Unable to start new flight", e);
			
		}
		
	}
	
	/**
	 * Gives the measurement id that bounds a flight, and returns -1 when the insert or query
	 * fails. With no flight open, it gives the id the next measurement row receives. With a flight
	 * open, it gives the highest measurement id that exists.
	 */
	private long getNextId () {
		
		long id = -1l;
		
		Cursor cursor = null;
		
		if (!isFlightInProgress()) {
			
			// Insert and remove a placeholder measurement to learn the next row id
			try {
				
				ContentValues values = new ContentValues();
				// The dummy readings with recorded_at 0 exist only between this insert and the
				// delete below.
				values.put("pressure_raw", 1);
				values.put("pressure_adjusted", 1);
				values.put("altitude", 1);
				values.put("lift", 1);
				values.put("recorded_at", 0);
				Uri uri = contentResolver.insert(Measurement.CONTENT_URI, values);
				id = Long.valueOf(uri.getLastPathSegment());
				// Deleting by the probed id removes only the placeholder row, and leaves its id as
				// the value returned.
				contentResolver.delete(Measurement.CONTENT_URI, "_id = ?", new String[] {Long.toString(id)});
				
			}
			
			catch (SQLException e) {
				
				logger.log(Level.SEVERE, "Unable to get the next measurement ID for a new flight", e);
				
			}
			
		}
		
		else {
			
			try {
				
				// Sorting by _id descending with limit 1 picks the highest measurement id. An
				// empty measurement table leaves the result at -1.
				cursor = contentResolver.query(
						Measurement.CONTENT_URI,
						new String[] {"_id"},
						null,
						null,
						"_id desc limit 1");
				
				if (null != cursor && cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					id = cursor.getLong(cursor.getColumnIndex("_id"));
					
				}
			
			}
			
			catch (SQLException e) {
				
				logger.log(Level.SEVERE, "Unable to get the next measurement ID for a new flight", e);
				
			}
			
			finally {
				
				if (null != cursor) {
					
					cursor.close();
					
				}
				
			}
			
		}
		
		return id;
		
	}
	
	/**
	 * Returns the highest _id in the flight table, or null when the table is empty or the query
	 * fails.
	 */
	private Integer getLastFlightId () {
		
		Cursor cursor = null;
		
			try {
			
				cursor = contentResolver.query(
						Flight.CONTENT_URI,
						new String[] {
								"_id", 
								"name", 
								"start_measurement_id", 
								"end_measurement_id"}, 
						null,
						null, 
						"_id desc limit 1");
				
				if (null != cursor && cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					return cursor.getInt(cursor.getColumnIndex("_id"));
					
				}
			
			}
			
			catch (SQLException e) {
				
				logger.log(Level.SEVERE, "Unable to get the next measurement ID for a new flight", e);
				
			}
			
			finally {
				
				if (null != cursor) {
					
					cursor.close();
					
				}
				
			}
		
		return null;
		
	}
	
	/**
	 * Returns true only when the newest flight row exists and its end_measurement_id is null. An
	 * empty table or a query error returns false.
	 */
	public boolean isFlightInProgress () {
		
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Flight.CONTENT_URI,
					new String[] {
							"_id", 
							"name", 
							"start_measurement_id", 
							"end_measurement_id"}, 
					null,
					null, 
					"_id desc limit 1");
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				// Read as a string so that SQL NULL comes back as null, where getLong would give
				// 0.
				String endTime = cursor.getString(cursor.getColumnIndex("end_measurement_id"));
				
				if (null == endTime) {
					
					return true;
					
				}
				
				else {
					
					return false;
					
				}
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to get the next measurement ID for a new flight", e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Defaults to true when the preference has never been stored.
	 */
	public boolean isConfirmationRequired () {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean required = prefs.getBoolean("preference_takeoff_confirm_takeoff_and_landing", true);
		
		return required;
		
	}

	/**
	 * Returns one FlightDetails per flight row, in the order the provider gives them because no
	 * sort order is passed. An empty table or a query error returns an empty list.
	 */
	public ArrayList<FlightDetails> getFlightList() {
		
		ArrayList<FlightDetails> flightList = new ArrayList<FlightDetails>();
		
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Flight.CONTENT_URI,
					new String[] {
							"_id", 
							"name", 
							"start_measurement_id", 
							"end_measurement_id",
							"pod_firmware_version",
							"pod_hardware_version",
							"pod_serial_number",
							"pilot_in_charge",
							"crew_two",
							"glider_type",
							"glider_id",
							"competition_id",
							"competition_class"
							}, 
					null,
					null, 
					null);
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				do {
				
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String startID = cursor.getString(cursor.getColumnIndex("start_measurement_id"));
					String endID = cursor.getString(cursor.getColumnIndex("end_measurement_id"));
					
					String podFirmwareVersion = cursor.getString(cursor.getColumnIndex("pod_firmware_version"));
					String podHardwareVersion = cursor.getString(cursor.getColumnIndex("pod_hardware_version"));
					String podSerialNumber = cursor.getString(cursor.getColumnIndex("pod_serial_number"));
					String pilotInCharge = cursor.getString(cursor.getColumnIndex("pilot_in_charge"));
					String crewTwo = cursor.getString(cursor.getColumnIndex("crew_two"));
					String gliderType = cursor.getString(cursor.getColumnIndex("glider_type"));
					String gliderId = cursor.getString(cursor.getColumnIndex("glider_id"));
					String competitionId = cursor.getString(cursor.getColumnIndex("competition_id"));
					String competitionClass = cursor.getString(cursor.getColumnIndex("competition_class"));
					
					// Each row costs one more query for the start time, and a second one when the
					// flight has an end.
					DateTime startTime = getTime(Long.valueOf(startID));
					
					// Only finished flights get the full record. Open flights use the
					// three-argument constructor, so their pod and pilot fields come back null.
					if (null != endID) {
						
						DateTime endTime = getTime(Long.valueOf(endID));
						
						flightList.add(new FlightDetails(
										Long.valueOf(id), 
										name, 
										startTime, 		
										endTime,
										podFirmwareVersion,
										podHardwareVersion,
										podSerialNumber,
										pilotInCharge,
										crewTwo,
										gliderType,
										gliderId,
										competitionId,
										competitionClass));
						
					}
					
					else {
						
						flightList.add(new FlightDetails(Long.valueOf(id), name, startTime));
						
					}
					
				}
				
				while (cursor.moveToNext());
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to get the next measurement ID for a new flight", e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return flightList;
		
	}
	
	/**
	 * Looks up one measurement by appending its id to the measurement URI, and treats recorded_at
	 * as epoch milliseconds. A missing row or a query error gives a DateTime at time zero.
	 */
	private DateTime getTime (long id) {
		
		long time = 0l;
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Uri.withAppendedPath(Measurement.CONTENT_URI, Long.toString(id)), 
					null, 
					null, 
					null, 
					null);
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				time = cursor.getLong(cursor.getColumnIndex("recorded_at"));
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to get time for measurement id " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return new DateTime(time);
		
	}
	
	/**
	 * Maps a single _id the same way getFlightList maps each row, but trims the text fields.
	 * Returns null when no row matches or the query fails.
	 */
	public FlightDetails getFlightDetails(long id) {
		
		FlightDetails data = null;
		
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Flight.CONTENT_URI,
					new String[] {
							"_id", 
							"name", 
							"start_measurement_id", 
							"end_measurement_id",
							"pod_firmware_version",
							"pod_hardware_version",
							"pod_serial_number",
							"pilot_in_charge",
							"crew_two",
							"glider_type",
							"glider_id",
							"competition_id",
							"competition_class"
							}, 
					"_id=?",
					new String[]{String.valueOf(id)}, 
					null);
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String startID = cursor.getString(cursor.getColumnIndex("start_measurement_id"));
				String endID = cursor.getString(cursor.getColumnIndex("end_measurement_id"));
				
				String podFirmwareVersion = cursor.getString(cursor.getColumnIndex("pod_firmware_version")).trim();
				String podHardwareVersion = cursor.getString(cursor.getColumnIndex("pod_hardware_version")).trim();
				String podSerialNumber = cursor.getString(cursor.getColumnIndex("pod_serial_number")).trim();
				String pilotInCharge = cursor.getString(cursor.getColumnIndex("pilot_in_charge")).trim();
				String crewTwo = cursor.getString(cursor.getColumnIndex("crew_two")).trim();
				String gliderType = cursor.getString(cursor.getColumnIndex("glider_type")).trim();
				String gliderId = cursor.getString(cursor.getColumnIndex("glider_id")).trim();
				String competitionId = cursor.getString(cursor.getColumnIndex("competition_id")).trim();
				String competitionClass = cursor.getString(cursor.getColumnIndex("competition_class")).trim();
				
				// startID holds the stored start_measurement_id text, which Long.valueOf parses,
				// for example "120" becomes 120.
				DateTime startTime = getTime(Long.valueOf(startID));
				
				if (null != endID) {
					
					DateTime endTime = getTime(Long.valueOf(endID));
					
					data = new FlightDetails(id, name, startTime, endTime,
										podFirmwareVersion,
										podHardwareVersion,
										podSerialNumber,
										pilotInCharge,
										crewTwo,
										gliderType,
										gliderId,
										competitionId,
										competitionClass);
					
				}
				
				else {
					
					data = new FlightDetails(id, name, startTime);
					
				}
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to get flight details for flight " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return data;
		
	}
	
	/**
	 * Returns an open cursor over the flight's measurements in ascending _id order, including both
	 * the start and end ids. The caller owns the cursor and must close it.
	 */
	public Cursor getFlightData (long id) 
			throws FlightException {
		
		Cursor cursor = null;
		
		try {
			
			// For an open flight the end is its newest measurement.
			Long start = getStartMeasurementId(id);
			Long end = getEndMeasurementId(id);
			
			cursor = contentResolver.query(
					Measurement.CONTENT_URI,
					new String[] {
							"_id",
							"recorded_at", 
							"altitude", 
							"lift",
							"latitude",
							"longitude",
							"speed",
							"gps_accuracy",
							"satellite_count",
							"satellite_ids"},
					"_id between ? and ?", 
					new String[] {String.valueOf(start), String.valueOf(end)}, 
					"_id asc");
			
		}
		
		catch (SQLiteException e) {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
			throw new FlightException("Unable to get flight data for: " + id, e);

		}
		
		return cursor;
		
	}
	
	/**
	 * Returns null when no flight has this id or when the query fails.
	 */
	public Long getStartMeasurementId (long id) {

		Long measurementId = null;
		
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Flight.CONTENT_URI,
					new String[] {"start_measurement_id"}, 
					"_id=?",
					new String[]{String.valueOf(id)}, 
					null);
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				String startID = cursor.getString(cursor.getColumnIndex("start_measurement_id"));
				
				measurementId = Long.valueOf(startID);
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to get start ID for flight " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return measurementId;
		
	}
	
	/**
	 * Returns null for an unknown flight; an open flight runs to the newest measurement.
	 */
	public Long getEndMeasurementId (long id) {

		Long measurementId = null;
		
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Flight.CONTENT_URI,
					new String[] {"end_measurement_id"}, 
					"_id=?",
					new String[]{String.valueOf(id)}, 
					null);
			
			// getNextId runs while this cursor is still open, and it opens and closes cursors of
			// its own.
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				String endID = cursor.getString(cursor.getColumnIndex("end_measurement_id"));
				
				// A flight still in progress has no end yet and runs to the newest measurement.
				measurementId = (endID == null) ? getNextId() : Long.valueOf(endID);
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to get end ID for flight " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return measurementId;
		
	}

	/**
	 * Takeoff is the time and altitude of the measurement whose id is the flight's start.
	 */
	public FlightEvent getTakeOffEvent(long id) 
			throws FlightException {
		
		long startId = getStartMeasurementId(id);
		return getAltitudeEvent(id, startId);
		
	}
	
	/**
	 * Landing uses the end id, which for an open flight is the newest measurement.
	 */
	public FlightEvent getLandingEvent (long id) 
			throws FlightException {
		
		long endId = getEndMeasurementId(id);
		return getAltitudeEvent(id, endId);
		
	}
	
	/**
	 * Reads one measurement by its id. When no row matches, the event keeps its default time 0 and
	 * value 0.0. The flight id is used only in the log and exception messages.
	 */
	public FlightEvent getAltitudeEvent (long id, long measurementId) 
			throws FlightException {
		
		FlightEvent event = new FlightEvent();
		Cursor cursor = null;
		
		try {
			
			cursor = contentResolver.query(
					Measurement.CONTENT_URI,
					new String[] {"recorded_at", "altitude"},
					"_id=?", 
					new String[] {String.valueOf(measurementId)}, 
					"_id desc limit 1");
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				event.time = cursor.getLong(cursor.getColumnIndex("recorded_at"));
				event.value = cursor.getDouble(cursor.getColumnIndex("altitude"));
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.severe("Unable to get takeoff event for " + id);
			throw new FlightException("Unable to get takeoff event for " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return event;
		
	}

	/**
	 * Sorting by altitude descending with limit 1 returns the highest reading in the flight's
	 * inclusive id range. An empty range leaves time 0 and value 0.0.
	 */
	public FlightEvent getMaximumAltitudeEvent(long id) 
			throws FlightException {
		
		FlightEvent event = new FlightEvent();
		Cursor cursor = null;
		
		long startId = getStartMeasurementId(id);
		long endId = getEndMeasurementId(id);
		
		try {
			
			cursor = contentResolver.query(
					Measurement.CONTENT_URI,
					new String[] {"recorded_at", "altitude"},
					"_id between ? and ?", 
					new String[] {String.valueOf(startId), String.valueOf(endId)}, 
					"altitude desc limit 1");
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				event.time = cursor.getLong(cursor.getColumnIndex("recorded_at"));
				event.value = cursor.getDouble(cursor.getColumnIndex("altitude"));
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.severe("Unable to get maximum altitude for flight " + id);
			throw new FlightException("Unable to get maximum altitude for flight " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return event;
		
	}

	public FlightEvent getMaximumLiftEvent (long id) 
			throws FlightException {
		
		return getLiftEvent(id, true);
		
	}
	
	public FlightEvent getMaximumSinkEvent (long id) 
			throws FlightException {
		
		return getLiftEvent(id, false);
		
	}
	
	/**
	 * Finds one extreme lift reading within the flight's inclusive measurement range. For example,
	 * with lifts 2.1, -0.4 and -3.0, max true returns 2.1 and max false returns -3.0, the lowest
	 * value.
	 */
	private FlightEvent getLiftEvent (long id, boolean max) 
			throws FlightException {
		
		FlightEvent event = new FlightEvent();
		Cursor cursor = null;
		
		// sortBy is appended to the column name, which gives "lift desc limit 1" or "lift asc
		// limit 1".
		String sortBy = " desc limit 1";
		
		if (!max) {
			
			sortBy = " asc limit 1";
			
		}
		
		long startId = getStartMeasurementId(id);
		long endId = getEndMeasurementId(id);
		
		try {
			
			cursor = contentResolver.query(
					Measurement.CONTENT_URI,
					new String[] {"recorded_at", "lift"},
					"_id between ? and ?", 
					new String[] {String.valueOf(startId), String.valueOf(endId)}, 
					"lift" + sortBy);
			
			if (null != cursor && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				event.time = cursor.getLong(cursor.getColumnIndex("recorded_at"));
				event.value = cursor.getDouble(cursor.getColumnIndex("lift"));
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.severe("Unable to get lift event for flight " + id);
			throw new FlightException("Unable to get lift event for flight " + id, e);
			
		}
		
		finally {
			
			if (null != cursor) {
				
				cursor.close();
				
			}
			
		}
		
		return event;
		
	}

	/**
	 * Deletes one flight row by appending its id to the flight URI. Only the flight row is deleted
	 * here, and its measurement rows are left in place.
	 */
	public void deleteFlight(long id) 
			throws FlightException {
		
		try {
			
			int rowsAffected = contentResolver.delete(Uri.withAppendedPath(Flight.CONTENT_URI, String.valueOf(id)), null, null);
			
			// This FlightException is thrown inside the try but only SQLException is caught, so it
			// reaches the caller, as does an SQLException, logged and turned into one.
			if (rowsAffected == 0) {
				
				throw new FlightException("Failed to delete flight, no rows were affected, id: " + id);
				
			}
			
		}
		
		catch (SQLException e) {
			
			logger.log(Level.SEVERE, "Unable to delete flight " + id, e);
			// The SQLException is kept as the cause, so callers see one exception type for both
			// kinds of failure.
			throw new FlightException("Unable to delete flight " + id, e);
			
		}
		
	}
	
}
