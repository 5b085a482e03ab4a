package com.torvovio.vario.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.vario.R;
import com.torvovio.vario.acousticvario.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcousticVarioServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void lift(double lift) {
		Intent measurement = new Intent("com.torvovio.vario.intent.action.MEASUREMENT");
		measurement.putExtra("com.torvovio.vario.intent.extra.LIFT", lift);
		LocalBroadcastManager.getInstance(context).sendBroadcast(measurement);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsUpAboveAndDownBelowTheThresholdsAndStopsBetween() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("acoustic_threshold_up", 0.5f)
				.putFloat("acoustic_threshold_down", -1.5f).commit();
		AcousticVarioService service = Robolectric.buildService(AcousticVarioService.class).create().get();

		lift(0.5);
		assertEquals(1, service.getPlayingSound());
		lift(0.0);
		assertEquals(0, service.getPlayingSound());
		lift(-1.5);
		assertEquals(-1, service.getPlayingSound());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_lift_units", "imperial").commit();
		lift(90.0);
		assertEquals(0, service.getPlayingSound());
		lift(100.0);
		assertEquals(1, service.getPlayingSound());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_acoustic_theme_app", "2").commit();
		assertEquals(0, service.getPlayingSound());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_phone_acoustic_enable", false).commit();
		lift(200.0);
		assertEquals(0, service.getPlayingSound());
	}

	@Test
	public void eachSoundIsHeldWholeSoItCanLoop() throws Exception {
		SoundPlayer player = new SoundPlayer(context);
		int id = player.load(context, R.raw.tone_up);
		java.lang.reflect.Field tracks = SoundPlayer.class.getDeclaredField("map");
		tracks.setAccessible(true);
		android.media.AudioTrack track = ((android.util.SparseArray<android.media.AudioTrack>) tracks.get(player)).get(id);
		assertEquals(context.getResources().openRawResource(R.raw.tone_up).available() / 4, track.getBufferSizeInFrames());
	}
}
