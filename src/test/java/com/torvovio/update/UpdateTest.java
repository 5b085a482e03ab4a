/*
 * Drives update checks, downloads and firmware flashing against an UpdateServerStandIn. Before
 * each test, the server is filled with one app release and two firmware releases. UpdateChecker
 * answers arrive through a listener that stores them in result or error. awaitAnswer polls with
 * FlightPod.waitFor until one is set, and each step clears the field it waits on. Flashing tests
 * connect a BluetoothService to a FlightPod, step the paused main looper and the alarm clock with
 * tick, and then read back what the pod was written.
 */
package com.torvovio.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.torvovio.standin.UpdateServerStandIn;
import com.torvovio.vario.R;
import com.torvovio.vario.activities.ParentActivity;
import com.torvovio.vario.activities.RecoveryActivity;
import com.torvovio.vario.activities.UpdateActivity;
import com.torvovio.vario.exceptions.FirmwareUpdateException;
import com.torvovio.vario.fragments.preferences.SettingsTest;
import com.torvovio.vario.host.FlightPod;
import com.torvovio.vario.host.Host;
import com.torvovio.vario.listeners.IUpdateCheckListener;
import com.torvovio.vario.services.BluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * The checker's download URLs point at this server; stopping it turns later requests into
	 * connection errors.
	 */
	private final UpdateServerStandIn server = new UpdateServerStandIn(80);
	private final byte[] firmware = firmware();
	private UpdateCheckResult result = null;
	private Exception error = null;

	/** Two 256-byte blocks of firmware as Intel-HEX lines; every fourth byte is the phantom 0x00. */
	static byte[] firmware() {
		// Intel-HEX extended linear address record with upper address 0, so the data records below
		// start at 0.
		StringBuilder hex = new StringBuilder(":020000040000FA\n");
		for (int address = 0; address < 512; address += 16) {
			// Data record: byte count 0x10, a four-digit address and record type 00; the 512 bytes
			// take 32 such lines.
			StringBuilder line = new StringBuilder(String.format("10%04X00", address));
			// The checksum also covers the count and both address bytes: at address 0x0110 it
			// starts from 16 + 1 + 16 = 33.
			int sum = 16 + (address >> 8) + (address & 0xff);
			for (int i = 0; i < 16; i++) {
				// Address 5 holds 35 and address 3 holds 0; values stay below 251, so each fits
				// one byte.
				int value = (address + i) % 4 == 3 ? 0 : (address + i) * 7 % 251;
				line.append(String.format("%02X", value));
				sum += value;
			}
			// The checksum is the low byte of the sum's two's complement: a sum of 0x1234 gives
			// 0xCC.
			hex.append(':').append(line).append(String.format("%02X", -sum & 0xff)).append('\n');
		}
		// End-of-file record, then the text as ASCII bytes.
		return hex.append(":00000001FF\n").toString().getBytes(StandardCharsets.US_ASCII);
	}

	@Before
	public void startServer() throws Exception {
		// Firmware is published for the cell and for hardware 3 only, so a pod reporting hardware
		// 4 finds nothing.
		server.publish("Android", "com.torvovio.vario", 5, "1.5", "<p>Faster vario</p>", "vario-1.5.apk", new byte[] { 'P', 'K', 3, 4 });
		server.publish("Pod", "torvovio.cell", 40, "4.0", "<p>Recovery firmware</p>", "cell-4.0.hex", firmware);
		server.publish("Pod", "torvovio.flightpod.hw.3", 40, "4.0", "<p>New firmware</p>", "pod-4.0.hex", firmware);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Each callback only stores its argument; the tests clear the field before each new check.
	 */
	private final IUpdateCheckListener listener = new IUpdateCheckListener() {
		public void checkComplete(UpdateCheckResult checked) {
			result = checked;
		}

		public void errorOccurred(Exception exception) {
			error = exception;
		}
	};

	private void awaitAnswer() throws Exception {
		FlightPod.waitFor(() -> result != null || error != null);
	}

	@Test
	public void theCheckerFindsUpdatesAndReportsErrors() throws Exception {
		new UpdateChecker(context).checkForAppUpdate(listener);
		awaitAnswer();
		assertEquals("1.5", result.getNewVersion());
		// 1.0 is the installed app's version name as the checker reports it.
		assertEquals("1.0", result.getCurrentVersionName());
		assertEquals(new URL("http://www.updates.example/vario/updates/1/files/vario-1.5.apk"), result.getDownloadURL());
		assertEquals("<p>Faster vario</p>", result.getDescription());

		result = null;
		// The dongle already runs 4.0 with code 40, the published release, so no new version is
		// reported.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_hardware_version_name", "3")
				.putString("pref_dongle_version_name", "4.0").putInt("pref_dongle_version_code", 40).commit();
		new UpdateChecker(context).checkForFirmwareUpdate(false, listener);
		awaitAnswer();
		assertNull(result.getNewVersion());

		result = null;
		// Nothing is published for hardware 4, and the server's 404 reaches errorOccurred.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_hardware_version_name", "4").commit();
		new UpdateChecker(context).checkForFirmwareUpdate(false, listener);
		awaitAnswer();
		assertTrue(error.getMessage().contains("404"));

		error = null;
		// Without a stored dongle version, the check fails before returning; the error is asserted
		// without waiting.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_dongle_version_name").commit();
		new UpdateChecker(context).checkForFirmwareUpdate(false, listener);
		assertTrue(error instanceof FirmwareUpdateException);

		error = null;
		// With the server stopped, the app check ends in an IOException.
		server.stop();
		new UpdateChecker(context).checkForAppUpdate(listener);
		awaitAnswer();
		assertTrue(error instanceof java.io.IOException);
	}

	/**
	 * Finds the update settings among SettingsTest's headers by their title and opens them; fails
	 * the test if there is no such header.
	 */
	private static PreferenceFragment updateSettings() {
		for (PreferenceActivity.Header header : SettingsTest.headers()) {
			if (header.titleRes == R.string.pref_category_update_settings) {
				return SettingsTest.open(header);
			}
		}
		throw new AssertionError("no update settings");
	}

	/** Asks from the update settings and accepts the update found; returns UpdateActivity. */
	private UpdateActivity acceptUpdateFromTheSettings(String key) throws Exception {
		PreferenceFragment updates = updateSettings();
		SettingsTest.click(updates, key);
		// The check is asynchronous, so the dialog is polled for by its title.
		FlightPod.waitFor(() -> title().equals(context.getString(R.string.pref_update_update_available_dialog_title)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the positive button posted, which starts UpdateActivity.
		shadowOf(Looper.getMainLooper()).idle();
		return (UpdateActivity) Host.start(shadowOf(updates.getActivity()).getNextStartedActivity());
	}

	@Test
	public void anAppUpdateFoundFromTheSettingsEndsInTheInstallIntent() throws Exception {
		UpdateActivity activity = acceptUpdateFromTheSettings("preference_check_app_update");
		assertEquals("1.5", ((TextView) activity.findViewById(R.id.new_version)).getText().toString());
		activity.findViewById(R.id.update_now).performClick();

		// One-element array, since the lambda cannot assign a local.
		Intent[] install = new Intent[1];
		FlightPod.waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file handed to the installer holds exactly the published package bytes.
		assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, java.nio.file.Files.readAllBytes(new java.io.File(install[0].getData().getPath()).toPath()));
		FlightPod.waitFor(() -> title().equals(context.getString(R.string.dialog_update_success_title)));
	}

	private static String title() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives an empty title rather than failing when the latest dialog is not an AlertDialog,
		// so waitFor keeps polling.
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : "";
	}

	private static String message() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void theUpdateSettingsShowUpToDateAndTheCheckersErrors() throws Exception {
		PreferenceFragment updates = updateSettings();
		SettingsTest.click(updates, "preference_check_dongle_update");
		// No dongle version is stored yet, so the error shows at once and is asserted without
		// waiting.
		assertEquals(context.getString(R.string.pref_update_still_reading_from_pod_error_title), title());

		preferences.edit().putString("pref_hardware_version_name", "3").putString("pref_dongle_version_name", "4.0")
				.putInt("pref_dongle_version_code", 40).commit();
		SettingsTest.click(updates, "preference_check_dongle_update");
		// The stored version equals the published one, so the up-to-date message appears.
		FlightPod.waitFor(() -> message().equals(context.getString(R.string.pref_update_dongle_up_to_date_dialog)));

		server.stop();
		SettingsTest.click(updates, "preference_check_app_update");
		FlightPod.waitFor(() -> title().equals(context.getString(R.string.pref_update_connection_error_title)));
	}

	/** Fires the dongle status monitor's alarm, when one is set, and lets the clock run on a little. */
	private void tick() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		if (alarms.peekNextScheduledAlarm() != null) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void aPodUpdateFoundFromTheSettingsFlashesTheConnectedPod() throws Exception {
		FlightPod pod = new FlightPod();
		pod.standIn.setIdentity("3.0", 30, "FP000123", 3, 76);
		BluetoothService service = Host.createBluetoothService();
		Robolectric.buildActivity(ParentActivity.class).setup();
		pod.standIn.start();
		service.connect(pod.device);
		// Each poll fires the status monitor's alarm so that its request reaches the pod; the
		// answer stores the hardware version that the check needs.
		FlightPod.waitFor(() -> {
			tick();
			return preferences.getString("pref_hardware_version_name", null) != null;
		});

		acceptUpdateFromTheSettings("preference_check_dongle_update").findViewById(R.id.update_now).performClick();
		FlightPod.waitFor(() -> {
			tick();
			return title().equals(context.getString(R.string.dialog_update_success_title));
		});
		assertTrue(pod.standIn.isVerified());
		pod.standIn.stop();
	}

	@Test
	public void recoveryFlashesTheStandInAndShowsSuccess() throws Exception {
		FlightPod pod = new FlightPod();
		BluetoothService service = Host.createBluetoothService();
		Robolectric.buildActivity(ParentActivity.class).setup();
		pod.standIn.setBootloaderMode(true);
		pod.standIn.start();
		service.connect(pod.device);
		FlightPod.waitFor(() -> {
			tick();
			return service.isInBootloaderMode();
		});
		// No status request may reach the pod while it is flashed.
		assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// RecoveryActivity has to be reachable from the launcher, with the recovery title as its
		// label.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo entry = null;
		for (ResolveInfo each : context.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (each.activityInfo.name.equals(RecoveryActivity.class.getName())) {
				entry = each;
			}
		}
		assertEquals(context.getString(R.string.recovery_title), entry.loadLabel(context.getPackageManager()).toString());
		Activity recovery = Host.start(new Intent(launcher).setClassName(context, entry.activityInfo.name));
		recovery.findViewById(R.id.recover_now).performClick();
		Intent[] next = new Intent[1];
		FlightPod.waitFor(() -> (next[0] = shadowOf(recovery).getNextStartedActivity()) != null);
		// Recovery passes UpdateActivity the recovering flag and the checked cell firmware,
		// version 4.0.
		assertTrue(next[0].getBooleanExtra(UpdateActivity.EXTRA_RECOVERING, false));
		UpdateCheckResult details = (UpdateCheckResult) next[0].getSerializableExtra(UpdateActivity.EXTRA_UPDATE_DETAILS);
		assertEquals("4.0", details.getNewVersion());

		UpdateActivity update = (UpdateActivity) Host.start(next[0]);
		assertEquals(context.getString(R.string.recovery_button_text), ((Button) update.findViewById(R.id.update_now)).getText().toString());
		// The recovery label is shown as it is, so it must hold no format placeholder.
		assertFalse(context.getString(R.string.recovery_button_text).contains("%"));
		update.findViewById(R.id.update_now).performClick();
		FlightPod.waitFor(() -> title().equals(context.getString(R.string.dialog_recovery_success_title)));
		assertTrue(pod.standIn.isVerified());

		// Two blocks were written, keyed 0 and 0x80; joined, they must equal the 512 firmware
		// bytes, the zero bytes included.
		Map<Integer, byte[]> blocks = pod.standIn.getWrittenBlocks();
		assertEquals(2, blocks.size());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		written.write(blocks.get(0));
		written.write(blocks.get(0x80));
		byte[] data = written.toByteArray();
		for (int i = 0; i < 512; i++) {
			assertEquals("byte " + i, i % 4 == 3 ? 0 : i * 7 % 251, data[i] & 0xff);
		}
		// After flashing, the pod leaves bootloader mode.
		FlightPod.waitFor(() -> !pod.standIn.isBootloaderMode());
		// Reads LocalBroadcastManager's private receiver map, to check that no receiver whose
		// description contains UpdateFirmware is still registered.
		java.lang.reflect.Field receivers = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		assertFalse(((Map<?, ?>) receivers.get(android.support.v4.content.LocalBroadcastManager.getInstance(context))).keySet().toString().contains("UpdateFirmware"));
		pod.standIn.stop();
	}

	@Test
	public void aMissingDownloadIsAFailureAndSavesNothing() throws Exception {
		// The folder must still be empty afterwards, so a failed download may leave no partial
		// file.
		java.io.File folder = new java.io.File(context.getCacheDir(), "downloads");
		folder.mkdirs();
		UpdateResult[] answer = new UpdateResult[1];
		new UpdateDownloadFile().downloadFile(new URL("http://www.updates.example/missing.apk"), folder, new com.torvovio.vario.listeners.IUpdatingListener() {
			public void updatingProgress(UpdateProgress progress) {
			}

			public void updatingComplete(UpdateResult result) {
				answer[0] = result;
			}
		});
		FlightPod.waitFor(() -> answer[0] != null);
		assertEquals(UpdateResult.UnknownError, answer[0]);
		assertEquals(0, folder.list().length);
	}

	@Test
	public void flashingWithNoDongleConnectedReportsNoConnection() throws Exception {
		Host.createBluetoothService();
		Robolectric.buildActivity(ParentActivity.class).setup();
		// The checked result supplies the update details, but no dongle is connected when update
		// is pressed.
		new UpdateChecker(context).checkForFirmwareUpdate(true, listener);
		awaitAnswer();
		Intent intent = new Intent(context, UpdateActivity.class);
		intent.putExtra(UpdateActivity.EXTRA_UPDATE_TYPE, UpdateActivity.EXTRA_TYPE_DONGLE);
		intent.putExtra(UpdateActivity.EXTRA_UPDATE_DETAILS, result);
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		activity.findViewById(R.id.update_now).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The not-connected dialog appears, and the activity stays open so the user can retry.
		assertEquals(context.getString(R.string.dialog_update_not_connected_title), title());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aFailedDownloadShowsTheErrorDialog() throws Exception {
		FlightPod pod = new FlightPod();
		BluetoothService service = Host.createBluetoothService();
		Robolectric.buildActivity(ParentActivity.class).setup();
		pod.standIn.start();
		service.connect(pod.device);
		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		new UpdateChecker(context).checkForFirmwareUpdate(true, listener);
		awaitAnswer();
		// Stopping the server after the check makes the firmware download fail.
		server.stop();

		Intent intent = new Intent(context, UpdateActivity.class);
		intent.putExtra(UpdateActivity.EXTRA_UPDATE_TYPE, UpdateActivity.EXTRA_TYPE_DONGLE);
		intent.putExtra(UpdateActivity.EXTRA_UPDATE_DETAILS, result);
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		activity.findViewById(R.id.update_now).performClick();
		FlightPod.waitFor(() -> title().equals(context.getString(R.string.dialog_update_error_title)));
		pod.standIn.stop();
	}
}
