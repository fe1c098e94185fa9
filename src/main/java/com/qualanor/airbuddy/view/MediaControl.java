package com.qualanor.airbuddy.view;

/*
 * The minimum contract that a player should provide to be driven
 * by the playback controls.
 * 
 */
public interface MediaControl {
	boolean canPause();

	boolean canSeekBackward();

	boolean canSeekForward();

	int getBufferPercentage();

	int getCurrentPosition();

	int getDuration();

	boolean isPlaying();

	void pause();

	void seekTo(int pos);

	void start();
	
	void stop();
	
}
