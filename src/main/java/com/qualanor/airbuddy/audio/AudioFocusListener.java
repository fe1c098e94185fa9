/*
 * Maps audio focus changes for one PcmPlayerThread onto its AudioTrack and decoder. A transient
 * loss pauses, a gain resumes at full volume, ducking mutes and a permanent loss stops. It also
 * updates hasFocus and lostFocus.
 */
package com.qualanor.airbuddy.audio;

import android.media.AudioManager;

/**
 * Listen for audio playback interrupts
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    final PcmPlayerThread player;

    AudioFocusListener(PcmPlayerThread player) {
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Once a stop has been requested the track may already be released, so later events are
        // ignored.
        if (player.stopRequested)
            return;

        // focusChange values -3 to 1

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (player.audioTrack != null)
                player.audioTrack.pause();

            if (player.decoder != null)
                player.decoder.pause();

            player.hasFocus = false;

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            if (player.audioTrack != null) {
                player.audioTrack.play();
                // Full volume is restored because ducking may have set both channels to 0.
                player.audioTrack.setStereoVolume(1.0f, 1.0f);
            }

            if (player.decoder != null)
                player.decoder.resume();

            player.hasFocus = true;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // Ducking silences the track completely, and hasFocus stays unchanged.
            if (player.audioTrack != null)
                player.audioTrack.setStereoVolume(0.0f, 0.0f);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            player.hasFocus = false;

            // The player thread stops writing to the stopped track, then releases it.
            player.requestPlayStop();

            if (player.audioTrack != null)
                player.audioTrack.stop();

            if (player.decoder != null)
                player.decoder.stopPlayback();

            // Marks a permanent loss; hasFocus was already cleared above.
            player.lostFocus = true;

        }
    }
}
