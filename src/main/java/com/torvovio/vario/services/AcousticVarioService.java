/*
 * Plays the phone's acoustic vario from local measurement broadcasts. Each lift value goes through
 * updateSound, which picks the up sound, the down sound or silence. play switches sounds only when
 * that choice changes. Sounds come from the current theme and are reloaded into a new SoundPlayer
 * when the theme preference changes. Turning the phone vario off silences it at once, with no wait
 * for the next measurement.
 */
package com.torvovio.vario.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.acousticvario.AcousticTheme;
import com.torvovio.vario.acousticvario.AcousticVarioManager;
import com.torvovio.vario.acousticvario.SoundPlayer;
import com.torvovio.vario.converters.IUnitFactory;
import com.torvovio.vario.converters.UnitProvider;

/**
 * The phone's acoustic vario. While it is enabled, each measurement's lift is compared with the
 * up and down thresholds (stored in m/s, compared in the user's lift units): the theme's up sound
 * plays at or above the up threshold, its down sound at or below the down threshold, and neither
 * in between.
 */
public class AcousticVarioService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Defaults in m/s, used until acoustic_threshold_up or acoustic_threshold_down is stored.
	 */
	public static final float DEFAULT_ACOUSTIC_UP_THRESHOLD = 0.2f;
	public static final float DEFAULT_ACOUSTIC_DOWN_THESHOLD = -2.0f;

	private FbLogger logger = null;
	private SoundPlayer soundPlayer = null;
	private int upSound = 0;
	private int downSound = 0;
	/**
	 * Id of the sound now looping, or 0 when silent; 0 is reserved for silence by play and
	 * getPlayingSound.
	 */
	private int playingSound = 0;
	private BroadcastReceiver measurementReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		logger = new FbLogger(this, AcousticVarioService.class.getSimpleName());

		loadSounds();

		measurementReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without a lift extra are ignored, so they neither start nor stop a
				// sound.
				if (intent.hasExtra("com.torvovio.vario.intent.extra.LIFT")) {
					updateSound(intent.getDoubleExtra("com.torvovio.vario.intent.extra.LIFT", 0));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(measurementReceiver,
				new IntentFilter("com.torvovio.vario.intent.action.MEASUREMENT"));
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(measurementReceiver);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		soundPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("preference_acoustic_theme_app")) {
			// The old player is released and playingSound reset because that id belonged to the
			// released player; left as is, play would stop it on the new player, or skip starting
			// a new sound that got the same id.
			soundPlayer.release();
			playingSound = 0;
			loadSounds();
		} else if (key.equals("preference_phone_acoustic_enable") && !AcousticVarioManager.isEnabled(this)) {
			play(0);
		}
	}

	/**
	 * Builds a new SoundPlayer every time, so the previous one must be released first, as the
	 * theme change does.
	 */
	private void loadSounds() {
		AcousticTheme theme = AcousticVarioManager.getTheme(AcousticVarioManager.getCurrentTheme(this));
		soundPlayer = new SoundPlayer(this);
		upSound = soundPlayer.load(this, theme.getUpSound());
		downSound = soundPlayer.load(this, theme.getDownSound());
		logger.fine("Loaded acoustic theme " + getString(theme.getTitle()));
	}

	private void updateSound(double lift) {
		if (!AcousticVarioManager.isEnabled(this)) {
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		IUnitFactory liftUnitFactory = UnitProvider.getLiftUnitFactory(this);
		// Thresholds are read on every measurement, so a changed setting applies at once. If they
		// convert to 0.2 and -2.0, lift 0.2 plays the up sound (the test is inclusive), -1.0 is
		// silent and -2.0 plays the down sound.
		double up = liftUnitFactory.getLift(preferences.getFloat("acoustic_threshold_up", DEFAULT_ACOUSTIC_UP_THRESHOLD));
		double down = liftUnitFactory.getLift(preferences.getFloat("acoustic_threshold_down", DEFAULT_ACOUSTIC_DOWN_THESHOLD));

		if (lift >= up) {
			play(upSound);
		} else if (lift <= down) {
			play(downSound);
		} else {
			play(0);
		}
	}

	/**
	 * Switches to the given sound, 0 for silence; a sound that is already playing goes on.
	 */
	private void play(int sound) {
		if (sound == playingSound) {
			return;
		}
		if (playingSound != 0) {
			soundPlayer.stop(playingSound);
		}
		if (sound != 0) {
			soundPlayer.play(sound, 1.0f, 1.0f, 1, -1, 1.0f);
		}
		playingSound = sound;
	}

	int getPlayingSound() {
		// 1 for the up sound, -1 for the down sound, 0 for silence.
		return playingSound == 0 ? 0 : playingSound == upSound ? 1 : -1;
	}
}
