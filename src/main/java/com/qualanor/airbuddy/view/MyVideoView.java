package com.qualanor.airbuddy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/*
 * This class is just an unpleasant way to workaround the missing
 * onPlay and onPause hooks. Means for quickly overwriting them
 * in order to get notified when we play / pause a video.
 * 
 */
public class MyVideoView extends VideoView {

	private PlayPauseListener listener;

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView(Context context) {
		super(context);
	}

	/**
	 * Passing null turns notifications off.
	 */
	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is called after super, so the player has already paused when onPause runs.
	 */
	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onPause();
		}
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onPlay();
		}
	}
}
