/*
 * Exercises FlightActivity's flight log and journal under Robolectric. Flights are either written
 * by FlightManagerTest.recordFlight or recorded live from a FlightPod. Loading is asynchronous, so
 * open and journal poll with FlightPod.waitFor until their list has an adapter. answer idles the
 * main looper after a dialog button, so the button's posted work runs before the next assertion.
 * The tests read rows through the adapters, drive menus and dialogs through shadows, and check the
 * database and the files handed to the share intent.
 */
package com.torvovio.vario.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvovio.vario.R;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.flights.FlightManagerTest;
import com.torvovio.vario.fragments.JournalEntryData;
import com.torvovio.vario.host.FlightPod;
import com.torvovio.vario.storage.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlightActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private FlightActivity open() throws Exception {
		FlightActivity activity = Robolectric.buildActivity(FlightActivity.class).setup().get();
		ListView log = (ListView) activity.findViewById(R.id.flight_log);
		// Either the adapter is set or the empty view shows, depending on whether any flight
		// exists.
		FlightPod.waitFor(() -> log.getAdapter() != null || activity.findViewById(R.id.no_flight_logs).isShown());
		return activity;
	}

	private static ListView journal(FlightActivity activity) throws Exception {
		// The journal list is in a fragment added after showFlight, so even the view may be
		// missing at first.
		FlightPod.waitFor(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
		return (ListView) activity.findViewById(R.id.list);
	}

	private static String entry(ListView journal, int position) {
		// Journal rows are JournalEntryData; entry holds the event text.
		return ((JournalEntryData) journal.getAdapter().getItem(position)).entry;
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void theLogListsFlightsWithTheOpenOneMarked() throws Exception {
		FlightManagerTest.recordFlight(context, "Done");
		new FlightManager(context).startFlight("Open");
		FlightActivity activity = open();
		ListView log = (ListView) activity.findViewById(R.id.flight_log);
		ListAdapter adapter = log.getAdapter();
		// Two flights give four rows here, and one flight gives three below. Row 1 is the open
		// flight: it shows the in-flight label instead of its name and cannot be selected. Row 2
		// is the finished one.
		assertEquals(4, adapter.getCount());
		TextView openName = (TextView) adapter.getView(1, null, log).findViewById(R.id.name);
		assertEquals(context.getString(R.string.flight_in_flight), openName.getText().toString());
		assertFalse(adapter.isEnabled(1));
		assertEquals("Done", ((TextView) adapter.getView(2, null, log).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void leavingTheLogWhileItLoadsIsSafe() throws Exception {
		FlightManagerTest.recordFlight(context, "Done");
		List<Runnable> loads = new java.util.ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the loads run only after the activity is
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Robolectric.buildActivity(FlightActivity.class).setup().pause().stop().destroy();
		assertFalse(loads.isEmpty());
		// Running them late and then idling must not throw.
		for (Runnable load : loads) {
			load.run();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void noFlightsShowsTheEmptyView() throws Exception {
		assertTrue(open().findViewById(R.id.no_flight_logs).isShown());
	}

	@Test
	public void theJournalShowsTheFlightsEvents() throws Exception {
		long id = FlightManagerTest.recordFlight(context, "Ridge");
		FlightActivity activity = open();
		activity.showFlight(id);
		ListView journal = journal(activity);
		// Row 0 carries the flight name; the event rows follow, with the values of the recorded
		// flight.
		assertEquals("Ridge", ((JournalEntryData) journal.getAdapter().getItem(0)).flightName);
		assertEquals("Takeoff at 1000 m", entry(journal, 1));
		assertEquals("Maximum lift 3.5 m/s", entry(journal, 2));
		assertEquals("Maximum altitude 1400 m", entry(journal, 3));
		assertEquals("Maximum sink -4.5 m/s", entry(journal, 4));
		assertEquals("Landing at 900 m", entry(journal, 5));
	}

	@Test
	public void renameAndDeleteChangeTheLog() throws Exception {
		long id = FlightManagerTest.recordFlight(context, "Before");
		FlightActivity activity = open();
		activity.showFlight(id);
		journal(activity);

		shadowOf(activity).clickMenuItem(R.id.menu_edit_flight_name);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.flight_name)).setText("After");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("After", new FlightManager(context).getFlightDetails(id).getName());
		activity.getSupportFragmentManager().popBackStackImmediate();
		ListView log = (ListView) activity.findViewById(R.id.flight_log);
		// The log reloads after the back step, and row 1 must show the new name.
		FlightPod.waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 3
				&& "After".equals(((TextView) log.getAdapter().getView(1, null, log).findViewById(R.id.name)).getText().toString()));

		activity.showFlight(id);
		journal(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_delete_flight);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting the only flight brings back the empty log.
		FlightPod.waitFor(() -> activity.findViewById(R.id.no_flight_logs) != null && activity.findViewById(R.id.no_flight_logs).isShown());
		assertTrue(new FlightManager(context).getFlightList().isEmpty());
	}

	@Test
	public void sharingAsIgcSendsTheWrittenFile() throws Exception {
		long id = FlightManagerTest.recordFlight(context, "Shared");
		FlightActivity activity = open();
		activity.showFlight(id);
		journal(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_share_flight);
		// Item 0 of the share dialog writes the IGC file.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

		Intent[] chooser = new Intent[1];
		FlightPod.waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// The chooser wraps the ACTION_SEND intent, whose stream points at the written file.
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// Five B records, one of which must match exactly.
		assertEquals(5, lines.stream().filter(line -> line.startsWith("B")).count());
		assertTrue(lines.contains("B0016424730000N00815000EA014000140000507"));
	}

	@Test
	public void exportingAFlightWithNoDataReportsFailure() throws Exception {
		long id = FlightManagerTest.recordFlight(context, "Emptied");
		// Removes every measurement, so the flight has nothing to export.
		context.getContentResolver().delete(Measurement.CONTENT_URI, null, null);
		FlightActivity activity = open();
		activity.showFlight(id);
		journal(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_share_flight);
		// Item 1 picks the second format, whose export must fail on the empty flight.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		FlightPod.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && context.getString(R.string.export_failed_dialog_title)
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
	}

	@Test
	public void aFlightRecordedThroughThePodIsOpenedSharedAndDeleted() throws Exception {
		// Turned off because the test answers no dialog after the takeoff clicks.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("preference_takeoff_confirm_takeoff_and_landing", false).commit();
		FlightPod pod = new FlightPod();
		pod.standIn.setAltitudeProfile(800, 820, 850);
		com.torvovio.vario.services.BluetoothService service = com.torvovio.vario.host.Host.createBluetoothService();
		ParentActivity main = Robolectric.buildActivity(ParentActivity.class).setup().get();
		pod.standIn.start();
		service.connect(pod.device);
		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		shadowOf(main).clickMenuItem(R.id.menu_takeoff);
		FlightManager flightManager = new FlightManager(context);
		FlightPod.waitFor(() -> {
			android.database.Cursor rows = context.getContentResolver().query(Measurement.CONTENT_URI, null, null, null, null);
			int count = rows.getCount();
			rows.close();
			return count >= 3;
		});
		// Clicked again only once at least three measurements are stored, so the flight has data
		// to share.
		shadowOf(main).clickMenuItem(R.id.menu_takeoff);
		pod.standIn.stop();
		shadowOf(main).clickMenuItem(R.id.menu_flight_log);
		FlightActivity activity = (FlightActivity) com.torvovio.vario.host.Host.start(shadowOf(main).getNextStartedActivity());
		ListView log = (ListView) activity.findViewById(R.id.flight_log);
		FlightPod.waitFor(() -> log.getAdapter() != null);
		// Row 1 is the recorded flight; clicking it opens its journal.
		log.performItemClick(null, 1, 0);
		journal(activity);

		shadowOf(activity).clickMenuItem(R.id.menu_edit_flight_name);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.flight_name)).setText("Pod flight");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Shares in both formats, and each must write a non-empty file.
		for (int format = 0; format < 2; format++) {
			shadowOf(activity).clickMenuItem(R.id.menu_share_flight);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(format);
			Intent[] chooser = new Intent[1];
			FlightPod.waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
			Uri stream = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
			assertTrue(new File(stream.getPath()).length() > 0);
		}
		shadowOf(activity).clickMenuItem(R.id.menu_delete_flight);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting the renamed flight leaves the flight list empty.
		assertTrue(flightManager.getFlightList().isEmpty());
	}
}
