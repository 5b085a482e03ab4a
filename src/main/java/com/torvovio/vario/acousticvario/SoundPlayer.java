package com.torvovio.vario.acousticvario;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.SparseArray;

import com.torvovio.diagnostics.FbLogger;

import java.io.InputStream;

/**
 * Plays raw 16-bit stereo PCM at 44100 Hz through AudioTrack. Ids count up from 1, and 0 means
 * nothing is loaded.
 */
public class SoundPlayer {
	private FbLogger logger = null;
	private SparseArray<AudioTrack> map = null;
	private int nextId = 0;
	@SuppressWarnings("unused")
	private int sampleRate = 0;

	public SoundPlayer(Context context) {
		logger = new FbLogger(context, SoundPlayer.class.getSimpleName());
		map = new SparseArray<AudioTrack>();
	}

	public int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		logger.fine("play soundId:" + soundId + ", leftVolume:" + leftVolume + ", rightVolume:"
				+ rightVolume + ", priority:" + priority + ", loop:" + loop + ", rate:" + rate);
		
		// An unknown id is not an error: it is reported back to the caller as 0.
		if (map.indexOfKey(soundId) < 0) {
			logger.fine("soundId not found");
			soundId = 0;
		} else {
			AudioTrack track = map.get(soundId);
			track.setStereoVolume(leftVolume, rightVolume);
			setRate(soundId, rate);
			track.play();
			logger.fine("playing " + soundId);
		}
		
		return soundId;
	}
	
	public int load(Context context, int sndId) {
		// The id is used up even if loading fails later on.
		nextId++;
		
		byte[] pcmdata = null;
		try {
			Resources res = context.getResources();
			InputStream inputStream = res.openRawResource(sndId);
			// This relies on available() giving the whole resource length, and on a single read
			// filling the buffer.
			pcmdata = new byte[inputStream.available()];
			inputStream.read(pcmdata);
			inputStream.close();
		} catch (Exception ex) {
			// don't care
		}

		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				pcmdata.length,
				AudioTrack.MODE_STATIC);
		
		// The whole sound is held in a static buffer, as only static tracks loop and a stream
		// track's write blocks once its buffer is full.
		// Each frame is 4 bytes (2 channels x 2 bytes), so 4000 bytes make 1000 frames. A loop
		// count of -1 loops forever. If the read failed, pcmdata is null and this throws.
		audioTrack.setLoopPoints(0, pcmdata.length / 4, -1);
		audioTrack.write(pcmdata, 0, pcmdata.length);
		
		map.put(nextId, audioTrack);
		logger.fine("load resId:" + sndId + " returned " + nextId);
		
		return nextId;
	}
	
	public void setRate(int streamId, float rate) {
		logger.fine("setRate streamId:" + streamId + ", rate:" + rate);
	}

	public void stop(int streamID) {
		logger.fine("stop streamId:" + streamID);
		AudioTrack track = map.get(streamID);
		if (track != null) {
			track.pause();
			track.flush();
		}
	}

	/**
	 * After this the map is null, so any later call on this player throws.
	 */
	public void release() {
		logger.fine("release");
		if (map.size() > 0) {
			for (int i = 0; i < map.size(); i++) {
				map.valueAt(i).release();
			}
		}
		
		map = null;
	}
}
