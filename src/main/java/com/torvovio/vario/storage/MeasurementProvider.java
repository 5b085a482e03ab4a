/*
 * Stores each measurement as a measurement row that points by id to optional pressure, temperature
 * and location rows, and serves them through a content provider. Insert writes whichever child
 * rows the values allow and then the measurement row holding their ids. Query left-joins the four
 * tables and rewrites bare column names in the selection and sort order to table-qualified ones
 * through the shared projection map. Delete clears all four tables, or removes the child rows and
 * measurement rows matched by a selection, such as the id range FlightProvider sends for a flight.
 * Update always throws.
 */
package com.torvovio.vario.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torvovio.diagnostics.FbLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class MeasurementProvider extends ContentProvider {
	/**
	 * Set in onCreate; delete only logs through it on success.
	 */
	private FbLogger logger = null;
	StorageDatabase storageDatabase = null;
	/**
	 * Qualified because each joined table has its own _id; the highest ids come first.
	 */
	private static final String MEASUREMENT_DEFAULT_SORT_ORDER = "measurement._id DESC";
	private static final int MEASUREMENT = 1;
	private static final int MEASUREMENT_ID = 2;
	/**
	 * For .../measurement/7 the path segments are "measurement" and "7", so index 1 gives the id.
	 */
	private static final int MEASUREMENT_ID_PATH_POSITION = 1;
	/**
	 * Filled once in the static block and used for the projection and for rewriting the selection
	 * and sort order.
	 */
	private static HashMap<String,String> measurementProjectionMap = null;
	private final static UriMatcher urlMatcher;

    public MeasurementProvider() {}

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Despite the message, a selection is allowed; only an id URI is rejected.
        if (urlMatcher.match(uri) != MEASUREMENT) {
            throw new IllegalArgumentException("Can only delete everything");
        }
        final SQLiteDatabase db = storageDatabase.getWritableDatabase();
        Cursor cursor = null;
        int rowsToAffect = 0;
        try {

            // Used only to count the measurement rows the selection matches, and that count is
            // what delete returns. The selection runs against the measurement table alone, without
            // rewriting.
            cursor = db.query(
        			"measurement", 
        			new String[] {
        					"pressure_id",
        					"temperature_id",
        					"location_id"
                		}, 
	               	 selection, 
	               	 selectionArgs, 
	               	 null,
	               	 null,
	               	 MEASUREMENT_DEFAULT_SORT_ORDER);
            
            // Both null clears everything; a null selection with non-null args takes the range
            // branch instead.
            if (selection == null && selectionArgs == null) {
                // Delete all data
            	if((cursor != null) && (cursor.getCount() > 0)){
        			logger.fine("Clearing all flight data...");
        	    	// Counted before deleting; with an empty measurement table nothing is removed
        	    	// and 0 is returned.
        	    	rowsToAffect = cursor.getCount();
        	    	// A null where clause removes every row of each table.
        	    	db.delete("measurement", null, null);
        	    	db.delete("pressure", null, null);
        	    	db.delete("temperature", null, null);
        	    	db.delete("location", null, null);
            	}
            } else {
                // Delete range of indexes
            	if((cursor != null) && (cursor.getCount() > 0)){
            		rowsToAffect = cursor.getCount();
                	// Child rows are matched through the selected measurements themselves, as a
                	// measurement without a pressure, temperature or location row has a null id.
                	int pressureRowsToAffect = db.delete(
        	                    "pressure", 
        	                    "_id in (select pressure_id from measurement where " + selection + ")", 
        	                    selectionArgs);
                	int temperatureRowsToAffect = db.delete(
        	                    	"temperature", 
        	                    	"_id in (select temperature_id from measurement where " + selection + ")", 
        	                    	selectionArgs);
                    int locationRowsToAffect = db.delete("location", 
    	                    	"_id in (select location_id from measurement where " + selection + ")", 
    	                    	selectionArgs);
                    logger.fine("Pressure rows deleted: "+pressureRowsToAffect);
            		logger.fine("Temperature rows deleted: "+temperatureRowsToAffect);
            		logger.fine("Location rows deleted: "+locationRowsToAffect);
            	}
                // Runs after the child deletes, which read their ids from these rows; removing
                // measurements first would leave those subqueries nothing to match.
                db.delete("measurement", selection, selectionArgs);
            }
        } catch (SQLiteException e) {
        	// SQLite failures are reported as zero rows without logging, and the notification
        	// below still fires.
        	rowsToAffect = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Observers of the collection URI are told to re-query.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsToAffect;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	Long pressureId = null;
    	Long temperatureId = null;
    	Long locationId = null;
    	Long measurementId = null;
    	
        // Inserts go only to the collection URI.
        if (urlMatcher.match(uri) != MEASUREMENT) {
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }
        // At least a pressure or a temperature value is required, so location data alone is
        // rejected.
        if (!(values.containsKey(Measurement.PRESSURE_RAW) 
    	    || values.containsKey(Measurement.ADJUSTED_PRESSURE)
    	    || values.containsKey(Measurement.TEMPERATURE))
    	    ) {
        	throw new IllegalArgumentException("Insert does not contain any data");
    	}
    	
    	// check if values contains measurement data, and write that first
    	// 
    	final SQLiteDatabase db = storageDatabase.getWritableDatabase();
    	ContentValues pressureContentValues = null;
    	// A pressure row needs the raw pressure, so values with only an adjusted pressure write no
    	// pressure row; a missing adjusted pressure is stored as NULL.
    	if(values.containsKey(Measurement.PRESSURE_RAW)){
    		pressureContentValues = new ContentValues();
    		pressureContentValues.put(Measurement.PRESSURE_RAW, values.getAsDouble(Measurement.PRESSURE_RAW));
    		pressureContentValues.put(Measurement.ADJUSTED_PRESSURE, values.getAsDouble(Measurement.ADJUSTED_PRESSURE));
    		if(!values.containsKey(Measurement.REFERENCE_PRESSURE)){
    			// standard atmosphere in hPa
    			pressureContentValues.put(Measurement.REFERENCE_PRESSURE, 1013.25);
    		} else {
    			pressureContentValues.put(Measurement.REFERENCE_PRESSURE, values.getAsDouble(Measurement.REFERENCE_PRESSURE));
    		}
    		if(values.containsKey(Measurement.ALTITUDE)){
    			pressureContentValues.put(Measurement.ALTITUDE, values.getAsDouble(Measurement.ALTITUDE));
    		}
    		if(values.containsKey(Measurement.LIFT)){
    			pressureContentValues.put(Measurement.LIFT, values.getAsDouble(Measurement.LIFT));
    		}
    		// An insert result of -1 means failure and aborts the whole insert.
    		pressureId = db.insert("pressure", null, pressureContentValues);
    		if (pressureId < 0) {
    			throw new SQLException("Failed to insert new pressure data into " + uri);
    		}
    	}
    	
    	ContentValues temperatureContentValues = null;
    	if(values.containsKey(Measurement.TEMPERATURE)){
    		temperatureContentValues = new ContentValues();
    		temperatureContentValues.put(Measurement.TEMPERATURE, values.getAsDouble(Measurement.TEMPERATURE));
    		temperatureId = db.insert("temperature", null, temperatureContentValues);
    		if (temperatureId < 0) {
    			throw new SQLException("Failed to insert new temperature data into " + uri);
    		}
    	}
    	
    	ContentValues locationContentValues = null;
    	// Location depends on latitude: without it no location row is written, even when longitude
    	// or other GPS values are given.
    	if(values.containsKey(Measurement.LAT)){
    		locationContentValues = new ContentValues();
    		locationContentValues.put(Measurement.LAT, values.getAsDouble(Measurement.LAT));
    		if(values.containsKey(Measurement.LON)){
    			locationContentValues.put(Measurement.LON, values.getAsDouble(Measurement.LON));
    		}
    		if(values.containsKey(Measurement.GPS_ALTITUDE)){
    			locationContentValues.put(Measurement.GPS_ALTITUDE, values.getAsDouble(Measurement.GPS_ALTITUDE));
    		}
    		if(values.containsKey(Measurement.GPS_ACCURACY)){
    			// Accuracy is stored as a float and satellite count and speed as integers, while
    			// the remaining location values are doubles.
    			locationContentValues.put(Measurement.GPS_ACCURACY, values.getAsFloat(Measurement.GPS_ACCURACY));
    		}
    		if(values.containsKey(Measurement.SATELLITE_COUNT)){
    			locationContentValues.put(Measurement.SATELLITE_COUNT, values.getAsInteger(Measurement.SATELLITE_COUNT));
    		}
    		if(values.containsKey(Measurement.SATELLITE_IDS)){
    			locationContentValues.put(Measurement.SATELLITE_IDS, values.getAsString(Measurement.SATELLITE_IDS));
    		}
    		if(values.containsKey(Measurement.SPEED)){
    			locationContentValues.put(Measurement.SPEED, values.getAsInteger(Measurement.SPEED));
    		}
    		locationId = db.insert("location", null, locationContentValues);
    		if (locationId < 0) {
    			throw new SQLException("Failed to insert new location data into " + uri);
    		}
    	}
    	
    	// Ids stay null for child rows that were not written, and query's left joins turn them
    	// into NULL columns.
    	ContentValues measurementContentValues = new ContentValues();
    	measurementContentValues.put("pressure_id", pressureId);
    	measurementContentValues.put("temperature_id", temperatureId);
    	measurementContentValues.put("location_id", locationId);
    	if(values.containsKey(Measurement.RECORDED_AT)){
        	measurementContentValues.put(Measurement.RECORDED_AT, values.getAsLong(Measurement.RECORDED_AT));
    	} else {
        	measurementContentValues.put(Measurement.RECORDED_AT, System.currentTimeMillis());
    	}
    	// The measurement row is written last, after every child id it holds is known.
    	measurementId = db.insert("measurement", null, measurementContentValues);
		if (measurementId >= 0) {
			// Observers of the URI carrying the new measurement id are notified.
			Uri measurementUrl = ContentUris.withAppendedId(StorageDatabase.Column.Measurement.CONTENT_URI, measurementId);
			getContext().getContentResolver().notifyChange(measurementUrl, null);
			return measurementUrl;
		}

		// Reached only when the measurement insert returned -1.
		throw new SQLException("Failed to insert new measurement data into " + uri);
    }

    @Override
    public boolean onCreate() {
    	// Creates the logger and database helper that every other method uses.
    	logger = FbLogger.getLogger(getContext(), MeasurementProvider.class.getSimpleName());
    	storageDatabase = new StorageDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if ((urlMatcher.match(uri) != MEASUREMENT) 
        		&& (urlMatcher.match(uri) != MEASUREMENT_ID)) {
            throw new IllegalArgumentException("Cannot query an unknown URI: " + uri);
        }
   
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
       	// Left joins keep measurements that lack a pressure, temperature or location row,
       	// returning NULL for their columns.
       	qb.setTables(
       			"measurement left join pressure on (measurement.pressure_id=pressure._id)" +
				" left join temperature on (measurement.temperature_id=temperature._id)" +
				" left join location on (measurement.location_id=location._id)"
       			);
        switch (urlMatcher.match(uri)) {
            case MEASUREMENT:
                // A null projection selects every mapped column, and requested names become
                // table-qualified.
                qb.setProjectionMap(measurementProjectionMap);
            	break;
        
            case MEASUREMENT_ID:
            	qb.setProjectionMap(measurementProjectionMap);
            	// The path id is ANDed with any caller selection, so .../measurement/7 adds
            	// measurement._id=7.
            	qb.appendWhere("measurement." + Measurement._ID + "=");
            	qb.appendWhere(uri.getPathSegments().get(MEASUREMENT_ID_PATH_POSITION));
            	break;
        }
		// replace query constraints with table prefix
		//
		String updatedSelection = selection;
		// Bare names must be qualified because _id alone would be ambiguous across the joined
		// tables; "_id>?" becomes "measurement._id>?". String.replace swaps every literal
		// occurrence of each key.
		if(selection != null){
			Iterator<HashMap.Entry<String, String>> it = measurementProjectionMap.entrySet().iterator();
			while (it.hasNext()) {
			    HashMap.Entry<String, String> pairs = it.next();
			    if(updatedSelection.contains(pairs.getKey())){
			    	updatedSelection = updatedSelection.replace(pairs.getKey(),pairs.getValue());
			    }
			}
		}
		String updatedSortOrder = null;
		if(sortOrder == null){
			updatedSortOrder = MEASUREMENT_DEFAULT_SORT_ORDER;
		} else {
			updatedSortOrder = sortOrder;
			// A caller's order is rewritten the same way, so "recorded_at DESC" sorts by
			// measurement.recorded_at.
			Iterator<HashMap.Entry<String, String>> it = measurementProjectionMap.entrySet().iterator();
			while (it.hasNext()) {
			    HashMap.Entry<String, String> pairs = it.next();
			    if(updatedSortOrder.contains(pairs.getKey())){
			    	updatedSortOrder = updatedSortOrder.replace(pairs.getKey(),pairs.getValue());
			    }
			}
		}
        
        SQLiteDatabase db = storageDatabase.getReadableDatabase();
        // selectionArgs pass through unchanged, with no group-by or having.
        Cursor cursor = qb.query(db, projection, updatedSelection, selectionArgs, null, null, updatedSortOrder);
        if (cursor == null) {
        	logger.log(Level.SEVERE, "Failed to query measurement "+uri);
        } else {
        	// Ties the cursor to the queried URI, so notifyChange on it makes the cursor re-query.
        	cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Always throws, so stored measurements change only through insert and delete.
        throw new IllegalArgumentException("Update is not supported, all measurements recorded at the same time must be inserted together");
    }
    
    static {
    	
    	// Built once when the class loads and shared by every instance; # matches only numeric
    	// ids.
    	urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        urlMatcher.addURI(Measurement.AUTHORITY, "measurement", MEASUREMENT);
        urlMatcher.addURI(Measurement.AUTHORITY, "measurement"+"/#", MEASUREMENT_ID);
        measurementProjectionMap = new HashMap<String,String>();
        // _id and recorded_at come from the measurement table, and each other column comes from
        // the child table that insert writes it to.
        measurementProjectionMap.put(Measurement._ID, "measurement"+"."+Measurement._ID);
        measurementProjectionMap.put(Measurement.RECORDED_AT, "measurement"+"."+Measurement.RECORDED_AT);
        measurementProjectionMap.put(Measurement.PRESSURE_RAW, "pressure"+"."+Measurement.PRESSURE_RAW);
        measurementProjectionMap.put(Measurement.ADJUSTED_PRESSURE, "pressure"+"."+Measurement.ADJUSTED_PRESSURE);
        measurementProjectionMap.put(Measurement.REFERENCE_PRESSURE, "pressure"+"."+Measurement.REFERENCE_PRESSURE);
        measurementProjectionMap.put(Measurement.ALTITUDE, "pressure"+"."+Measurement.ALTITUDE);
        measurementProjectionMap.put(Measurement.LIFT, "pressure"+"."+Measurement.LIFT);
        measurementProjectionMap.put(Measurement.TEMPERATURE, "temperature"+"."+Measurement.TEMPERATURE);
        measurementProjectionMap.put(Measurement.LAT, "location"+"."+Measurement.LAT);
        measurementProjectionMap.put(Measurement.LON, "location"+"."+Measurement.LON);
        measurementProjectionMap.put(Measurement.GPS_ALTITUDE, "location"+"."+Measurement.GPS_ALTITUDE);
        measurementProjectionMap.put(Measurement.GPS_ACCURACY, "location"+"."+Measurement.GPS_ACCURACY);
        measurementProjectionMap.put(Measurement.SATELLITE_COUNT, "location"+"."+Measurement.SATELLITE_COUNT);
        measurementProjectionMap.put(Measurement.SATELLITE_IDS, "location"+"."+Measurement.SATELLITE_IDS);
        measurementProjectionMap.put(Measurement.SPEED, "location"+"."+Measurement.SPEED);
    }
}
