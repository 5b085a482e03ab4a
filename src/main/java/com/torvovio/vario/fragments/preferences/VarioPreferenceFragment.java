/*
 * Settings screen whose summaries and enabled states follow the dongle connection. updateSummaries
 * runs on resume, on every preference change and on each status broadcast. While the screen is
 * resumed, a local broadcast receiver records the latest raw altitude and pressure in static
 * fields that the static dialog classes read. Clicks on three keys open dialogs: two seek-bar
 * dialogs built on LevelDialog store a whole-number level, and the correction dialog stores an
 * altitude or pressure offset worked out from the last reading.
 */
package com.torvovio.vario.fragments.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.UnitProvider;
import com.torvovio.vario.dongle.messaging.FilterAveragerMessage;
import com.torvovio.vario.services.IDongleService;

import java.util.logging.Level;

/**
 * Vario settings screen: units, lift averager, filter averager, altitude correction, screen theme
 * and clock. The dialogs that need a dongle are disabled while none is connected. The last raw
 * altitude and pressure are taken from the measurements, so a correction can be worked out
 * against them.
 */
public class VarioPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These keys name both the preference entries that are clicked and the SharedPreferences
	 * values that the dialogs write.
	 */
	public static final String PREF_LIFT_AVERAGER = "preference_lift_averager";
	public static final String PREF_FILTER_AVERAGER = "preference_filter_averager";
	public static final String PREF_CORRECT_ALTITUDE = "preference_correct_altitude";
	/**
	 * Stored as a float in metres, that is, in the units of getAltitude's input; the correction
	 * dialog converts with the unit factory.
	 */
	public static final String PREF_ALTITUDE_ADJUSTMENT = "altitude_adjustment_value";
	public static final String PREF_PRESSURE_ADJUSTMENT = "pressure_adjustment_value";
	/**
	 * A lift averager of 3 seconds is used until the user stores a value.
	 */
	public static final int DEFAULT_LIFT_AVERAGER = 3;
	public static final int DEFAULT_FILTER_AVERAGER = 4;
	/**
	 * The seek bar runs from 0 to 30, so the lift averager takes whole seconds from 0 (off) to 30.
	 */
	private static final int MAX_LIFT_AVERAGER = 30;
	/**
	 * The filter level runs from 0 to 9 on its seek bar.
	 */
	private static final int MAX_FILTER_AVERAGER = 9;

	/**
	 * Static so the static dialog classes can use them; the raw values stay null until the first
	 * measurement with a raw altitude arrives, and they keep their values across instances of this
	 * fragment.
	 */
	private static FbLogger logger = null;
	private static Double lastRawAltitude = null;
	private static Double lastRawPressure = null;
	/**
	 * A new receiver is made on each onResume and removed in onPause, so broadcasts are only
	 * received while the screen is visible.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger = new FbLogger(getActivity(), VarioPreferenceFragment.class.getSimpleName());
		// The "resource" argument must hold the name of an xml resource in this package, because
		// the id is looked up by that name at run time.
		int resId = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
		addPreferencesFromResource(resId);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The connection may have changed while the screen was paused, so the summaries are
		// refreshed before any broadcast arrives.
		updateSummaries();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Pressure is read only when a raw altitude is present, so the two values are
				// always set together; if the pressure extra is missing it becomes 0.
				if (intent.hasExtra("com.torvovio.vario.intent.extra.RAW_ALTITUDE")) {
					lastRawAltitude = intent.getDoubleExtra("com.torvovio.vario.intent.extra.RAW_ALTITUDE", 0);
					lastRawPressure = intent.getDoubleExtra("com.torvovio.vario.intent.extra.RAW_PRESSURE", 0);
				}
				// A status broadcast means the connection may have changed, so the enabled states
				// and summaries are worked out again.
				if (intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS")) {
					updateSummaries();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT");
		filter.addAction("com.torvovio.vario.intent.action.STATUS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

		// Registered here and removed in onPause, matching the receiver's lifetime.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key change refreshes every summary; this includes the commits that the dialogs
		// below make.
		updateSummaries();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Only the three keys below open a dialog; any other click goes to the base class.
		DialogFragment dialog = null;

		if (preference.getKey().equals(PREF_LIFT_AVERAGER)) {
			dialog = new ShowLiftAveragerDialog();
		} else if (preference.getKey().equals(PREF_FILTER_AVERAGER)) {
			dialog = new ShowFilterAveragerDialog();
		} else if (preference.getKey().equals(PREF_CORRECT_ALTITUDE)) {
			dialog = new ShowCorrectAltitudeDialog();
		}

		if (dialog == null) {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		// The dialog is shown through the activity's fragment manager and uses this fragment's
		// tag.
		dialog.show(getActivity().getFragmentManager(), getTag());
		return true;
	}

	private static boolean isDongleConnected(Activity activity) {
		IDongleService service = ((VarioApplication) activity.getApplication()).getService();
		// Any state other than "disconnected" counts as connected; with no service bound, the
		// result is false.
		return service != null && !service.getConnectionState().equals("disconnected");
	}

	private void updateSummaries() {
		boolean connected = isDongleConnected(getActivity());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		Preference liftAverager = findPreference(PREF_LIFT_AVERAGER);
		liftAverager.setEnabled(connected);
		int seconds = preferences.getInt(PREF_LIFT_AVERAGER, DEFAULT_LIFT_AVERAGER);
		// The no-dongle summary wins over the stored value; if connected, 0 seconds reads as off
		// and any other value is shown in seconds, for example 3.
		if (!connected) {
			liftAverager.setSummary(R.string.pref_vario_lift_averager_no_dongle_summary);
		} else if (seconds == 0) {
			liftAverager.setSummary(R.string.pref_vario_lift_averager_off_summary);
		} else {
			liftAverager.setSummary(getString(R.string.pref_vario_lift_averager_summary, seconds));
		}

		Preference filterAverager = findPreference(PREF_FILTER_AVERAGER);
		filterAverager.setEnabled(connected);
		if (connected) {
			filterAverager.setSummary(getString(R.string.pref_vario_filter_averager_summary, preferences.getInt(PREF_FILTER_AVERAGER, DEFAULT_FILTER_AVERAGER)));
		} else {
			filterAverager.setSummary(R.string.pref_vario_filter_averager_no_dongle_summary);
		}

		Preference correctAltitude = findPreference(PREF_CORRECT_ALTITUDE);
		correctAltitude.setEnabled(connected);
		correctAltitude.setSummary(connected ? R.string.pref_vario_correct_altitude_summary : R.string.pref_vario_correct_altitude_no_dongle_summary);

		// Each list preference shows the label of its chosen entry as its summary.
		for (String key : new String[] { "preference_lift_units", "preference_altitude_units", "preference_screen_theme" }) {
			ListPreference list = (ListPreference) findPreference(key);
			list.setSummary(list.getEntry());
		}
	}

	/**
	 * Picks a whole-number level with a seek bar and stores it under its key when OK is pressed.
	 */
	abstract static class LevelDialog extends DialogFragment {
		/**
		 * Holds the seek bar's current position; it is loaded from the preferences, changed on
		 * every move and written on OK.
		 */
		protected int level = 0;

		protected abstract void showLevel(TextView label);

		/**
		 * Runs after a level has been committed; by default it does nothing.
		 */
		protected void stored(Activity activity) {
		}

		protected Dialog create(int layout, int labelId, int seekBarId, final String key, int defaultLevel, int max, int title) {
			final Activity activity = getActivity();
			View view = activity.getLayoutInflater().inflate(layout, null);
			final TextView label = (TextView) view.findViewById(labelId);
			SeekBar value = (SeekBar) view.findViewById(seekBarId);

			// Starts from the stored value, or from defaultLevel when none is stored, so reopening
			// the dialog shows the last saved level.
			level = PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, defaultLevel);
			// The seek bar range is 0 to max, so a stored level is always within it.
			value.setMax(max);
			value.setProgress(level);
			// The label is drawn once here because setProgress runs before the change listener is
			// attached and so does not trigger it.
			showLevel(label);
			value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					level = progress;
					showLevel(label);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			builder.setTitle(title);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// commit writes at once, so the new level is already stored when stored runs,
					// and the registered change listener refreshes the summaries.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(key, level).commit();
					stored(activity);
				}
			});
			// Cancel drops the level that was moved, and the stored value stays as it was.
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}

	/**
	 * Picks the lift averager period in whole seconds; 0 turns it off.
	 */
	public static class ShowLiftAveragerDialog extends LevelDialog {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The lift averager range is 0 to 30 seconds, with 3 as the default.
			return create(R.layout.dialog_lift_averager, R.id.averager_title, R.id.averager_value, PREF_LIFT_AVERAGER,
					DEFAULT_LIFT_AVERAGER, MAX_LIFT_AVERAGER, R.string.pref_vario_lift_averager_dialog_title);
		}

		@Override
		protected void showLevel(TextView title) {
			// Level 0 means the lift averager is off, so a word is shown instead of a number.
			if (level == 0) {
				title.setText(R.string.pref_vario_lift_averager_dialog_off_title);
			} else {
				title.setText(getString(R.string.pref_vario_lift_averager_dialog_value_title, level));
			}
		}
	}

	/**
	 * Picks the dongle's filter level, stores it and sends it to a connected dongle.
	 */
	public static class ShowFilterAveragerDialog extends LevelDialog {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return create(R.layout.dialog_filter_averager, R.id.filter_averager_label, R.id.filter_averager, PREF_FILTER_AVERAGER,
					DEFAULT_FILTER_AVERAGER, MAX_FILTER_AVERAGER, R.string.pref_vario_filter_averager_dialog_title);
		}

		@Override
		protected void showLevel(TextView label) {
			label.setText(getString(R.string.pref_vario_filter_averager_dialog_value_title, level));
		}

		@Override
		protected void stored(Activity activity) {
			// With no dongle connected, the level is only stored; otherwise a
			// FilterAveragerMessage is sent as well.
			if (isDongleConnected(activity)) {
				try {
					((VarioApplication) activity.getApplication()).getService().sendMessage(new FilterAveragerMessage(activity.getApplicationContext()));
				} catch (Exception e) {
					// A failed send is only logged; the stored level is kept.
					logger.log(Level.SEVERE, "Failed to send filter averager", e);
				}
			}
		}
	}

	/**
	 * Takes the real altitude (in the user's units) or the real pressure, and stores the
	 * difference from the last measurement as the altitude or pressure adjustment.
	 */
	public static class ShowCorrectAltitudeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			final IUnitFactory altitudeUnitFactory = UnitProvider.getAltitudeUnitFactory(activity);
			View view = activity.getLayoutInflater().inflate(R.layout.dialog_correct_altitude, null);
			final RadioButton heightOption = (RadioButton) view.findViewById(R.id.altitude_height_option);
			final EditText height = (EditText) view.findViewById(R.id.correct_altitude_height_value);
			final EditText pressure = (EditText) view.findViewById(R.id.correct_altitude_pressure_value);
			((TextView) view.findViewById(R.id.correct_altitude_height_title)).setText(getString(R.string.pref_vario_correct_altitude_in_height_dialog_text) + " (" + altitudeUnitFactory.getAltitudeUnits() + ")");

			// The field is prefilled with the corrected altitude: for example, with a raw altitude
			// of 500, a stored adjustment of 10 and a unit factor of 1, it shows 510.
			if (lastRawAltitude != null) {
				float adjustment = PreferenceManager.getDefaultSharedPreferences(activity).getFloat(PREF_ALTITUDE_ADJUSTMENT, 0.0F);
				height.setText(String.valueOf(Math.round(lastRawAltitude + altitudeUnitFactory.getAltitude(adjustment))));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			builder.setTitle(R.string.pref_vario_correct_altitude);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Before any measurement there is nothing to measure the difference against,
					// so OK stores nothing.
					if (lastRawAltitude == null) {
						return;
					}
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					try {
						if (heightOption.isChecked()) {
							// Conversions are linear, so a difference in the user's units scales back to metres.
							double typed = Double.parseDouble(height.getText().toString());
							// The difference is divided by the size of one metre in the user's
							// units: for a raw altitude of 500, typed 520 and a factor of 1, the
							// stored adjustment is 20.
							editor.putFloat(PREF_ALTITUDE_ADJUSTMENT, (float) ((typed - lastRawAltitude) / altitudeUnitFactory.getAltitude(1.0)));
						} else {
							// lastRawPressure is set together with lastRawAltitude, so it is not
							// null here.
							double typed = Double.parseDouble(pressure.getText().toString());
							// A pressure correction is stored as a plain difference, with no unit
							// conversion.
							editor.putFloat(PREF_PRESSURE_ADJUSTMENT, (float) (typed - lastRawPressure));
						}
						// Nothing is written unless the typed text was parsed successfully.
						editor.commit();
					} catch (NumberFormatException e) {
						// Empty or non-numeric input ends up here, and neither adjustment is
						// changed.
						logger.fine("No correction typed");
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}
}
