package com.qualanor.airbuddy.view;

/*
 * Just an unpleasant way to workaround the missing play and paused hooks.
 * 
 */
public interface PlayPauseListener {
	void onPlay();
	void onPause();
}
