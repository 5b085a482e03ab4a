package com.torvovio.vario.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.torvovio.vario.dongle.messaging.FlightCellMessage;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.storage.Measurement;
import com.torvovio.vario.widgets.AltitudeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.activities.ParentActivity;
import com.torvovio.vario.activities.SettingsActivity;
import com.torvovio.vario.fragments.preferences.DonglePreferenceFragment;
import com.torvovio.vario.host.FlightPod;
import com.torvovio.vario.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DongleLinkTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private FlightPod pod;
	private BluetoothService service;

	@Before
	public void setUp() throws Exception {
		pod = new FlightPod();
		service = Host.createBluetoothService();
	}

	private SettingsActivity openDongleSettings() {
		Bundle arguments = new Bundle();
		arguments.putString("resource", "dongle_preferences");
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DonglePreferenceFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, arguments);
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static PreferenceFragment fragment(android.app.Activity activity) {
		for (Fragment each : activity.getFragmentManager().getFragments()) {
			if (each instanceof PreferenceFragment) {
				return (PreferenceFragment) each;
			}
		}
		throw new AssertionError("no preference fragment");
	}

	private void tick() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsFromTheDevicePickerAndReadsTheDongleStatus() throws Exception {
		Robolectric.buildActivity(ParentActivity.class).setup();
		pod.standIn.start();
		SettingsActivity settings = openDongleSettings();
		PreferenceFragment dongle = fragment(settings);
		dongle.onPreferenceTreeClick(dongle.getPreferenceScreen(), dongle.findPreference("preference_dongle_find_dongle"));
		shadowOf(Looper.getMainLooper()).idle();
		ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
		int position = 0;
		while (devices.getAdapter().getItemViewType(position) != 1) {
			position++;
		}
		shadowOf(devices).performItemClick(position);

		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		assertEquals(FlightPod.ADDRESS, preferences.getString("last_bluetooth_address", null));
		for (String key : new String[] { "pref_dongle_version_name", "pref_dongle_serial", "pref_hardware_version_name" }) {
			FlightPod.waitFor(() -> {
				tick();
				return preferences.contains(key);
			});
		}
		assertEquals("2.1.0", preferences.getString("pref_dongle_version_name", null));
		assertEquals("FP000123", preferences.getString("pref_dongle_serial", null));
		assertEquals(300, preferences.getInt("pref_dongle_version_code", -1));
		assertEquals("3", preferences.getString("pref_hardware_version_name", null));
		FlightPod.waitFor(() -> {
			tick();
			return Integer.valueOf(76).equals(((VarioApplication) context).getDongleBatteryLevel());
		});
		assertEquals("76%", dongle.findPreference("preference_dongle_battery_level").getSummary().toString());
		assertEquals("2.1.0", dongle.findPreference("preference_dongle_software_version_name").getSummary().toString().trim());
		assertTrue(dongle.findPreference("preference_dongle_license_key").isEnabled());
		pod.standIn.stop();
	}

	private List<String> connectionStates() {
		final List<String> states = new ArrayList<String>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS")) {
					states.add(intent.getStringExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"));
				}
			}
		}, new IntentFilter("com.torvovio.vario.intent.action.STATUS"));
		return states;
	}

	private int storedMeasurements() {
		Cursor cursor = context.getContentResolver().query(Measurement.CONTENT_URI, new String[] { "_id" }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void pressurePacketsAreStoredOnlyDuringAFlightAndMoveTheAltitude() throws Exception {
		preferences.edit().putBoolean("has_dongle_connected", true).commit();
		ParentActivity main = Robolectric.buildActivity(ParentActivity.class).setup().get();
		pod.standIn.setAltitudeProfile(1500);
		pod.standIn.start();
		service.connect(pod.device);
		AltitudeView altitude = (AltitudeView) main.findViewById(R.id.altitude);
		FlightPod.waitFor(() -> altitude.getValue().equals("1500"));
		assertEquals(0, storedMeasurements());

		new FlightManager(context).startFlight("Live");
		FlightPod.waitFor(() -> storedMeasurements() > 0);
		pod.standIn.stop();
	}

	@Test
	public void withGpsOnMeasurementsKeepTheFixAndThePublicBroadcastTheAltitudesUnit() throws Exception {
		preferences.edit().putBoolean("has_dongle_connected", true).putBoolean("preference_gps_enable", true)
				.putString("preference_altitude_units", "imperial").commit();
		List<Intent> published = new ArrayList<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				published.add(intent);
			}
		}, new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT"));
		ParentActivity main = Robolectric.buildActivity(ParentActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.5586);
		fix.setLongitude(8.0125);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		new FlightManager(context).startFlight("GPS");
		pod.standIn.setAltitudeProfile(1500);
		pod.standIn.start();
		service.connect(pod.device);

		AltitudeView altitude = (AltitudeView) main.findViewById(R.id.altitude);
		FlightPod.waitFor(() -> altitude.getValue().equals("4921") && storedMeasurements() > 0 && !published.isEmpty());
		Cursor cursor = context.getContentResolver().query(Measurement.CONTENT_URI, new String[] { "latitude", "longitude" }, null, null, null);
		cursor.moveToFirst();
		assertEquals(46.5586, cursor.getDouble(0), 1e-9);
		assertEquals(8.0125, cursor.getDouble(1), 1e-9);
		cursor.close();
		assertEquals("ft", published.get(0).getStringExtra("com.torvovio.vario.intent.extra.ALTITUDE_UNITS"));
		pod.standIn.stop();
	}

	@Test
	public void aFailedConnectOrAClosedSocketBroadcastsDisconnected() throws Exception {
		List<String> states = connectionStates();
		// Robolectric's socket throws the connect exception only once it is closed.
		pod.socket.close();
		shadowOf(pod.socket).setConnectException(new IOException("refused"));
		service.connect(pod.device);
		FlightPod.waitFor(() -> states.contains("disconnected"));
		assertEquals("connecting", states.get(0));

		FlightPod reconnected = new FlightPod();
		reconnected.standIn.start();
		states.clear();
		service.connect(reconnected.device);
		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		shadowOf(reconnected.socket).getInputStreamFeeder().close();
		FlightPod.waitFor(() -> service.getConnectionState().equals("disconnected"));
		assertEquals("disconnected", states.get(states.size() - 1));
		assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		reconnected.standIn.stop();
	}

	@Test
	public void licenceKeysAreRefusedAndNotStored() throws Exception {
		PreferenceFragment dongle = fragment(openDongleSettings());
		for (String key : new String[] { "ABCD-1234-EFGH", "" }) {
			dongle.onPreferenceTreeClick(dongle.getPreferenceScreen(), dongle.findPreference("preference_dongle_license_key"));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) entry.findViewById(R.id.license_key)).setText(key);
			entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(context.getString(R.string.pref_dongle_license_dialog_key_entered_incorrectly_title),
					shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
			assertNull(preferences.getString("license_key", null));
		}
	}

	@Test
	public void anUnlicensedDongleStoresAndBroadcastsNothing() throws Exception {
		List<Intent> measurements = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				measurements.add(intent);
			}
		}, new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT"));
		new FlightManager(context).startFlight("Trial");
		FlightCellMessage cell = new FlightCellMessage(context, false);

		Intent check = new Intent("com.torvovio.vario.intent.action.STATUS");
		check.putExtra("com.torvovio.vario.intent.extra.SERIAL_ALLOWED", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(check);
		shadowOf(Looper.getMainLooper()).idle();
		cell.processData(com.torvovio.vario.activities.ParentActivityTest.pressurePacket(900, 1000f, 1f));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, storedMeasurements());
		assertTrue(measurements.isEmpty());
		cell.destroy();
	}

	@Test
	public void thePickerIgnoresHeaderTapsAndKeepsBondedDevicesFirst() throws Exception {
		PreferenceFragment dongle = fragment(openDongleSettings());
		dongle.onPreferenceTreeClick(dongle.getPreferenceScreen(), dongle.findPreference("preference_dongle_find_dongle"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView devices = (ListView) picker.findViewById(R.id.device_list);
		shadowOf(devices).performItemClick(0);
		assertTrue(picker.isShowing());

		BluetoothDevice found = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(pod.device).setBondState(BluetoothDevice.BOND_NONE);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, devices.getAdapter().getCount());

		shadowOf(pod.device).setBondState(BluetoothDevice.BOND_BONDED);
		com.torvovio.vario.bluetooth.BluetoothListComparator order = new com.torvovio.vario.bluetooth.BluetoothListComparator(context);
		assertTrue(order.compare(new com.torvovio.vario.bluetooth.BluetoothListItem(pod.device, com.torvovio.vario.bluetooth.BluetoothListItem.Type.Item, null),
				new com.torvovio.vario.bluetooth.BluetoothListItem(found, com.torvovio.vario.bluetooth.BluetoothListItem.Type.Item, null)) < 0);
	}

	@Test
	public void pairingTheChosenDeviceShowsTheSuccessDialog() throws Exception {
		pod.standIn.start();
		service.connect(pod.device);
		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		openDongleSettings();
		Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, pod.device);
		context.sendBroadcast(bonded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.pref_bluetooth_dialog_title_pairing_success),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		pod.standIn.stop();
	}
}
