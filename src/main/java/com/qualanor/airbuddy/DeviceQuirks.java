/*
 * Groups per-device player behaviour. Its one check delegates to NetworkUtils.isFireTvDevice,
 * which compares Build.MODEL against two fixed model codes.
 */
package com.qualanor.airbuddy;

/**
 * Device-specific behaviour of the players.
 */
class DeviceQuirks {

	/**
	 * True on the devices that the app treats apart (Fire TV): there the video player pauses
	 * and resumes the playback with its own onPause and onResume.
	 */
	static boolean requiresPauseOnLifecycle() {
		return NetworkUtils.isFireTvDevice();
	}
}
