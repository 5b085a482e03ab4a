package com.torvovio.vario.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.torvovio.vario.flights.FlightManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
	@Test
	public void upgradesAVersionOneDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("flight.db"), null);
		old.execSQL("create table flight(_id integer primary key, name varchar(255) not null, start_measurement_id integer not null, end_measurement_id integer)");
		old.execSQL("create table measurement(_id integer primary key, pressure_id integer, temperature_id integer, recorded_at integer not null)");
		old.execSQL("create table pressure(_id integer primary key, pressure_raw float not null, adjusted_pressure float not null, reference_pressure float not null, lift float not null, altitude float not null)");
		old.execSQL("create table temperature(_id integer primary key, temperature float not null)");
		old.execSQL("insert into flight(name, start_measurement_id, end_measurement_id) values ('Old', 1, 1)");
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new StorageDatabase(context).getWritableDatabase();
		assertEquals(3, db.getVersion());
		Cursor cursor = db.rawQuery("select pod_serial_number, pilot_in_charge from flight", null);
		cursor.moveToFirst();
		assertEquals("Unavailable", cursor.getString(0));
		assertEquals("Not set", cursor.getString(1));
		cursor.close();
		db.execSQL("insert into location(satellite_count) values (4)");

		assertEquals("Old", new FlightManager(context).getFlightList().get(0).getName());
	}

	@Test
	public void aFailedUpgradeStepKeepsTheOldVersion() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("flight.db"), null);
		old.execSQL("create table flight(_id integer primary key, pod_firmware_version varchar(255))");
		old.setVersion(2);
		old.close();

		try {
			new StorageDatabase(context).getWritableDatabase();
			throw new AssertionError("expected the upgrade to fail");
		} catch (SQLException expected) {
			assertEquals(2, SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("flight.db"), null).getVersion());
		}
	}
}
