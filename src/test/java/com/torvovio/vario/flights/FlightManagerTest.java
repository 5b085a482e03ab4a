/*
 * Drives FlightManager through whole flights against the app's content provider. startFlight opens
 * a flight, measurement rows are inserted straight into the measurement table, and endFlight
 * closes it. The tests then read back the derived events, the flight list and the rows. The static
 * helpers measure and recordFlight are also used by ExportTest, so both files build the same
 * five-row flight.
 */
package com.torvovio.vario.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.torvovio.vario.storage.Flight;
import com.torvovio.vario.storage.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlightManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Stores one measurement row as PressurePacketMessage does while a flight is in progress. */
	public static void measure(Context context, long recordedAt, double altitude, double lift) {
		// Apart from time, altitude and lift, every column is fixed, so an export can be checked
		// against latitude 47.5, longitude 8.25, accuracy 5, 7 satellites and ids 0317.
		ContentValues values = new ContentValues();
		values.put("pressure_raw", 1000.0);
		values.put("pressure_adjusted", 1000.0);
		values.put("altitude", altitude);
		values.put("lift", lift);
		values.put("recorded_at", recordedAt);
		values.put("latitude", 47.5);
		values.put("longitude", 8.25);
		values.put("gps_accuracy", 5);
		values.put("gps_altitude", altitude);
		values.put("satellite_count", 7);
		values.put("satellite_ids", "0317");
		values.put("speed", 10.0f);
		context.getContentResolver().insert(Measurement.CONTENT_URI, values);
	}

	/** Records a flight of five measurements: takeoff at 1000 m, up to 1400 m and down to 900 m. */
	public static long recordFlight(Context context, String name) throws Exception {
		FlightManager flightManager = new FlightManager(context);
		long id = flightManager.startFlight(name);
		// Rows are 1000 ms apart starting at 1000000 ms, so the flight spans 4 s; its extremes are
		// lift 3.5, sink -4.5, altitude 1400 and landing at 900.
		measure(context, 1000000L, 1000, 0.5);
		measure(context, 1001000L, 1200, 3.5);
		measure(context, 1002000L, 1400, 1.0);
		measure(context, 1003000L, 1100, -4.5);
		measure(context, 1004000L, 900, -1.0);
		flightManager.endFlight();
		return id;
	}

	@Test
	public void recordsAFlightWithItsEvents() throws Exception {
		FlightManager flightManager = new FlightManager(context);
		long id = flightManager.startFlight("Morning");
		assertTrue(flightManager.isFlightInProgress());
		// Three rows: takeoff is the first row (1000 m at 1000000). The highest lift, 3.5, and the
		// highest altitude, 1400, come from the second row. The landing at 1002000 and the deepest
		// sink, -4.5, come from the third.
		measure(context, 1000000L, 1000, 0.5);
		measure(context, 1001000L, 1400, 3.5);
		measure(context, 1002000L, 900, -4.5);
		flightManager.endFlight();
		assertFalse(flightManager.isFlightInProgress());

		FlightDetails details = flightManager.getFlightDetails(id);
		assertEquals("Morning", details.getName());
		assertNotNull(details.getEndTime());
		assertEquals(1000, flightManager.getTakeOffEvent(id).value, 0.01);
		assertEquals(1000000L, flightManager.getTakeOffEvent(id).time);
		assertEquals(3.5, flightManager.getMaximumLiftEvent(id).value, 0.01);
		assertEquals(1400, flightManager.getMaximumAltitudeEvent(id).value, 0.01);
		assertEquals(-4.5, flightManager.getMaximumSinkEvent(id).value, 0.01);
		assertEquals(900, flightManager.getLandingEvent(id).value, 0.01);
		assertEquals(1002000L, flightManager.getLandingEvent(id).time);
	}

	@Test
	public void listsRenamesAndDeletesFlights() throws Exception {
		FlightManager flightManager = new FlightManager(context);
		long first = recordFlight(context, "First");
		long second = recordFlight(context, "Second");

		// Each recordFlight call uses its own FlightManager, yet this one lists both flights, so
		// the list is read from storage.
		ArrayList<FlightDetails> flights = flightManager.getFlightList();
		assertEquals(2, flights.size());

		flightManager.setFlightName(first, "Renamed");
		assertEquals("Renamed", flightManager.getFlightDetails(first).getName());

		// After the first flight is deleted, the second must still have all five of its rows.
		flightManager.deleteFlight(first);
		flights = flightManager.getFlightList();
		assertEquals(1, flights.size());
		assertEquals(Long.valueOf(second), flights.get(0).getId());
		assertEquals(5, flightManager.getFlightData(second).getCount());
	}

	@Test
	public void anOpenFlightHasDataAndDeletingItLeavesTheOtherFlights() throws Exception {
		FlightManager flightManager = new FlightManager(context);
		long done = recordFlight(context, "Done");
		long open = flightManager.startFlight("Open");
		// A row carrying only pressure, altitude, lift and time, with no position columns, must
		// still count as data of the open flight.
		ContentValues withoutFix = new ContentValues();
		withoutFix.put("pressure_raw", 1000.0);
		withoutFix.put("pressure_adjusted", 1000.0);
		withoutFix.put("altitude", 1250.0);
		withoutFix.put("lift", 0.0);
		withoutFix.put("recorded_at", 2000000L);
		context.getContentResolver().insert(Measurement.CONTENT_URI, withoutFix);
		measure(context, 2001000L, 1300, 1.0);
		// While the flight is open, the landing event is its latest row, 1300 m, and both rows
		// count.
		assertEquals(1300, flightManager.getLandingEvent(open).value, 0.01);
		assertEquals(2, flightManager.getFlightData(open).getCount());

		ContentValues name = new ContentValues();
		name.put("name", "Still open");
		// The open flight's start measurement id must match exactly one flight row, so the update
		// reports 1.
		String start = String.valueOf(flightManager.getStartMeasurementId(open));
		assertEquals(1, context.getContentResolver().update(Flight.CONTENT_URI, name, "start_measurement_id = ?", new String[] {start}));

		final ArrayList<Uri> changes = new ArrayList<Uri>();
		// The observer is registered only after the inserts and the update, so it records
		// notifications from deleteFlight alone; the descendant flag also catches row URIs under
		// both tables.
		ContentObserver observer = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		};
		context.getContentResolver().registerContentObserver(Flight.CONTENT_URI, true, observer);
		context.getContentResolver().registerContentObserver(Measurement.CONTENT_URI, true, observer);
		flightManager.deleteFlight(open);
		// Deleting the open flight must notify exactly twice across the two tables.
		assertEquals(2, changes.size());
		// The finished flight keeps its five rows and their position columns.
		Cursor data = flightManager.getFlightData(done);
		assertEquals(5, data.getCount());
		data.moveToFirst();
		assertEquals(47.5, data.getDouble(data.getColumnIndex("latitude")), 0.001);
	}

	@Test
	public void endingWithNoMeasurementFails() throws Exception {
		FlightManager flightManager = new FlightManager(context);
		flightManager.startFlight("Empty");
		try {
			// With no measurement since startFlight, endFlight must throw and leave the flight in
			// progress.
			flightManager.endFlight();
			// This line sits inside the try, but only FlightException is caught, so reaching it
			// fails the test.
			throw new AssertionError("expected a FlightException");
		} catch (com.torvovio.vario.exceptions.FlightException expected) {
			assertTrue(flightManager.isFlightInProgress());
		}
	}
}
