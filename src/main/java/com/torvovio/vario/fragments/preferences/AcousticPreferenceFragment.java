/*
 * Builds the acoustic settings screen from the xml resource named by the "resource" argument. It
 * keeps summaries and enabled states in step with stored preferences and the dongle connection
 * state, and sends an AcousticSettingsMessage when a dongle-related setting changes. onAttach
 * fills the static fields (activity, logger, unit factory, lift bounds) that the other methods and
 * the static threshold dialog rely on. onResume refreshes every summary, then registers a local
 * broadcast receiver and a preference listener, which onPause removes again. The threshold dialog
 * maps stored metric thresholds onto 0 to 80 seek bars and writes them back on OK.
 */
package com.torvovio.vario.fragments.preferences;

import android.annotation.TargetApi;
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
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.acousticvario.AcousticVarioManager;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.MetricUnitFactory;
import com.torvovio.vario.converters.UnitProvider;
import com.torvovio.vario.dongle.messaging.AcousticSettingsMessage;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.services.AcousticVarioService;
import com.torvovio.vario.services.IDongleService;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.logging.Level;

@TargetApi(11)
public class AcousticPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Keys into the default shared preferences; the up and down threshold keys hold floats in
	 * metric lift, converted by liftUnitFactory only for display.
	 */
	public static final String PREF_PHONE_ACOUSTIC_ENABLE = "preference_phone_acoustic_enable";
	public static final String PREF_DONGLE_ACOUSTIC_ENABLE = "preference_dongle_acoustic_enable";
	public static final String PREF_DONGLE_ACOUSTIC_VOLUME = "preference_dongle_acoustic_volume";
	public static final String PREF_ACOUSTIC_UP_THRESHOLD = "acoustic_threshold_up";
	public static final String PREF_ACOUSTIC_DOWN_THRESHOLD = "acoustic_threshold_down";
	public static final String PREF_ACOUSTIC_THRESHOLD = "preference_vario_acoustic_threshold";
	public static final String PREF_LIFT_AVERAGER = "preference_lift_averager";
	public static final String PREF_ACOUSTIC_THEME_APP = "preference_acoustic_theme_app";
	public static final String PREF_ACOUSTIC_THEME_DONGLE = "preference_acoustic_theme_dongle";
	public static final Integer DEFAULT_LIFT_AVERAGER = 0;
	/**
	 * Dongle theme and volume values are stored as strings; updateDongleAcoustics parses the
	 * volume and maps 1, 2 and 3 to the low, medium and high summaries.
	 */
	public static final String DONGLE_ACOUSTIC_THEME_ONE = "1";
	public static final String DONGLE_ACOUSTIC_THEME_TWO = "2";
	public static final String DONGLE_ACOUSTIC_THEME_THREE = "3";
	public static final boolean DONGLE_ACOUSTIC_ENABLE_DEFAULT = true;
	public static final String DONGLE_ACOUSTIC_VOLUME_LOW = "1";
	public static final String DONGLE_ACOUSTIC_VOLUME_MEDIUM = "2";
	public static final String DONGLE_ACOUSTIC_VOLUME_HIGH = "3";
	public static final String DONGLE_ACOUSTIC_VOLUME_DEFAULT = DONGLE_ACOUSTIC_VOLUME_HIGH;
	public static final String ACOUSTIC_THEME_DONGLE_DEFAULT = DONGLE_ACOUSTIC_THEME_THREE;
	/**
	 * These statics are set in onAttach so the static nested dialog and
	 * updateAcousticThresholdDisplay can reach them; they stay null until the fragment is first
	 * attached.
	 */
	private static FbLogger logger = null;
	private static IUnitFactory liftUnitFactory = null;
	private IDongleService service = null;
	/**
	 * Metric bounds from MetricUnitFactory, whatever unit the user picked, because the stored
	 * thresholds are metric; they act as the full-scale values of the up and down seek bars.
	 */
	private static Float maxLift = null;
	private static Float minLift = null;
	private CellStatusReceiver connectionStateReceiver = null;
	
	private static Activity activity = null;
	/**
	 * Number of seek bar steps between zero and the lift bound, so each step is one eightieth of
	 * maxLift or minLift.
	 */
	private static final Float ACOUSTIC_THRESHOLD_RESOLUTION = 80.0f;
	static VarioPreferenceFragment.ShowCorrectAltitudeDialog correctAltitudeDialog = null;
	static ShowAcousticThresholdDialog acousticThresholdDialog = null;
	static VarioPreferenceFragment.ShowLiftAveragerDialog liftAveragerDialog = null;

	/**
	 * Listens for the local STATUS broadcast; only intents carrying the CONNECTION_STATUS extra
	 * trigger a refresh, because only the two connection-dependent entries change with the link
	 * state.
	 */
	private class CellStatusReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("com.torvovio.vario.intent.extra.CONNECTION_STATUS"))
			{
				updateAcousticVarioThresholds();
				updateDongleAcoustics();
			}
			
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	      
	    // The resource name is looked up as an xml resource in the activity's package; activity is
	    // already set here because onAttach runs before onCreate.
	    if(isAdded()) {
	        int resId = activity.getResources().getIdentifier(getArguments().getString("resource"), "xml", activity.getPackageName());
	        addPreferencesFromResource(resId);
	    }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AcousticPreferenceFragment.activity = activity;
		logger = new FbLogger(activity, AcousticPreferenceFragment.class.getSimpleName());
		logger.fine("Fragment attached to activity");
		liftUnitFactory = UnitProvider.getLiftUnitFactory(activity);
		maxLift = (float) new MetricUnitFactory(activity).getMaxLift();
		minLift = (float) new MetricUnitFactory(activity).getMinLift();
		// service may be null; every method that uses it checks for null and for the
		// "disconnected" state first.
		service = ((VarioApplication)activity.getApplication()).getService();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not listed here are ignored; theme changes only touch summaries, but dongle theme,
		// enable and volume changes are also pushed to the dongle.
		if(key.equals(PREF_ACOUSTIC_THEME_APP))
		{
			updateAppAcousticTheme(sharedPreferences.getString(key, "1"));
		}
		else if(key.equals(PREF_ACOUSTIC_THEME_DONGLE))
		{
			updateDongleAcousticTheme(sharedPreferences.getString(key, "0"));
			sendAcousticMessage();
		}
		else if(key.equals(PREF_ACOUSTIC_UP_THRESHOLD) || key.equals(PREF_ACOUSTIC_DOWN_THRESHOLD))
		{
			// Threshold changes only refresh the summary here; the dialog's OK handler sends the
			// new values itself.
			updateAcousticVarioThresholds();
		}
		else if(key.equals(PREF_DONGLE_ACOUSTIC_ENABLE) || key.equals(PREF_DONGLE_ACOUSTIC_VOLUME))
		{
			updateDongleAcoustics();
			sendAcousticMessage();
		}
	}
	

	/**
	 * Sends only when a service exists and is not "disconnected"; any exception is caught and
	 * logged, so a failed send never escapes into the preference listener.
	 */
	private void sendAcousticMessage() {
		if(service != null && !service.getConnectionState().equals("disconnected"))
		{
			try {
				service.sendMessage(new AcousticSettingsMessage(activity));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to send Acoustic Settings message", e);
			}
		}
		
	}

	private void updateDongleAcoustics() {
		// Both entries must exist on the loaded screen, since they are used without a null check.
		CheckBoxPreference prefDongleEnable = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_DONGLE_ACOUSTIC_ENABLE);
		Preference prefDongleVolume = getPreferenceScreen().findPreference(PREF_DONGLE_ACOUSTIC_VOLUME);
		
		if(service != null && !service.getConnectionState().equals("disconnected"))
		{
			// The stored string is parsed as an integer; for example "2" selects the medium
			// summary, while values other than 1 to 3 leave the summary as it was.
			Integer volumeInt = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getString(PREF_DONGLE_ACOUSTIC_VOLUME, DONGLE_ACOUSTIC_VOLUME_DEFAULT));
			
			if(volumeInt == 1)
			{
				prefDongleVolume.setSummary(R.string.pref_dongle_acoustic_volume_summary_low);
			}
			else if(volumeInt == 2)
			{
				prefDongleVolume.setSummary(R.string.pref_dongle_acoustic_volume_summary_medium);
			}
			else if(volumeInt == 3)
			{
				prefDongleVolume.setSummary(R.string.pref_dongle_acoustic_volume_summary_high);
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// With a connection the enable checkbox is restored from the stored flag, and the
			// volume entry is usable only while that flag is true.
			prefDongleEnable.setEnabled(true);
			prefDongleEnable.setChecked(prefs.getBoolean(PREF_DONGLE_ACOUSTIC_ENABLE, DONGLE_ACOUSTIC_ENABLE_DEFAULT));
			if(prefs.getBoolean(PREF_DONGLE_ACOUSTIC_ENABLE, DONGLE_ACOUSTIC_ENABLE_DEFAULT))
			{
				prefDongleVolume.setEnabled(true);
			}
			else
			{
				prefDongleVolume.setEnabled(false);
			}
		}
		else
		{
			// Without a connection both entries are disabled and the volume summary says no dongle
			// is present.
			prefDongleEnable.setEnabled(false);
			prefDongleVolume.setEnabled(false);
			prefDongleVolume.setSummary(R.string.pref_dongle_acoustic_volume_summary_no_dongle);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean result = false;
		
		// A click on the threshold entry opens the dialog and returns true to mark the click as
		// handled; the dialog is shown under this fragment's tag. Other keys get the default
		// handling.
		if(preference.getKey().equals(PREF_ACOUSTIC_THRESHOLD))
		{
			AcousticPreferenceFragment.acousticThresholdDialog = new ShowAcousticThresholdDialog();
			AcousticPreferenceFragment.acousticThresholdDialog.show(activity.getFragmentManager(), this.getTag() );
			result = true;
		}
		else
		{
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the registrations in onResume, so the receiver and the preference
		// listener are live only while the fragment is visible.
		unregisterConnectionChangeReceiver();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Summaries are refreshed from the stored values before the listener is registered, so
		// changes made while the fragment was paused are still shown.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		updateAppAcousticTheme(sharedPreferences.getString(PREF_ACOUSTIC_THEME_APP, "1"));
		updateDongleAcousticTheme(sharedPreferences.getString(PREF_ACOUSTIC_THEME_DONGLE, "3"));
		updateAcousticVarioThresholds();
		updateDongleAcoustics();
		
		registerConnectionChangeReceiver();
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	private void updateAppAcousticTheme(String summary) {
		// Integer.parseInt throws NumberFormatException on a non-numeric string; an id that
		// matches no AppTheme constant leaves the summary unchanged.
		Integer id = Integer.parseInt(summary);
		Preference pref = getPreferenceScreen().findPreference(PREF_ACOUSTIC_THEME_APP);
		switch(id)
		{
			case AcousticVarioManager.AppTheme.Tone:
				pref.setSummary(R.string.acoustic_theme_app_tone);
				break;
			case AcousticVarioManager.AppTheme.Bells:
				pref.setSummary(R.string.acoustic_theme_app_bells);
				break;
			case AcousticVarioManager.AppTheme.BurpFart:
				pref.setSummary(R.string.acoustic_theme_app_burp_fart);
				break;
			case AcousticVarioManager.AppTheme.Farmyard:
				pref.setSummary(R.string.acoustic_theme_app_farmyard);
				break;
			case AcousticVarioManager.AppTheme.HappySad:
				pref.setSummary(R.string.acoustic_theme_app_happysad);
				break;
			case AcousticVarioManager.AppTheme.Horns:
				pref.setSummary(R.string.acoustic_theme_app_horns);
				break;
		}
		
	}
	
	private void updateDongleAcousticTheme(String summary) {
		// Values outside 1 to 3 leave the summary unchanged; the default is "3".
		Integer id = Integer.parseInt(summary);
		Preference pref = getPreferenceScreen().findPreference(PREF_ACOUSTIC_THEME_DONGLE);
		switch(id)
		{
			case 1:
				pref.setSummary(R.string.acoustic_theme_dongle_one);
				break;
			case 2:
				pref.setSummary(R.string.acoustic_theme_dongle_two);
				break;
			case 3:
				pref.setSummary(R.string.acoustic_theme_dongle_three);
				break;
		}
	}
	
	private void updateAcousticVarioThresholds() {
		Preference pref = getPreferenceScreen().findPreference(PREF_ACOUSTIC_THRESHOLD);
		// When connected, the summary shows both thresholds converted to the user's unit with one
		// decimal, for example a converted value of 0.46 shows as "0.5" followed by the unit
		// suffix.
		if(service != null && !service.getConnectionState().equals("disconnected"))
		{
			DecimalFormat format = new DecimalFormat("0.0");
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			float upThresholdMetric = sharedPreferences.getFloat(AcousticPreferenceFragment.PREF_ACOUSTIC_UP_THRESHOLD, AcousticVarioService.DEFAULT_ACOUSTIC_UP_THRESHOLD);
			float downThresholdMetric = sharedPreferences.getFloat(AcousticPreferenceFragment.PREF_ACOUSTIC_DOWN_THRESHOLD, AcousticVarioService.DEFAULT_ACOUSTIC_DOWN_THESHOLD);
			pref.setSummary(String.format(activity.getString(R.string.pref_vario_acoustic_theshold_summary), format.format(liftUnitFactory.getLift(upThresholdMetric)) + liftUnitFactory.getLiftUnits(), format.format(liftUnitFactory.getLift(downThresholdMetric)) + liftUnitFactory.getLiftUnits()));
			pref.setEnabled(true);
		}
		else
		{
			pref.setSummary(R.string.pref_vario_acoustic_threshold_no_dongle_summary);
			pref.setEnabled(false);
		}
	}
	
	/**
	 * Static nested dialog; it reads the outer class's statics, so the fragment must have been
	 * attached first. upValue and downValue hold metric values edited by the sliders and saved
	 * only on OK.
	 */
	public static class ShowAcousticThresholdDialog extends DialogFragment {
		
		float upValue = 0;
		float downValue = 0;
		TextView up = null;
		TextView down = null;
		
		/**
		 * Same as the no-argument constructor; it sets no arguments.
		 */
		static ShowAcousticThresholdDialog newInstance() {
			ShowAcousticThresholdDialog dialog = new ShowAcousticThresholdDialog();
			
			
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Build the view
			View view = activity.getLayoutInflater().inflate(R.layout.dialog_acoustic_threshold, null);
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			upValue = sharedPreferences.getFloat(PREF_ACOUSTIC_UP_THRESHOLD, AcousticVarioService.DEFAULT_ACOUSTIC_UP_THRESHOLD);
			downValue = sharedPreferences.getFloat(PREF_ACOUSTIC_DOWN_THRESHOLD, AcousticVarioService.DEFAULT_ACOUSTIC_DOWN_THESHOLD);
			
			up = (TextView) view.findViewById(R.id.up_threshold_label);
			SeekBar upLevel = (SeekBar)view.findViewById(R.id.up_threshold);
			upLevel.setMax(ACOUSTIC_THRESHOLD_RESOLUTION.intValue());
			// Progress is the stored value as a fraction of maxLift times 80, truncated; with
			// maxLift 10 and upValue 2.5 the progress is 20.
			upLevel.setProgress((int)((upValue / maxLift) * ACOUSTIC_THRESHOLD_RESOLUTION));
			
			down = (TextView) view.findViewById(R.id.down_threshold_label);
			SeekBar downLevel = (SeekBar)view.findViewById(R.id.down_threshold);
			downLevel.setMax(ACOUSTIC_THRESHOLD_RESOLUTION.intValue());
			// The down slider uses minLift as its full scale in the same way, so progress is
			// downValue divided by minLift times 80.
			downLevel.setProgress((int)((downValue / minLift) * ACOUSTIC_THRESHOLD_RESOLUTION));
			
			updateAcousticThresholdDisplay(activity, upValue, up, R.string.pref_vario_acoustic_threshold_dialog_up_level);
			updateAcousticThresholdDisplay(activity, downValue, down, R.string.pref_vario_acoustic_threshold_dialog_down_level);
			
			// Each callback recomputes the value from the current progress, the inverse of the
			// mapping above: progress 20 with maxLift 10 gives 20 * (10 / 80) = 2.5. The label
			// therefore tracks the slider during and after a drag.
			upLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					upValue = seekBar.getProgress()  * (maxLift / ACOUSTIC_THRESHOLD_RESOLUTION);
					updateAcousticThresholdDisplay(activity, upValue, up, R.string.pref_vario_acoustic_threshold_dialog_up_level);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					upValue = seekBar.getProgress()  * (maxLift / ACOUSTIC_THRESHOLD_RESOLUTION);
					updateAcousticThresholdDisplay(activity, upValue, up, R.string.pref_vario_acoustic_threshold_dialog_up_level);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					upValue = seekBar.getProgress()  * (maxLift / ACOUSTIC_THRESHOLD_RESOLUTION);
					updateAcousticThresholdDisplay(activity, upValue, up, R.string.pref_vario_acoustic_threshold_dialog_up_level);
				}
			});
			
			// Same inverse mapping as the up slider, scaled by minLift instead of maxLift.
			downLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					downValue = seekBar.getProgress() * (minLift / ACOUSTIC_THRESHOLD_RESOLUTION);
					updateAcousticThresholdDisplay(activity, downValue, down, R.string.pref_vario_acoustic_threshold_dialog_down_level);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					downValue = seekBar.getProgress() * (minLift / ACOUSTIC_THRESHOLD_RESOLUTION);
					updateAcousticThresholdDisplay(activity, downValue, down, R.string.pref_vario_acoustic_threshold_dialog_down_level);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					downValue = seekBar.getProgress() * (minLift / ACOUSTIC_THRESHOLD_RESOLUTION);
					updateAcousticThresholdDisplay(activity, downValue, down, R.string.pref_vario_acoustic_threshold_dialog_down_level);
				}
			});

			// Build the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			builder.setTitle(R.string.pref_vario_acoustic_threshold_dialog_title);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// commit writes synchronously before the message is sent; while the fragment's
					// listener is registered, the commit also reaches onSharedPreferenceChanged,
					// which refreshes the threshold summary.
					logger.fine("Updating acoustic thresholds to Up:" + upValue + " Down:" + downValue);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					editor.putFloat(PREF_ACOUSTIC_UP_THRESHOLD, upValue);
					editor.putFloat(PREF_ACOUSTIC_DOWN_THRESHOLD, downValue);
					editor.commit();
					
					try {
						// The service is fetched again from the application because this static
						// class cannot reach the outer fragment's instance field.
						IDongleService service = ((VarioApplication)activity.getApplication()).getService();
						if(service != null && !service.getConnectionState().equals("disconnected"))
						{
							service.sendMessage(new AcousticSettingsMessage(activity.getApplicationContext()));
						}
						else
						{
							logger.severe("Unable to send acoustic thresholds to dongle as service has a problem.  How did I get here?");
						}
					} catch (IOException e) {
						logger.log(Level.SEVERE, "Failed to update dongle with acoustic threshold", e);
					} catch (MessageException e) {
						logger.log(Level.SEVERE, "Failed to update dongle with acoustic threshold", e);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
		
	}
	
	/**
	 * Static so the dialog can call it; the label is the localized mask filled with the converted
	 * value, followed by the acoustic threshold unit suffix.
	 */
	private static void updateAcousticThresholdDisplay(Activity activity, float value, TextView label, int textMask) {
		// The threshold value is passed as metric and converted here.
		label.setText(String.format(activity.getString(textMask), liftUnitFactory.getLift(value)) + liftUnitFactory.getAcousticThresholdLiftUnits());
	}
	
	/**
	 * A new receiver is created on each registration and kept in the field, so the matching
	 * unregister removes that same instance; the broadcasts stay inside the app through
	 * LocalBroadcastManager.
	 */
	private void registerConnectionChangeReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
		connectionStateReceiver = new CellStatusReceiver();
		LocalBroadcastManager.getInstance(activity).registerReceiver(connectionStateReceiver, intentFilter);
	}
	
	private void unregisterConnectionChangeReceiver() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(connectionStateReceiver);
	}

}
