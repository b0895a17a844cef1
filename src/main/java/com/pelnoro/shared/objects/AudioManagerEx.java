/*
 * Wraps a lazily fetched AudioManager with volume helpers that swallow every exception, so a
 * failed lookup or an unsupported stream turns a call into a no-op.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

public class AudioManagerEx {
	private static AudioManager instance;
	
	public static Map<Integer, Integer> getStreamVolumes() {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		// Probes stream types -1 through 10; types that throw are left out of the map rather than
		// failing the whole read.
		for(int type=-1; type<11; type++) {
			try {
				int volume = getInstance().getStreamVolume(type);
				result.put(type, volume);
			} catch (Exception e) {};
		}
		
		return result;
	}
	
	public static void setStreamVolume(int type, float percentage, int flags) {
		AudioManager audioManager = getInstance();
		try {
			int maxVolume = audioManager.getStreamMaxVolume(type);
			// Percentage is a fraction of the stream maximum, truncated: a maximum of 15 at 0.5
			// gives 7.
			audioManager.setStreamVolume(type, (int) (maxVolume * percentage), flags);
		} catch (Exception e) {};
	}

	public static void mute() {
		AudioManager audioManager = getInstance();
		try {		
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);			
		} catch (Exception e) {};		
	}
	
	public static void muteAllSystem() {
		AudioManager a = getInstance();
		try {		
			a.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} catch (Exception ex) {
		};
		try {
			a.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} catch (Exception ex) {
		};
		try {
			a.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} catch (Exception ex) {
		};
		
	}
	
	public static void setDefaultSoundLevel() {
		AudioManager a = getInstance();
		try {
			// Integer division: a maximum of 7 sets the system stream to 3.
			a.setStreamVolume( AudioManager.STREAM_SYSTEM, (a.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)/2), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} catch (Exception ex) {
		}
	}	

	public static void setVolume(float percentage, int flags) {
		getInstance();
		try {
			setStreamVolume(AudioManager.STREAM_MUSIC, percentage, flags);
		} catch (Exception e) {};		
	}
			
	public static AudioManager getInstance() {
		// If the lookup throws, instance stays null and the next call tries again; callers then
		// hit a NullPointerException inside their own try blocks.
		if(instance == null) {
			try {
				instance = (AudioManager) ApplicationEx.getInstance().getSystemService(Context.AUDIO_SERVICE);
			} catch (Exception e) {};
		}
		return instance;
	}
}
