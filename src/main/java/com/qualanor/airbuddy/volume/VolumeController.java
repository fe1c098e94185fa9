/*
 * Raises, lowers and mutes media volume in whichever mode detectDevice picked: injected volume key
 * events, music-stream changes through AudioManager, or a mute key alongside stream volume. Each
 * action first checks isVolumeControlActive. That check needs the volume preference on, plus
 * either allowed and enabled system volume control or one of the app's playback-state flags. Mode
 * flags and mute state are static, so every instance shares them and each constructor runs
 * detection again.
 */
package com.qualanor.airbuddy.volume;

import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;

public class VolumeController {

	private AudioManager	audioManager	= null;
	Context					context;
	/**
	 * Passed to setStreamMute and then flipped: starting true, the first toggle mutes and leaves
	 * it false, so the next toggle unmutes.
	 */
	private static boolean	muted					= true;
	static boolean			streamVolumeEnabled		= false;
	static boolean			keyEventMode			= false;
	static boolean			muteKeyMode				= false;

	public VolumeController(Context context_) {
		audioManager = (AudioManager) context_.getSystemService(Context.AUDIO_SERVICE);
		detectDevice(context_);
		context = context_;
	}

	public void volumeUp() {
		if (isVolumeControlActive()) {
			if (keyEventMode) {
				Instrumentation instrumentation = new Instrumentation();
				// Injection failures are swallowed, leaving the volume unchanged.
				try {
					instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_UP);
				} catch (Exception e) {
				}
			} else if (streamVolumeEnabled && audioManager != null) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
		}
	}

	public void volumeDown() {
		if (isVolumeControlActive()) {
			if (keyEventMode) {
				Instrumentation instrumentation = new Instrumentation();
				try {
					instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_DOWN);
				} catch (Exception e) {
				}
			} else if (streamVolumeEnabled && audioManager != null) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
		}
	}

	/**
	 * Toggles exactly like toggleMute, only without the toast.
	 */
	public void mute() {
		toggleMute(true);
	}

	public void toggleMute(boolean silent) {
		if (isVolumeControlActive()) {
			// Key-based modes send the mute key; otherwise the stream is muted or unmuted from the
			// tracked state.
			if (muteKeyMode || keyEventMode) {
				Instrumentation instrumentation = new Instrumentation();
				try {
					instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_MUTE);
				} catch (Exception e) {
				}
			} else if (streamVolumeEnabled && audioManager != null) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
			}
			// State is flipped and the toast shown only in modes that track mute; pure key-event
			// mode leaves muted as it was.
			if (muteKeyMode || streamVolumeEnabled) {
				muted = !muted;
				if (!silent) {
					new MuteToastTask(this).execute(context.getString(R.string.toggle_mute));
				}
			}
		}
	}

	/**
	 * Nothing is active with the preference off. With it on, system volume control needs both its
	 * own preference and a mode other than key events. Failing that, control is still active while
	 * any of the three AirBuddyApp playback flags is set.
	 */
	boolean isVolumeControlActive() {
		boolean active = false;
		if (isVolumeControlPreferenceOn(context)) {
			if (isSystemVolumeEnabled(context) && isSystemVolumeAllowed()) {
				active = true;
			} else if (AirBuddyApp.airPlayPaused || AirBuddyApp.mediaPlayerActive || AirBuddyApp.upnpPaused) {
				active = true;
			}
		}
		return active;
	}

	/**
	 * True when the preference is on and detection picked stream volume or key events.
	 */
	public static boolean isVolumeControlEnabled(Context context_) {
		return isVolumeControlPreferenceOn(context_) && (streamVolumeEnabled || keyEventMode);
	}

	/**
	 * A device with the TV feature uses stream volume for the first listed device name, stream
	 * volume plus the mute key for the second, and key events for any other or a null name. Other
	 * devices use stream volume unless the NetworkUtils device check is true, which clears both
	 * flags and leaves no mode. Apart from that branch flags are only set, never cleared, so
	 * repeat calls keep earlier modes.
	 */
	public static void detectDevice(Context context_) {
		PackageManager pm = context_.getPackageManager();
		if (pm.hasSystemFeature("com.google.android.tv")) {
			if (android.os.Build.DEVICE != null) {
				if (android.os.Build.DEVICE.equalsIgnoreCase("asura")) {
					streamVolumeEnabled = true;
				} else if (android.os.Build.DEVICE.equalsIgnoreCase("cosmo")) {
					streamVolumeEnabled = true;
					muteKeyMode = true;
				} else {
					keyEventMode = true;
				}
			} else {
				keyEventMode = true;
			}
		} else {
			streamVolumeEnabled = true;
			if (NetworkUtils.isFireTvDevice()) {
				streamVolumeEnabled = false;
				keyEventMode = false;
			}
		}
	}

	/**
	 * Key-event mode rules out system volume control.
	 */
	public static boolean isSystemVolumeAllowed() {
		return !keyEventMode;
	}

	static boolean isSystemVolumeEnabled(Context context) {
		// Defaults to off when the preference was never saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_sys_volume_control", false);
	}

	/**
	 * Defaults to on when the preference was never saved.
	 */
	public static boolean isVolumeControlPreferenceOn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_volume_control", true);
	}

}
