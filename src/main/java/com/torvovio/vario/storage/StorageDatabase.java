/*
 * Creates and migrates the SQLite file that holds flight logs, with one table each for flights,
 * measurements and their pressure, temperature and location readings. onCreate builds the full
 * version-3 schema in one pass. onUpgrade instead walks an older file forward one version at a
 * time, looking up the private step named in upgradeMethods and invoking it by reflection. Both
 * paths build their SQL from the table constants here and the column names in the nested Column
 * classes, and the version-3 step reads string resources through the stored Context to fill
 * defaults for rows that already exist.
 */
package com.torvovio.vario.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class StorageDatabase extends SQLiteOpenHelper {
    
    /**
     * The upgrade loop indexes upgradeMethods up to DATABASE_VERSION - 2, so raising this value
     * requires appending a matching step name; with 3, the two names at indices 0 and 1 cover
     * every older file.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * SQLiteOpenHelper opens the database under this file name in the app's database directory, so
     * a different name would start a new empty database instead of upgrading the existing one.
     */
    private static final String DATABASE_FILE_NAME = "flight.db";
    
    /**
     * These names are pasted unquoted into the DDL below, so each must stay a valid, unreserved
     * SQL identifier.
     */
    public static final String TABLE_FLIGHT = "flight";
    public static final String TABLE_MEASUREMENT = "measurement";
    public static final String TABLE_PRESSURE = "pressure";
    public static final String TABLE_LOCATION = "location";
    public static final String TABLE_TEMPERATURE = "temperature";
    
    /**
     * Both fields are set in the constructor; context is read later by upgradeDatabase23 to fetch
     * the default strings for added columns.
     */
    private FbLogger logger = null;
    private Context context = null;
    
    // Methods for upgrading database from previous versions in right order
    private String[] upgradeMethods = {"upgradeDatabase12","upgradeDatabase23"};
    
    /**
     * SQLiteOpenHelper defers opening, so onCreate or onUpgrade runs only on the first
     * getReadableDatabase or getWritableDatabase call; the null factory selects the default cursor
     * factory.
     */
    public StorageDatabase(Context context) {
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        this.context = context;
        logger = FbLogger.getLogger(context,StorageDatabase.class.getSimpleName());
    }
    
    /**
     * Runs only when no database file exists and lays down the full version-3 layout, so no
     * upgrade step runs afterwards; any column a future step adds must be added here as well.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.fine("Creating measurement database");
        
        // END_MEASUREMENT_ID is the only nullable flight column, so a flight row can be stored
        // before its last measurement id is known; no id column declares a foreign key, so their
        // consistency rests on the code that writes them.
        db.execSQL("create table " + TABLE_FLIGHT + "(" + 
                Column.Flight._ID + " integer primary key," + 
                Column.Flight.NAME + " varchar(255) not null," +
                Column.Flight.POD_FIRMWARE_VERSION + " varchar(255) not null," + 
                Column.Flight.POD_HARDWARE_VERSION + " varchar(255) not null," + 
                Column.Flight.POD_SERIAL_NUMBER + " varchar(255) not null," + 
                Column.Flight.PILOT_IN_CHARGE + " varchar(255) not null," + 
                Column.Flight.CREW_TWO + " varchar(255) not null," +                 
                Column.Flight.GLIDER_TYPE + " varchar(255) not null," + 
                Column.Flight.GLIDER_ID + " varchar(255) not null," + 
                Column.Flight.COMPETITION_ID + " varchar(255) not null," +
                Column.Flight.COMPETITION_CLASS + " varchar(255) not null," + 
                Column.Flight.START_MEASUREMENT_ID + " integer not null," +
                Column.Flight.END_MEASUREMENT_ID + " integer" +   
                ");");
        
        // Each measurement points at no more than one pressure, temperature and location row
        // through nullable ids, so any reading may be absent for a sample; only RECORDED_AT is
        // mandatory.
        db.execSQL("create table " + TABLE_MEASUREMENT + "(" + 
                Column.Measurement._ID + " integer primary key," +
                Column.Measurement.PRESSURE_ID + " integer," +
                Column.Measurement.TEMPERATURE_ID + " integer," +
                Column.Measurement.LOCATION_ID + " integer," +
                Column.Measurement.RECORDED_AT + " integer not null" +
                ");");
        
        db.execSQL("create table " + TABLE_PRESSURE + "(" + 
                Column.Pressure._ID + " integer primary key," + 
                Column.Pressure.PRESSURE_RAW + " float not null," + 
                Column.Pressure.ADJUSTED_PRESSURE + " float not null," + 
                Column.Pressure.REFERENCE_PRESSURE + " float not null," + 
                Column.Pressure.LIFT + " float not null," + 
                Column.Pressure.ALTITUDE + " float not null" +
                ");");
        
        // SATELLITE_IDS has no default in a freshly created database, so every insert there must
        // supply it, whereas upgraded files received an empty-string default in upgradeDatabase23.
        db.execSQL("create table " + TABLE_LOCATION + "(" +
                Column.Location._ID + " integer primary key," + 
                Column.Location.LAT + " real," +   
                Column.Location.LON + " real," +
                Column.Location.GPS_ALTITUDE + " integer," + 
                Column.Location.GPS_ACCURACY + " integer," + 
                Column.Location.SPEED + " float," + 
                Column.Location.SATELLITE_COUNT + " integer," + 
                Column.Location.SATELLITE_IDS + " varchar(255) not null" +
                ");");  
        
        db.execSQL("create table " + TABLE_TEMPERATURE + "(" +
                Column.Temperature._ID + " integer primary key," + 
                Column.Temperature.TEMPERATURE + " float not null" +
                ");");          
    }

    /**
     * Example: a version-1 file with newVersion 3 runs i = 0 and 1, calling upgradeDatabase12 and
     * then upgradeDatabase23, while a version-2 file runs only i = 1; array order lets each step
     * assume the columns of the previous one exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Upgrading measurement database from version " + oldVersion + " to version " + newVersion);
        
        for (int i = oldVersion - 1; i < newVersion - 1; i++){
            
            try {
                // The lookup needs the exact single SQLiteDatabase parameter, and invoke may call
                // these private methods without setAccessible because the caller is the declaring
                // class; an index past the end of upgradeMethods throws
                // ArrayIndexOutOfBoundsException, which none of these handlers wraps.
                Method method = StorageDatabase.this.getClass().getDeclaredMethod(upgradeMethods[i], SQLiteDatabase.class);
                
                try {
                    // A failing step is logged and thrown, so the upgrade's transaction is rolled
                    // back and the old version stays recorded for the next open to retry.
                    method.invoke(StorageDatabase.this, db);
                } catch (IllegalArgumentException e) {
                    logger.log(Level.SEVERE, "Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                    throw new SQLException("Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                } catch (IllegalAccessException e) {
                    logger.log(Level.SEVERE, "Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                    throw new SQLException("Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                } catch (InvocationTargetException e) {
                    // An SQL error thrown inside a step arrives wrapped in
                    // InvocationTargetException and is kept as the cause; the message names the
                    // whole version range rather than the step that failed.
                    logger.log(Level.SEVERE, "Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                    throw new SQLException("Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                }
                
            } catch (NoSuchMethodException e) {
                // Reached when a name in upgradeMethods matches no method, for example after a
                // step is renamed without its string being updated.
                logger.log(Level.SEVERE, "Failed to upgrade from " + oldVersion + " to " + newVersion, e);
                throw new SQLException("Failed to upgrade from " + oldVersion + " to " + newVersion, e);
            }            
        }        
    }    
    
    /**
     * Brings a version-1 file to version 2 by adding the location table and the measurement link
     * to it; existing measurement rows get a null LOCATION_ID.
     */
    private void upgradeDatabase12(SQLiteDatabase db){
        logger.info("Upgrade from database version 1 to 2");
        
        // This must stay the version-2 layout without SATELLITE_IDS: upgradeDatabase23 adds that
        // column, and creating it here would make the later alter table fail on a duplicate
        // column.
        db.execSQL("create table " + TABLE_LOCATION + "(" + 
                Column.Location._ID + " integer primary key," + 
                Column.Location.LAT + " real," +   
                Column.Location.LON + " real," +
                Column.Location.GPS_ALTITUDE + " integer," + 
                Column.Location.GPS_ACCURACY + " integer," + 
                Column.Location.SPEED + " float," + 
                Column.Location.SATELLITE_COUNT + " integer" +
                ");");
        
        db.execSQL("alter table " + TABLE_MEASUREMENT + " add column " +
                Column.Measurement.LOCATION_ID + " integer"); 
    }
    
    /**
     * Brings a version-2 file to version 3 by adding the flight metadata columns and the satellite
     * ids; SQLite refuses to add a NOT NULL column without a non-null default, which is why each
     * added column declares one, and existing rows take that default.
     */
    private void upgradeDatabase23(SQLiteDatabase db){
        logger.info("Upgrade from database version 2 to 3");
        
        // The default text is read from the Context's resources at upgrade time, so the stored
        // value follows the device language active when the upgrade ran, not later changes.
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.POD_FIRMWARE_VERSION + " varchar(255) not null default " +
                context.getResources().getString(R.string.unavailable)); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.POD_HARDWARE_VERSION + " varchar(255) not null default " +
                context.getResources().getString(R.string.unavailable)); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.POD_SERIAL_NUMBER + " varchar(255) not null default " +
                context.getResources().getString(R.string.unavailable)); 
        // The resource text is wrapped in single quotes as an SQL string literal, so a quote
        // character inside the not_set string would end the literal early and make the statement
        // fail.
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.PILOT_IN_CHARGE + " varchar(255) not null default '" +
                context.getResources().getString(R.string.not_set) + "'"); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.CREW_TWO + " varchar(255) not null default '" +
                context.getResources().getString(R.string.not_set) + "'"); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.GLIDER_TYPE + " varchar(255) not null default '" +
                context.getResources().getString(R.string.not_set) + "'"); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.GLIDER_ID + " varchar(255) not null default '" +
                context.getResources().getString(R.string.not_set) + "'"); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.COMPETITION_ID + " varchar(255) not null default '" +
                context.getResources().getString(R.string.not_set) + "'"); 
        db.execSQL("alter table " + TABLE_FLIGHT + " add column " +
                Column.Flight.COMPETITION_CLASS + " varchar(255) not null default '" +
                context.getResources().getString(R.string.not_set) + "'");
        // Existing location rows get an empty string, which keeps them valid under the same NOT
        // NULL rule that onCreate declares for this column.
        db.execSQL("alter table " + TABLE_LOCATION + " add column " +
                Column.Location.SATELLITE_IDS + " varchar(255) not null default ''"); 
    }    
    
    /**
     * Holds one nested class per table with the column names used in the DDL; each implements
     * BaseColumns and redeclares _ID with the same "_id" value that interface defines.
     */
    public static class Column { 
        
        public static class Flight implements BaseColumns { 
            /**
             * Only Flight and Measurement carry a content URI, each using the same authority with
             * its table name as the path.
             */
            public static final Uri CONTENT_URI = Uri.parse("content://com.torvovio.vario/flight");
            public static final String _ID = "_id";
            public static final String NAME = "name";
            public static final String POD_FIRMWARE_VERSION = "pod_firmware_version";
            public static final String POD_HARDWARE_VERSION = "pod_hardware_version";
            public static final String POD_SERIAL_NUMBER = "pod_serial_number";
            public static final String PILOT_IN_CHARGE = "pilot_in_charge";
            public static final String CREW_TWO = "crew_two";
            public static final String GLIDER_TYPE = "glider_type";
            public static final String GLIDER_ID = "glider_id";
            public static final String COMPETITION_ID = "competition_id";
            public static final String COMPETITION_CLASS = "competition_class";
            public static final String START_MEASUREMENT_ID = "start_measurement_id";
            public static final String END_MEASUREMENT_ID = "end_measurement_id";    
        }
        
        public static class Measurement implements BaseColumns {
            public static final Uri CONTENT_URI = Uri.parse("content://com.torvovio.vario/measurement");
            public static final String _ID = "_id";
            public static final String PRESSURE_ID = "pressure_id";
            public static final String TEMPERATURE_ID = "temperature_id";
            public static final String LOCATION_ID = "location_id";
            public static final String RECORDED_AT = "recorded_at"; 
        }
        
        public static class Pressure implements BaseColumns {
            public static final String _ID = "_id";
            public static final String PRESSURE_RAW = "pressure_raw";
            /**
             * The constant's name and the column text differ, so queries must go through the
             * constant rather than a spelled-out name.
             */
            public static final String ADJUSTED_PRESSURE = "pressure_adjusted";
            public static final String REFERENCE_PRESSURE = "reference_pressure";
            public static final String LIFT = "lift";
            public static final String ALTITUDE = "altitude"; 
        }
        
        public static class Temperature implements BaseColumns {
            public static final String _ID = "_id";
            public static final String TEMPERATURE = "temperature"; 
        }        
        
        public static class Location implements BaseColumns {
            public static final String _ID = "_id";
            public static final String LAT = "latitude";
            public static final String LON = "longitude";
            public static final String GPS_ALTITUDE = "gps_altitude";
            public static final String GPS_ACCURACY = "gps_accuracy";
            public static final String SPEED = "speed";
            public static final String SATELLITE_COUNT = "satellite_count";
            public static final String SATELLITE_IDS = "satellite_ids"; 
        }        
    }
}
