/*
 * Screen for an AirTunes track whose state lives in plain fields shared with two helpers.
 * MusicPlayerReceiver feeds each local broadcast into handleIntent. The MusicPlayerProgressTask
 * ticker, posted on this activity's Handler, reads duration, position and the pending-art fields.
 * The receiver is registered before the info request is sent so the reply has a listener. Both the
 * ticker and the receiver are removed in onDestroy, which keeps callbacks away from a destroyed
 * screen.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Shows the AirTunes track that is playing: name, artist, album, artwork and progress, as the RTSP
 * session announces them with the MUSIC_PLAYER_* local broadcasts. On opening it asks the session
 * for them (GET_MUSIC_PLAYBACK_INFO); it closes on MUSIC_PLAYER_STOP.
 */
public class MusicPlayerActivity extends Activity {

    // duration and position in seconds; the position is counted on by the progress ticker
    long duration = 0;
    long position = 0;
    // position at which the ticker loads the pending album art
    long albumArtPosition = 0;

    TextView trackText;
    TextView artistText;
    TextView albumText;
    TextView positionText;
    ImageView albumArtView;
    ProgressBar progressBar;

    /**
     * Set only when art arrives while progress is running; loadAlbumArt clears it. albumArtFile
     * keeps the path to load when the ticker gets there.
     */
    boolean albumArtPending = false;
    String albumArtFile = null;

    /**
     * Created with the activity, so the ticker runs on the activity's thread together with
     * handleIntent.
     */
    Handler handler = new Handler();
    Runnable progressTicker = new MusicPlayerProgressTask(this);
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicplayer);
        trackText = (TextView) findViewById(R.id.tv_track_name);
        artistText = (TextView) findViewById(R.id.tv_artist);
        albumText = (TextView) findViewById(R.id.tv_album);
        positionText = (TextView) findViewById(R.id.tv_music_position);
        albumArtView = (ImageView) findViewById(R.id.img_album_art);
        progressBar = (ProgressBar) findViewById(R.id.pb_music_progress);

        // Optional extra. When it is present, the sending client's name appears briefly as a long
        // toast.
        String clientName = getIntent().getStringExtra("x_apple_client_name");
        if (clientName != null) {
            Toast.makeText(this, clientName, Toast.LENGTH_LONG).show();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("MUSIC_PLAYER_PROGRESS_UPDATE");
        filter.addAction("MUSIC_PLAYER_METADATA_UPDATE");
        filter.addAction("MUSIC_PLAYER_ALBUMART_UPDATE");
        filter.addAction("MUSIC_PLAYER_STOP");
        receiver = new MusicPlayerReceiver(this);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registration must come before the request below. Otherwise the session's answer to
        // GET_MUSIC_PLAYBACK_INFO could be sent with nobody listening.
        broadcastManager.registerReceiver(receiver, filter);
        // the session answers with its current metadata, art and progress
        broadcastManager.sendBroadcast(new Intent("GET_MUSIC_PLAYBACK_INFO"));

        // The ticker starts at once with duration and position both 0 until the first progress
        // broadcast arrives.
        handler.post(progressTicker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending ticker runs and the receiver stops further updates to the views of a
        // finished screen.
        handler.removeCallbacks(progressTicker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Called by the receiver for each registered action. LocalBroadcastManager delivers on the
     * main thread, so views are set directly.
     */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("MUSIC_PLAYER_PROGRESS_UPDATE".equals(action)) {
            // A missing extra reads as 0. A duration of 0 also makes later art load immediately
            // instead of waiting for the ticker.
            duration = intent.getLongExtra("duration", 0);
            position = intent.getLongExtra("position", 0);
            // pending album art still loads on the next second
            albumArtPosition = position;
        } else if ("MUSIC_PLAYER_METADATA_UPDATE".equals(action)) {
            trackText.setText(intent.getStringExtra("track_name"));
            artistText.setText(intent.getStringExtra("artist"));
            albumText.setText(intent.getStringExtra("album"));
        } else if ("MUSIC_PLAYER_ALBUMART_UPDATE".equals(action)) {
            // no file: the track has no art
            albumArtFile = intent.getStringExtra("albumart_file");
            // Example: duration 240 and position 30 leave the art to the ticker. Duration 0, when
            // no progress is known yet, or position 250, past the end, loads it at once.
            if (duration > 0 && position <= duration) {
                // the ticker is counting: it loads the art on its next second
                albumArtPosition = position;
                albumArtPending = true;
            } else {
                loadAlbumArt(albumArtFile);
            }
        } else if ("MUSIC_PLAYER_STOP".equals(action)) {
            finish();
        }
    }

    void loadAlbumArt(String path) {
        albumArtPending = false;
        // A null path clears the image. decodeFile returns null for a file it cannot decode, which
        // also clears the image.
        albumArtView.setImageBitmap(path == null ? null : BitmapFactory.decodeFile(path));
    }

    /**
     * "m:ss / m:ss", position first.
     */
    String formatTime(long dur, long pos) {
        // Example: dur 245 and pos 61 give "1:01 / 4:05". Minutes are not capped, so 3700 seconds
        // shows as 61:40. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d / %d:%02d", pos / 60, pos % 60, dur / 60, dur % 60);
    }
}
