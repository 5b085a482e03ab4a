package com.torvovio.vario.fragments.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.torvovio.vario.R;
import com.torvovio.vario.activities.EditIgcDataActivity;
import com.torvovio.vario.activities.ParentActivity;
import com.torvovio.vario.activities.SettingsActivity;
import com.torvovio.vario.host.FlightPod;
import com.torvovio.vario.host.Host;
import com.torvovio.vario.services.BluetoothService;
import com.torvovio.vario.widgets.LiftView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences that the screens write, read back after each dialog.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Starts SettingsActivity showing only this header's fragment, with its arguments and no
	 * header list; idling the main looper lets the fragment transaction run before the fragment
	 * manager is searched.
	 */
	public static PreferenceFragment open(PreferenceActivity.Header header) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, header.fragmentArguments);
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment each : activity.getFragmentManager().getFragments()) {
			if (each instanceof PreferenceFragment) {
				return (PreferenceFragment) each;
			}
		}
		throw new AssertionError("no preference fragment");
	}

	/**
	 * Has a fresh SettingsActivity fill the header list in its own order, which the tests index by
	 * position.
	 */
	public static List<PreferenceActivity.Header> headers() {
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		Robolectric.buildActivity(SettingsActivity.class).setup().get().onBuildHeaders(headers);
		return headers;
	}

	/**
	 * Routes a click as the preference screen would, then idles so any dialog or started activity
	 * is in place before the caller looks.
	 */
	public static void click(PreferenceFragment fragment, String key) {
		fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the latest dialog's positive button, then idles so work the press queued on the main
	 * looper runs before assertions.
	 */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BluetoothService connectedPod(FlightPod pod) throws Exception {
		BluetoothService service = Host.createBluetoothService();
		Robolectric.buildActivity(ParentActivity.class).setup();
		pod.standIn.start();
		service.connect(pod.device);
		FlightPod.waitFor(() -> service.getConnectionState().equals("connected"));
		return service;
	}

	@Test
	public void everyHeaderOpensItsScreenWithItsSummaries() {
		// Stored before any screen is built, so the acoustic screen must show theme three's
		// summary.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_acoustic_theme_dongle", "3").commit();
		List<PreferenceActivity.Header> headers = headers();
		assertEquals(6, headers.size());
		// Header 0 is the vario screen: with no pod connected, the lift averager shows its
		// no-dongle summary and the filter averager is disabled.
		PreferenceFragment vario = open(headers.get(0));
		assertEquals("Metric", vario.findPreference("preference_lift_units").getSummary().toString());
		assertEquals(context.getString(R.string.pref_vario_lift_averager_no_dongle_summary), vario.findPreference("preference_lift_averager").getSummary().toString());
		assertFalse(vario.findPreference("preference_filter_averager").isEnabled());
		PreferenceFragment acoustic = open(headers.get(1));
		assertEquals("Tone", acoustic.findPreference("preference_acoustic_theme_app").getSummary().toString());
		assertEquals(context.getString(R.string.acoustic_theme_dongle_three), String.valueOf(acoustic.findPreference("preference_acoustic_theme_dongle").getSummary()));
		PreferenceFragment dongle = open(headers.get(2));
		assertEquals(context.getString(R.string.pref_dongle_license_key_none_entered_summary), dongle.findPreference("preference_dongle_license_key").getSummary().toString());
		PreferenceFragment flightLog = open(headers.get(3));
		// The flight log entry starts EditIgcDataActivity instead of opening a dialog.
		click(flightLog, "preference_edit_igc_settings");
		assertEquals(EditIgcDataActivity.class.getName(), shadowOf(flightLog.getActivity()).getNextStartedActivity().getComponent().getClassName());
		PreferenceFragment general = open(headers.get(4));
		assertTrue(general.findPreference("preference_takeoff_confirm_takeoff_and_landing") != null);
	}

	@Test
	public void theAveragerDialogsStoreTheirLevelsAndTheFilterReachesTheDongle() throws Exception {
		FlightPod pod = new FlightPod();
		connectedPod(pod);
		PreferenceFragment vario = open(headers().get(0));
		// With the pod connected, the lift averager is enabled, unlike in the first test.
		assertTrue(vario.findPreference("preference_lift_averager").isEnabled());

		click(vario, "preference_lift_averager");
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.averager_value)).setProgress(0);
		// Progress 0 is stored as 0, and the summary switches to the off text.
		ok();
		assertEquals(0, preferences.getInt("preference_lift_averager", -1));
		assertEquals(context.getString(R.string.pref_vario_lift_averager_off_summary), vario.findPreference("preference_lift_averager").getSummary().toString());

		click(vario, "preference_filter_averager");
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.filter_averager)).setProgress(7);
		ok();
		assertEquals(7, preferences.getInt("preference_filter_averager", -1));
		// The stored level 7 reaches the pod as 8, one above the slider value.
		FlightPod.waitFor(() -> pod.standIn.getFilterLevel() == 8);
		pod.standIn.stop();
	}

	@Test
	public void correctingTheAltitudeMovesTheNextMeasurement() throws Exception {
		FlightPod pod = new FlightPod();
		pod.standIn.setAltitudeProfile(1000);
		connectedPod(pod);
		final List<Double> altitudes = new ArrayList<Double>();
		// Collects the adjusted altitude from each MEASUREMENT broadcast sent through the local
		// broadcast manager.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				altitudes.add(intent.getDoubleExtra("com.torvovio.vario.intent.extra.ADJUSTED_ALTITUDE", 0));
			}
		}, new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT"));
		PreferenceFragment vario = open(headers().get(0));
		FlightPod.waitFor(() -> !altitudes.isEmpty());
		assertEquals(1000, altitudes.get(altitudes.size() - 1), 0.5);

		click(vario, "preference_correct_altitude");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.correct_altitude_height_value)).setText("1120");
		// Typing 1120 over a reading of 1000 stores an adjustment of 1120 - 1000 = 120.
		ok();
		assertEquals(120, preferences.getFloat("altitude_adjustment_value", 0), 0.5);
		// Cleared so the next value read is the first measurement after the correction, which must
		// be 1120.
		altitudes.clear();
		FlightPod.waitFor(() -> !altitudes.isEmpty());
		assertEquals(1120, altitudes.get(0), 0.5);
		pod.standIn.stop();
	}

	@Test
	public void aUnitsSwitchChangesTheUnitsShown() {
		// Registers the service for binding before the main activity is built.
		Host.createBluetoothService();
		ParentActivity main = Robolectric.buildActivity(ParentActivity.class).setup().get();
		LiftView lift = (LiftView) main.findViewById(R.id.current_lift);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		// The units are read only after a draw; at the start they are metric, m/s.
		lift.draw(canvas);
		assertEquals("m/s", lift.getUnits());
		preferences.edit().putString("preference_lift_units", "imperial").commit();
		// Idling lets the preference change reach the view, and after the next draw the units read
		// ft/min.
		shadowOf(Looper.getMainLooper()).idle();
		lift.draw(canvas);
		assertEquals("ft/min", lift.getUnits());
	}

	@Test
	public void theIgcEditorKeepsWhatWasTypedAndBlankFieldsKeepTheDefaults() {
		EditIgcDataActivity editor = Robolectric.buildActivity(EditIgcDataActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.pilot_in_charge)).setText("Ann");
		((EditText) editor.findViewById(R.id.glider_id)).setText(" ");
		// Pressing OK finishes the editor and stores the typed pilot.
		editor.findViewById(R.id.ok).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("Ann", preferences.getString("igc_pilot_in_charge", null));

		// A reopened editor shows the saved pilot, while the glider id typed as a single space was
		// not kept and the default shows instead.
		editor = Robolectric.buildActivity(EditIgcDataActivity.class).setup().get();
		assertEquals("Ann", ((EditText) editor.findViewById(R.id.pilot_in_charge)).getText().toString());
		assertEquals(context.getString(R.string.export_igc_glider_id_default), ((EditText) editor.findViewById(R.id.glider_id)).getText().toString());
	}
}
