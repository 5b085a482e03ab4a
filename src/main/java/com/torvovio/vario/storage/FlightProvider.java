/*
 * Serves rows of the flight table in StorageDatabase through a content provider. The static
 * UriMatcher accepts the collection URI and, for query and delete, a URI ending in a numeric id.
 * The shared projection map turns bare column names into flight-qualified names in query
 * projections and update selections. Insert requires a name and a start measurement id and returns
 * the new row's URI. Deleting a flight first reads its measurement id range through this
 * provider's own query, then asks the measurement provider to delete that range through the
 * content resolver, and then removes the flight row.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;

public class FlightProvider extends ContentProvider {
	/**
	 * Set in onCreate and used by delete and query for logging.
	 */
	private FbLogger logger = null;
	/**
	 * Created in onCreate; each method opens a readable or writable database from it.
	 */
	StorageDatabase storageDatabase = null;
	/**
	 * Used when query gets no sort order, putting the highest _id, the newest flight, first.
	 */
	private static final String FLIGHT_DEFAULT_SORT_ORDER = "flight._id DESC";
	/**
	 * Match codes from urlMatcher: FLIGHT for .../flight, FLIGHT_ID when a numeric id follows.
	 */
	private static final int FLIGHT = 1;
	private static final int FLIGHT_ID = 2;
	private static final int FLIGHT_ID_PATH_POSITION = 1;
	/**
	 * Filled once in the static block and shared by query and update.
	 */
	private static HashMap<String,String> flightProjectionMap = null;
	private final static UriMatcher urlMatcher;

    public FlightProvider() {}

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The id comes from the path, and selection and selectionArgs are ignored.
        if (urlMatcher.match(uri) != FLIGHT_ID) {
            throw new IllegalArgumentException("Can only delete one flight at a time");
        }
        // UriMatcher's # matches only digits, but an id beyond int range still throws
        // NumberFormatException here.
        int flightId = Integer.parseInt(uri.getPathSegments().get(FLIGHT_ID_PATH_POSITION));
        final SQLiteDatabase db = storageDatabase.getWritableDatabase();
        Cursor cursor = null;
        int rowsAffected = 0;
        int startMeasurementId = 0;
        int endMeasurementId = 0;

        try {
        	
            // Retrieve start measurement id and end measurement id
            //
        	cursor = query(
		           	 Flight.CONTENT_URI, 
		           	 new String[] {
		           			 Flight.START_MEASUREMENT_ID,
		           			 Flight.END_MEASUREMENT_ID
		           	 	}, 
		           	 Flight._ID+"=?", 
		           	 new String[] { String.valueOf(flightId) }, 
		           	 null); 
           
        	if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                startMeasurementId = cursor.getInt(cursor.getColumnIndex(Flight.START_MEASUREMENT_ID));
                // A flight that was never ended runs to its last measurement.
                endMeasurementId = cursor.isNull(cursor.getColumnIndex(Flight.END_MEASUREMENT_ID)) ? Integer.MAX_VALUE : cursor.getInt(cursor.getColumnIndex(Flight.END_MEASUREMENT_ID));
                // The measurement provider receives _id between start and end. For start 100 and a
                // NULL end the range is 100 to 2147483647, so every later measurement is removed.
                // Its count is only logged, because rowsAffected is overwritten by the flight
                // delete below.
                rowsAffected = getContext().getContentResolver().delete(
                    	Measurement.CONTENT_URI, 
                    	Measurement._ID+" between ? and ?", 
                    	new String[] { 
                        	String.valueOf(startMeasurementId),
                        	String.valueOf(endMeasurementId)
                    	});
                
        		logger.fine("Deleted "+rowsAffected+" measurement row(s)");
            } else {
       			logger.info("No measurements were found for the flight to delete: "+flightId);
            }
            // Runs whether or not the flight row was found, and its count of removed flight rows
            // is what delete returns.
            rowsAffected = db.delete(
            	"flight", 
            	Flight._ID+"=?", 
            	new String[] { String.valueOf(flightId) });
            
    		logger.fine("Deleted "+rowsAffected+" flight row(s)");
    
        } catch (SQLiteException e) {
        	// Any SQLite failure in the steps above is logged and reported as zero rows deleted.
        	logger.log(Level.SEVERE, "Failed to delete flight "+flightId, e);
        	rowsAffected = 0;
        } finally {
            // Closed on every path, including after a failure.
            if (cursor != null) cursor.close();
        }
        // Fires even when nothing was deleted, so cursors registered on this URI re-query.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI form.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

    	long rowId;
    	Uri flightUrl = null;
            	        
    	// Inserts go only to the collection URI, and an id URI is rejected.
    	if (urlMatcher.match(uri) != FLIGHT) {
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }
    	if (!(values.containsKey(Flight.NAME) 
    	    && values.containsKey(Flight.START_MEASUREMENT_ID))
    	    ) {
    		// Name and start measurement id are required; the other values may be added later by an update.
        	throw new IllegalArgumentException("Insert does not contain any data");
    	}
    	
    	// Every known column is copied; getAsString and getAsLong return null for absent keys, so
    	// those columns are stored as NULL. Keys not listed here are dropped.
    	final SQLiteDatabase db = storageDatabase.getWritableDatabase();
    	ContentValues flightValues = new ContentValues();
		flightValues.put(Flight.NAME, values.getAsString(Flight.NAME));
		flightValues.put(Flight.START_MEASUREMENT_ID, values.getAsLong(Flight.START_MEASUREMENT_ID));
		flightValues.put(Flight.END_MEASUREMENT_ID, values.getAsLong(Flight.END_MEASUREMENT_ID));
		flightValues.put(Flight.POD_FIRMWARE_VERSION, values.getAsString(Flight.POD_FIRMWARE_VERSION));
		flightValues.put(Flight.POD_HARDWARE_VERSION, values.getAsString(Flight.POD_HARDWARE_VERSION));
		flightValues.put(Flight.POD_SERIAL_NUMBER, values.getAsString(Flight.POD_SERIAL_NUMBER));
		flightValues.put(Flight.PILOT_IN_CHARGE, values.getAsString(Flight.PILOT_IN_CHARGE));
		flightValues.put(Flight.CREW_TWO, values.getAsString(Flight.CREW_TWO));
		flightValues.put(Flight.GLIDER_TYPE, values.getAsString(Flight.GLIDER_TYPE));
		flightValues.put(Flight.GLIDER_ID, values.getAsString(Flight.GLIDER_ID));
		flightValues.put(Flight.COMPETITION_ID, values.getAsString(Flight.COMPETITION_ID));
		flightValues.put(Flight.COMPETITION_CLASS, values.getAsString(Flight.COMPETITION_CLASS));
		// SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
		rowId = db.insert("flight", null, flightValues);
		if (rowId >= 0) {
			// Observers of the URI that carries the new id are notified.
			flightUrl = ContentUris.withAppendedId(StorageDatabase.Column.Flight.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(flightUrl, null);
			return flightUrl;
		}

		// Reached only when the insert returned -1.
		throw new SQLException("Failed to insert new flight data into " + uri);
    }

    @Override
    public boolean onCreate() {
    	// Creates the logger and database helper that every other method uses; returning true
    	// reports the provider as loaded.
    	logger = FbLogger.getLogger(getContext(), FlightProvider.class.getSimpleName());
    	storageDatabase = new StorageDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Both the collection and the single-id URI can be queried; anything else throws.
        if ((urlMatcher.match(uri) != FLIGHT) 
        		&& (urlMatcher.match(uri) != FLIGHT_ID)) {
            throw new IllegalArgumentException("Cannot query an unknown URI: " + uri);
        }
   
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("flight");
        switch (urlMatcher.match(uri)) {
            case FLIGHT:
                // With a projection map, a null projection selects every mapped column, and
                // requested names are rewritten to their flight-qualified forms.
                qb.setProjectionMap(flightProjectionMap);
            	break;
        
            case FLIGHT_ID:
            	qb.setProjectionMap(flightProjectionMap);
            	// The path id is appended as a WHERE term and ANDed with any caller selection, so
            	// .../flight/42 gives flight._id=42.
            	qb.appendWhere("flight." + Flight._ID + "=");
            	qb.appendWhere(uri.getPathSegments().get(FLIGHT_ID_PATH_POSITION));
            	break;
        }
        
        // A caller's sort order is passed through unchanged.
        String orderBy = FLIGHT_DEFAULT_SORT_ORDER;
        if (sortOrder != null) {
        	orderBy = sortOrder;
        }
        
        SQLiteDatabase db = storageDatabase.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (cursor == null) {
        	logger.log(Level.SEVERE,"Failed to query flight "+uri);
        } else {
        	// Ties the cursor to the queried URI, so notifyChange from insert or delete on that
        	// URI makes it re-query.
        	cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Target rows come only from selection, so an id URI is rejected, and a null selection
        // updates every flight row.
        if (urlMatcher.match(uri) != FLIGHT) {
            throw new IllegalArgumentException("Can only update flights: " + uri);
        }

        if (!(values.containsKey(Flight.NAME) 
        	|| values.containsKey(Flight.START_MEASUREMENT_ID)
        	|| values.containsKey(Flight.END_MEASUREMENT_ID))
            ) {
    		// At least one of name, start or end measurement id is required.
            throw new IllegalArgumentException("Update does not contain any data");
        }
        
    	// Only keys present in values are copied, so omitted columns keep their stored values,
    	// while a key present with a null value writes NULL.
    	final SQLiteDatabase db = storageDatabase.getWritableDatabase();
    	ContentValues flightValues = new ContentValues();
		
		// update passed on values only, instead of overwriting with null
		//
		if(values.containsKey(Flight.NAME))
			flightValues.put(Flight.NAME, values.getAsString(Flight.NAME));
		if(values.containsKey(Flight.START_MEASUREMENT_ID))
			flightValues.put(Flight.START_MEASUREMENT_ID, values.getAsLong(Flight.START_MEASUREMENT_ID));
		if(values.containsKey(Flight.END_MEASUREMENT_ID))
			flightValues.put(Flight.END_MEASUREMENT_ID, values.getAsLong(Flight.END_MEASUREMENT_ID));
		
		if(values.containsKey(Flight.POD_FIRMWARE_VERSION))
			flightValues.put(Flight.POD_FIRMWARE_VERSION, values.getAsString(Flight.POD_FIRMWARE_VERSION));
		if(values.containsKey(Flight.POD_HARDWARE_VERSION))
			flightValues.put(Flight.POD_HARDWARE_VERSION, values.getAsString(Flight.POD_HARDWARE_VERSION));
		if(values.containsKey(Flight.POD_SERIAL_NUMBER))
			flightValues.put(Flight.POD_SERIAL_NUMBER, values.getAsString(Flight.POD_SERIAL_NUMBER));

		if(values.containsKey(Flight.PILOT_IN_CHARGE))
			flightValues.put(Flight.PILOT_IN_CHARGE, values.getAsString(Flight.PILOT_IN_CHARGE));
		if(values.containsKey(Flight.CREW_TWO))
			flightValues.put(Flight.CREW_TWO, values.getAsString(Flight.CREW_TWO));
		if(values.containsKey(Flight.GLIDER_TYPE))
			flightValues.put(Flight.GLIDER_TYPE, values.getAsString(Flight.GLIDER_TYPE));
		if(values.containsKey(Flight.GLIDER_ID))
			flightValues.put(Flight.GLIDER_ID, values.getAsString(Flight.GLIDER_ID));
		if(values.containsKey(Flight.COMPETITION_ID))
			flightValues.put(Flight.COMPETITION_ID, values.getAsString(Flight.COMPETITION_ID));
		if(values.containsKey(Flight.COMPETITION_CLASS))
			flightValues.put(Flight.COMPETITION_CLASS, values.getAsString(Flight.COMPETITION_CLASS));

		// replace query constraints with table prefix
		//
		String updatedSelection = selection;
		// Only whole column names are prefixed, so "_id" inside "start_measurement_id" or inside
		// an already prefixed name is left alone, whatever order the keys are visited in.
		if(selection != null){
			// Example: for "_id=? and start_measurement_id>?", the key _id qualifies only the
			// first term, because the _id ending start_measurement_id follows a word character.
			// The key start_measurement_id then gives flight.start_measurement_id>?.
			Iterator<HashMap.Entry<String, String>> it = flightProjectionMap.entrySet().iterator();
			while (it.hasNext()) {
			    HashMap.Entry<String, String> pairs = it.next();
			    if(updatedSelection.contains(pairs.getKey())){
			    	// Pattern.quote and Matcher.quoteReplacement make key and value literal, so
			    	// the dot in flight._id is no wildcard and is not read as a group reference.
			    	updatedSelection = updatedSelection.replaceAll("(?<![\\w.])" + Pattern.quote(pairs.getKey()) + "(?!\\w)", Matcher.quoteReplacement(pairs.getValue()));
			    }
			}
		}
		// Returns the number of changed rows; selectionArgs pass through unchanged.
		return db.update("flight", flightValues, updatedSelection, selectionArgs);
    }
    
    static {
    	
    	// Built once when the class loads and shared by every instance; # matches only numeric
    	// path segments.
    	urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        urlMatcher.addURI(Flight.AUTHORITY, "flight", FLIGHT);
        urlMatcher.addURI(Flight.AUTHORITY, "flight"+"/#", FLIGHT_ID);
        flightProjectionMap = new HashMap<String,String>();
        // Each entry qualifies a column with the flight table, and the keys are also the names
        // that update rewrites in a selection.
        flightProjectionMap.put(Flight._ID, "flight"+"."+Flight._ID);
        flightProjectionMap.put(Flight.NAME, "flight"+"."+Flight.NAME);
        flightProjectionMap.put(Flight.START_MEASUREMENT_ID, "flight"+"."+Flight.START_MEASUREMENT_ID);
        flightProjectionMap.put(Flight.END_MEASUREMENT_ID, "flight"+"."+Flight.END_MEASUREMENT_ID);
        flightProjectionMap.put(Flight.POD_FIRMWARE_VERSION, "flight"+"."+Flight.POD_FIRMWARE_VERSION);
        flightProjectionMap.put(Flight.POD_HARDWARE_VERSION, "flight"+"."+Flight.POD_HARDWARE_VERSION);
        flightProjectionMap.put(Flight.POD_SERIAL_NUMBER, "flight"+"."+Flight.POD_SERIAL_NUMBER);
        flightProjectionMap.put(Flight.PILOT_IN_CHARGE, "flight"+"."+Flight.PILOT_IN_CHARGE);
        flightProjectionMap.put(Flight.CREW_TWO, "flight"+"."+Flight.CREW_TWO);
        flightProjectionMap.put(Flight.GLIDER_TYPE, "flight"+"."+Flight.GLIDER_TYPE);
        flightProjectionMap.put(Flight.GLIDER_ID, "flight"+"."+Flight.GLIDER_ID);
        flightProjectionMap.put(Flight.COMPETITION_ID, "flight"+"."+Flight.COMPETITION_ID);
        flightProjectionMap.put(Flight.COMPETITION_CLASS, "flight"+"."+Flight.COMPETITION_CLASS);
    }
}
