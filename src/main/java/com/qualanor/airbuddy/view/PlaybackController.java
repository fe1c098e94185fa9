/*
 * A strip of playback controls, a seek bar scaled to 0–1000 followed by a time label, that reads
 * and drives a MediaControl. show makes the strip visible, refreshes the progress and queues
 * handler messages: 2 for progress and, if a timeout is given, a delayed 1. hide clears the
 * visible flag and drops pending progress messages. primaryAction toggles between play and pause,
 * and secondaryAction stops playback. Every call to the player is skipped when mediaControl is
 * null.
 */
package com.qualanor.airbuddy.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/*
 * Playback controls driving a MediaControl for the view/ listeners: play/pause (primary),
 * stop (secondary), a seek bar (0 to 1000) and the time label. Shown for a timeout,
 * refreshing the progress on each second while playing.
 * 
 */
public class PlaybackController extends LinearLayout {
	MediaControl mediaControl;
	TextView timeLabel;
	SeekBar seekBar;
	boolean visible = false;
	boolean userSeeking = false;
	// 1: fade out, 2: show progress
	final ProgressHandler handler = new ProgressHandler(this);

	public PlaybackController(Context context, MediaControl mediaControl) {
		super(context);
		this.mediaControl = mediaControl;
		// The controls start hidden and appear only through show.
		setVisibility(View.GONE);
		seekBar = new SeekBar(context);
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekListener(this));
		// A width of 0 with weight 1 lets the seek bar take all the width that the time label
		// leaves.
		addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		timeLabel = new TextView(context);
		addView(timeLabel);
	}

	/**
	 * Shows the controls and hides them after timeout ms (0 keeps them shown).
	 */
	public void show(int timeout) {
		visible = true;
		setVisibility(View.VISIBLE);
		updateProgress();
		handler.sendEmptyMessage(2);
		// A pending fade is dropped before the new one is queued, so an earlier and shorter
		// timeout cannot hide the controls. With timeout 0, nothing is queued again and the
		// controls stay shown.
		handler.removeMessages(1);
		if (timeout != 0) {
			handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
		}
	}

	public void hide() {
		visible = false;
		setVisibility(View.GONE);
		handler.removeMessages(2);
	}

	/**
	 * Moves the seek bar and the time label to the player's position; returns it in ms.
	 */
	int updateProgress() {
		// While userSeeking is set, the bar and the label are left alone and the method returns 0.
		if (mediaControl == null || userSeeking) {
			return 0;
		}
		int position = mediaControl.getCurrentPosition();
		int duration = mediaControl.getDuration();
		// A duration of 0 or less would divide by zero, so the bar keeps its last value.
		if (duration > 0) {
			// The long factor keeps the product from overflowing int. For example, 3,000,000 ms
			// times 1000 exceeds int, while position 90,000 of 180,000 gives 500.
			seekBar.setProgress((int) (1000L * position / duration));
		}
		// The buffer percentage, 0 to 100, is scaled to the bar's 0–1000 range.
		seekBar.setSecondaryProgress(mediaControl.getBufferPercentage() * 10);
		timeLabel.setText(formatTime(position));
		return position;
	}

	// No play/pause button of its own shows the state.
	void updatePlayState() {
	}

	// play or pause
	void primaryAction() {
		if (mediaControl != null) {
			if (mediaControl.isPlaying()) {
				mediaControl.pause();
			} else {
				mediaControl.start();
			}
		}
	}

	// stop
	void secondaryAction() {
		if (mediaControl != null) {
			mediaControl.stop();
		}
	}

	/**
	 * ms as m:ss, or h:mm:ss from an hour on.
	 */
	String formatTime(int ms) {
		int seconds = ms / 1000;
		if (seconds >= 3600) {
			// For example, 3,725,000 ms is 3725 s, which gives "1:02:05". Locale.US keeps the
			// digits ASCII.
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		// For example, 65,000 ms gives "1:05". Under an hour the minutes are not padded.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
