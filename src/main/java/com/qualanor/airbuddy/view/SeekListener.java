package com.qualanor.airbuddy.view;

import android.widget.SeekBar;

class SeekListener implements SeekBar.OnSeekBarChangeListener {
	final PlaybackController owner;

	SeekListener(PlaybackController owner) {
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		if ((owner.mediaControl==null) || !fromuser) {
			// We're not interested in programmatically generated changes to
			// the progress bar's position.
			return;
		}

		long duration = owner.mediaControl.getDuration();
		// The bar runs from 0 to 1000. Duration 200000 at progress 250 gives 50000. long math
		// avoids int overflow: 3000000 * 1000 is larger than the int range.
		long newposition = (duration * progress) / 1000L;
		owner.mediaControl.seekTo( (int) newposition);
		if (owner.timeLabel != null)
			owner.timeLabel.setText(owner.formatTime( (int) newposition));
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// Keep the controller visible while we're seeking
		owner.show(3600000);
		owner.userSeeking = true;
		// 2: show progress message
		owner.handler.removeMessages(2);
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Cleared before updateProgress so that refresh shows the new position.
		owner.userSeeking = false;
		owner.updateProgress();
		owner.updatePlayState();
		owner.show(3000);

		// Ensure that progress is properly updated in the future,
		// the call to show() does not guarantee this because it is a
		// no-op if we are already showing.
		owner.handler.sendEmptyMessage(2);
	}
}
