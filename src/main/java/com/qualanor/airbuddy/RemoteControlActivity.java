/*
 * Remote-control screen for AirPlay playback, driving the shared AirPlayManager stored on the
 * application object. onCreate attaches itself to that manager, binds buttons to listener classes,
 * loads the stored device from DeviceStore, and shows the buttons for the manager's current play
 * state. The public onPlaybackStateChanged and updatePlaybackProgress turn state codes (0 stopped,
 * 2 playing, 3 paused) and duration/position numbers into button visibility and seek-bar progress.
 * Playback commands need a chosen device, and volume commands also need a connection. If the
 * activity stops while the state is non-zero, notification 1 is posted to reopen it; the stopped
 * state and the stop command cancel it. Devices are picked through DevicePickerDialog or a list
 * dialog built from the static deviceList.
 */
package com.qualanor.airbuddy;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.devices.DeviceStore;
import com.qualanor.airbuddy.devices.DevicePickerDialog;
import com.qualanor.airbuddy.devices.PickerCallback;
import com.qualanor.airbuddy.view.DevicesAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RemoteControlActivity extends AppCompatActivity implements PickerCallback {

    /**
     * Application-wide manager reused by every instance of this screen. Its activity field points
     * here until onDestroy clears it.
     */
    AirPlayManager airPlayClient = null;
    /**
     * Non-null while a picker is open; onDismissed resets it so showDeviceSelector can create a
     * new one.
     */
    DevicePickerDialog deviceDialog = null;
    AlertDialog.Builder dialogBuilder = null;
    AlertDialog dialog = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;
    private ImageButton deviceSelectButton = null;
    private ImageButton muteButton = null;
    private ImageButton volumeUpButton = null;
    private ImageButton volumeDownButton = null;
    private ImageButton optionsButton = null;
    private SeekBar seekBar = null;
    private TextView maxDurationText = null;
    TextView currentPositionText = null;
    /**
     * While true, updatePlaybackProgress stores the position but moves neither the seek bar nor
     * the position text, so a drag in progress is not overwritten.
     */
    boolean seeking = false;
    int seekProgress = 0;
    /**
     * Last non-zero duration received. A different value shows the progress controls and rewrites
     * the max-duration text.
     */
    float duration = 0.0f;
    Context context;
    /**
     * Static, so it is shared by all instances. It is created lazily and cleared in
     * resetDeviceList, and holds DeviceInfo entries.
     */
    static ArrayList deviceList;
    private float position = 0.0f;
    DeviceInfo currentDevice = null;
    private NotificationManager notificationManager = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.activity_remote_control);
        setTitle(getString(R.string.title_airplay_client_activity));
        airPlayClient = getAirPlayClient();
        // The manager is shared, so this link must be dropped in onDestroy.
        airPlayClient.activity = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Views must be bound before the state and volume methods below touch them.
        bindViews();
        // Run before onPlaybackStateChanged so showVolumeIfConnected already sees the stored
        // device.
        findCurrentDevice();
        onPlaybackStateChanged(airPlayClient.getPlayState());
        if (airPlayClient.isConnected()) {
            showVolumeControls();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        airPlayClient.activity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any non-zero state, such as playing or paused, leaves a notification for returning to
        // this screen.
        if (airPlayClient.getPlayState() != 0) {
            showPlaybackNotification();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        setIntent(intent);
    }

    /**
     * Reloads the stored device and prompts for one if none exists. The default-device toast is
     * skipped when the extra is true, and it also needs a current device.
     */
    void handleIntent(Intent intent) {
        boolean hideMsg = intent.getBooleanExtra("hide_default_device_msg", false);
        DeviceInfo currentDevice = findCurrentDevice();
        if (currentDevice == null) {
            showSelectDeviceDialog(this);
        }
        if (!hideMsg) {
            showDeviceToast(getString(R.string.default_device));
        }
    }

    /**
     * A null result leaves the previous currentDevice and the manager's device untouched.
     * Otherwise the new device is stored, handed to the manager and the volume controls are
     * refreshed.
     */
    DeviceInfo findCurrentDevice() {
        DeviceInfo currentDevice = DeviceStore.load(this);
        if (currentDevice != null) {
            this.currentDevice = currentDevice;
            airPlayClient.setDevice(currentDevice);
            refreshVolumeControls();
        }
        return currentDevice;
    }

    /**
     * Both arguments are in seconds. Position is split into day, hour, minute and second
     * remainders, and the format follows the largest non-zero unit of duration. Duration 3725 (1h
     * 2m 5s) with position 125 gives " 0:02:05"; duration 45 with position 7 gives "7".
     */
    String formatProgress(long duration, long position) {
        int days = (int) TimeUnit.SECONDS.toDays(position);
        long hours = TimeUnit.SECONDS.toHours(position) - (days * 24);
        long minutes = TimeUnit.SECONDS.toMinutes(position) -
                TimeUnit.SECONDS.toHours(position) * 60;
        long seconds = TimeUnit.SECONDS.toSeconds(position) -
                TimeUnit.SECONDS.toMinutes(position) * 60;
        int duration_days = (int) TimeUnit.SECONDS.toDays(duration);
        long duration_hours = TimeUnit.SECONDS.toHours(duration) - (duration_days * 24);
        long duration_minutes = TimeUnit.SECONDS.toMinutes(duration) -
                TimeUnit.SECONDS.toHours(duration) * 60;
        // the format is chosen by the largest unit of the duration
        String result;
        if (duration_days > 0)
            result = String.format(Locale.ENGLISH, "%3d:%02d:%02d:%02d",
                    days, hours, minutes, seconds);
        else if (duration_hours > 0)
            result = String.format(Locale.ENGLISH, "%2d:%02d:%02d",
                    hours, minutes, seconds);
        else if (duration_minutes > 0)
            result = String.format(Locale.ENGLISH, "%2d:%02d",
                    minutes, seconds);
        else
            result = String.format(Locale.ENGLISH, "%d",
                    seconds);
        return result;
    }

    // 0 = stopped, 2 = playing, 3 = paused
    public void onPlaybackStateChanged(int state) {
        // Codes other than 0, 2 and 3 leave the buttons as they are.
        switch (state) {
            case 0:
                showStoppedState();
                break;
            case 2:
                showPlayingState();
                break;
            case 3:
                showPausedState();
                break;
            default:
                break;
        }
    }

    /**
     * Duration changes are detected by exact float comparison; the first non-zero duration reveals
     * the hidden seek bar and texts.
     */
    public void updatePlaybackProgress(float duration, float position) {
        // skip if duration is not received from the server
        if ((seekBar != null) && (duration != 0)) {
            // seek bar is hidden and disabled by default
            if (this.duration != duration) {
                showProgressControls();
                this.duration = duration;
                if (maxDurationText != null) {
                    String text = formatProgress((long) duration, (long) duration);
                    maxDurationText.setText(text);
                }
            }
            this.position = position;
            if (!seeking) {
                if (currentPositionText != null) {
                    String progress_text = formatProgress((long) duration, (long) position);
                    currentPositionText.setText(progress_text);
                }
                // Scales the position to the bar range in float before truncating. With a max of
                // 100, position 30 of duration 120 gives 25.
                float progress = position * seekBar.getMax() / duration;
                seekBar.setProgress((int) progress);
            }
        }
    }

    /**
     * Each lookup is null-checked, so a missing id only skips its listener. Volume and progress
     * controls start hidden only when the seek bar exists.
     */
    void bindViews() {
        playButton = (ImageButton) findViewById(R.id.ImageButtonPlay);
        pauseButton = (ImageButton) findViewById(R.id.ImageButtonPause);
        stopButton = (ImageButton) findViewById(R.id.ImageButtonStop);
        deviceSelectButton = (ImageButton) findViewById(R.id.ImageButtonDeviceSelect);
        muteButton = (ImageButton) findViewById(R.id.ImageButtonMediaVolMute);
        volumeUpButton = (ImageButton) findViewById(R.id.ImageButtonMediaVolUp);
        volumeDownButton = (ImageButton) findViewById(R.id.ImageButtonMediaVolDown);
        optionsButton = (ImageButton) findViewById(R.id.ImageButtonOptions);
        seekBar = (SeekBar) findViewById(R.id.seekBarVideo);
        currentPositionText = (TextView) findViewById(R.id.tv_media_current_position);
        maxDurationText = (TextView) findViewById(R.id.tv_media_max_duration);
        if (playButton != null) {
            playButton.setOnClickListener(new RemoteControlPlayClickListener(this));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new RemoteControlPauseClickListener(this));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(new RemoteControlStopClickListener(this));
        }
        if (deviceSelectButton != null) {
            deviceSelectButton.setOnClickListener(new RemoteControlToggleListener(this));
        }
        if (muteButton != null) {
            muteButton.setOnClickListener(new RemoteControlMuteClickListener(this));
        }
        if (volumeUpButton != null) {
            volumeUpButton.setOnClickListener(new RemoteControlVolumeUpClickListener(this));
        }
        if (volumeDownButton != null) {
            volumeDownButton.setOnClickListener(new RemoteControlVolumeDownClickListener(this));
        }
        if (optionsButton != null) {
            optionsButton.setOnClickListener(new RemoteControlOptionsClickListener(this));
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new RemoteControlSeekBarListener(this));
            hideVolumeControls();
            hideProgressControls();
        }
    }

    /**
     * Only ever shows the volume controls; it never hides them.
     */
    void refreshVolumeControls() {
        if ((currentDevice != null) && airPlayClient.isConnected()) {
            showVolumeControls();
        }
    }

    void showVolumeIfConnected() {
        if ((currentDevice != null) && airPlayClient.isConnected()) {
            showVolumeControls();
        }
    }

    /**
     * Hides only when no device is known; a dropped connection alone leaves them visible.
     */
    void hideVolumeWhenNoDevice() {
        if (currentDevice == null) {
            hideVolumeControls();
        }
    }

    void showPlayingState() {
        showVolumeIfConnected();
        if (playButton != null) {
            // hide button
            playButton.setVisibility(View.INVISIBLE);
        }
        if (pauseButton != null) {
            // show and enable button
            setButtonEnabled(this, true, pauseButton, R.drawable.ic_media_pause);
            pauseButton.setVisibility(View.VISIBLE);
        }
        if (stopButton != null) {
            // show and enable button
            setButtonEnabled(this, true, stopButton, R.drawable.ic_media_stop);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    void showPausedState() {
        showVolumeIfConnected();
        if (playButton != null) {
            // show and enable button
            setButtonEnabled(this, true, playButton, R.drawable.ic_media_play);
            playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton != null) {
            // hide button
            pauseButton.setVisibility(View.INVISIBLE);
        }
        if (stopButton != null) {
            // show and enable button
            setButtonEnabled(this, true, stopButton, R.drawable.ic_media_stop);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress controls are disabled but stay visible. Play is shown greyed and disabled, while
     * stop stays enabled.
     */
    void showStoppedState() {
        disableProgressControls();
        hideVolumeWhenNoDevice();
        if (playButton != null) {
            // show and disable play button
            setButtonEnabled(this, false, playButton, R.drawable.ic_media_play);
            playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton != null) {
            // hide button
            pauseButton.setVisibility(View.INVISIBLE);
        }
        if (stopButton != null) {
            // show and enable button
            setButtonEnabled(this, true, stopButton, R.drawable.ic_media_stop);
            stopButton.setVisibility(View.VISIBLE);
        }
        cancelPlaybackNotification();
    }

    /**
     * Loads a fresh drawable on each call. Only the disabled case passes through tintDrawable.
     */
    public static void setButtonEnabled(Context context, boolean enabled, ImageButton button, int imageId) {
        // a disabled button shows a grey-tinted image
        button.setEnabled(enabled);
        Drawable drawable = context.getResources().getDrawable(imageId);
        if (enabled) {
            button.setImageDrawable(drawable);
        } else {
            button.setImageDrawable(tintDrawable(drawable));
        }
    }

    public static Drawable tintDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the grey filter does not spread to other
        // users of the same resource.
        Drawable mutated = drawable.mutate();
        // SRC_IN keeps the image's alpha shape and paints it grey.
        mutated.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    void hideVolumeControls() {
        if (muteButton != null) {
            muteButton.setVisibility(View.INVISIBLE);
        }
        if (volumeUpButton != null) {
            volumeUpButton.setVisibility(View.INVISIBLE);
        }
        if (volumeDownButton != null) {
            volumeDownButton.setVisibility(View.INVISIBLE);
        }
    }

    void showVolumeControls() {
        if (muteButton != null) {
            muteButton.setVisibility(View.VISIBLE);
        }
        if (volumeUpButton != null) {
            volumeUpButton.setVisibility(View.VISIBLE);
        }
        if (volumeDownButton != null) {
            volumeDownButton.setVisibility(View.VISIBLE);
        }
    }

    void hideProgressControls() {
        if (seekBar != null) {
            seekBar.setVisibility(View.INVISIBLE);
        }
        if (currentPositionText != null) {
            currentPositionText.setVisibility(View.INVISIBLE);
        }
        if (maxDurationText != null) {
            maxDurationText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Also re-enables the controls, undoing disableProgressControls.
     */
    void showProgressControls() {
        if (seekBar != null) {
            seekBar.setEnabled(true);
            seekBar.setVisibility(View.VISIBLE);
        }
        if (currentPositionText != null) {
            currentPositionText.setEnabled(true);
            currentPositionText.setVisibility(View.VISIBLE);
        }
        if (maxDurationText != null) {
            maxDurationText.setEnabled(true);
            maxDurationText.setVisibility(View.VISIBLE);
        }
    }

    void disableProgressControls() {
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
        if (currentPositionText != null) {
            currentPositionText.setEnabled(false);
        }
        if (maxDurationText != null) {
            maxDurationText.setEnabled(false);
        }
    }

    /**
     * Creates the manager on the first call, passing this activity, and stores it on the
     * application object; later instances reuse it.
     */
    AirPlayManager getAirPlayClient() {
        AirBuddyApp ctx = (AirBuddyApp) getApplicationContext();
        if (ctx.airPlayManager == null) {
            ctx.airPlayManager = new AirPlayManager(ctx, this);
        }
        return ctx.airPlayManager;
    }

    /**
     * Returns true once the command is sent. A connection is not required, only a device. The
     * playing state is shown at once.
     */
    boolean resumePlayback() {
        boolean result = false;
        if (currentDevice == null) {
            showSelectDeviceDialog(this);
        } else {
            airPlayClient.resume();
            // show playing state in all cases for quick user feedback
            onPlaybackStateChanged(2);
            result = true;
        }
        return result;
    }

    boolean pausePlayback() {
        boolean result = false;
        if (currentDevice == null) {
            showSelectDeviceDialog(this);
        } else {
            airPlayClient.pause();
            // show paused state in all cases for quick user feedback
            onPlaybackStateChanged(3);
            result = true;
        }
        return result;
    }

    /**
     * The notification is cancelled even when no device is chosen. The button state is not changed
     * here.
     */
    boolean stopPlayback() {
        boolean result = false;
        cancelPlaybackNotification();
        if (currentDevice == null) {
            showSelectDeviceDialog(this);
        } else {
            airPlayClient.stop();
            airPlayClient.onVideoStopped("video", airPlayClient.getSessionId());
            result = true;
        }
        return result;
    }

    /**
     * False when there is no device or no connection, which makes onKeyDown pass the key to
     * super.onKeyDown.
     */
    boolean volumeUp() {
        boolean result = false;
        if ((currentDevice != null) && airPlayClient.isConnected()) {
            airPlayClient.volumeUp();
            result = true;
        }
        return result;
    }

    boolean volumeDown() {
        boolean result = false;
        if ((currentDevice != null) && airPlayClient.isConnected()) {
            airPlayClient.volumeDown();
            result = true;
        }
        return result;
    }

    boolean muteVolume() {
        boolean result = false;
        if ((currentDevice != null) && airPlayClient.isConnected()) {
            airPlayClient.muteVolume();
            result = true;
        }
        return result;
    }

    void seekTo(float progress) {
        airPlayClient.scrub(progress);
    }

    void showNetworkInactive() {
        Toast.makeText(context, getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
        Toast.makeText(context, getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
    }

    void showDeviceSelector() {
        if (NetworkUtils.isNetworkConnected(this)) {
            // create the picker only once until it is dismissed
            if (deviceDialog == null) {
                deviceDialog = new DevicePickerDialog(this, null, this);
            }
        } else {
            // Network checks happen only here; the other commands do not test connectivity.
            showNetworkInactive();
        }
    }

    void openSettings() {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    void openAbout() {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu_airplay_client_activity, menu);
        return true;
    }

    /**
     * Items other than settings and about report unhandled, so the superclass behaviour stays in
     * effect.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            openSettings();
        } else if (id == R.id.action_about) {
            openAbout();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Shows the reason in a dialog; requestId is not used.
     */
    public void onCommunicationError(final int requestId, final String reason) {
        showCommunicationError(this, reason);
    }

    public void onSelectionIgnored() {
    }

    void showStopConfirmDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_confirm_stop_playback)
                .setMessage(context.getString(R.string.msg_confirm_stop_playback))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(context.getString(R.string.continue_yes),
                        new RemoteControlConfirmListener(this))
                .setNegativeButton(context.getString(R.string.continue_no),
                        new RemoteControlNoopListener(this)).show();
    }

    void showCommunicationError(Context context, String error) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.communicate_error)
                .setMessage(context.getString(R.string.failed_to_comminicate_1) + " " +
                        error + "\n\n" +
                        context.getString(R.string.failed_to_comminicate_2))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(context.getString(R.string.continue_yes),
                        new RemoteControlRefreshListener(this))
                .setNegativeButton(context.getString(R.string.continue_no),
                        new RemoteControlErrorNoopListener(this)).show();
    }

    void showSelectDeviceDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.select_device_title)
                .setMessage(context.getString(R.string.select_device_msg))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(context.getString(R.string.continue_yes),
                        new RemoteControlReloadListener(this))
                .setNegativeButton(context.getString(R.string.continue_no),
                        new RemoteControlSelectDeviceNoopListener(this)).show();
    }

    /**
     * Returns true only when the volume command was actually sent to the device.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                processed = volumeUp();
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                processed = volumeDown();
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                processed = muteVolume();
                break;
            }
            default: {
                break;
            }
        }
        if (processed) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Nothing is shown when no current device is set; otherwise the device name is appended to the
     * message.
     */
    void showDeviceToast(String message) {
        if (this.currentDevice != null) {
            Toast.makeText(this, message + " " + currentDevice.name,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPicked(AlertDialog deviceDialog) {
        // Re-reads the stored device and applies it when one is present.
        DeviceInfo currentDevice = findCurrentDevice();
        if (currentDevice == null) {
        }
    }

    @Override
    public void onDismissed(AlertDialog deviceDialog) {
        this.deviceDialog = null;
    }

    /**
     * Requires deviceList to exist, so resetDeviceList must run first. Entries get 0L as their
     * last value.
     */
    void addDevice(String name, String address, int port) {
        DeviceInfo deviceInfo = new DeviceInfo(name, address, port, 0L);
        deviceList.add(deviceInfo);
    }

    /**
     * The list holds the labelled current device, if any, followed by a "select new device"
     * placeholder with host "----" and port 0, so it has one or two entries.
     */
    void buildDeviceList() {
        resetDeviceList();
        if (currentDevice != null) {
            // add current device
            addDevice(currentDevice.name + " " + getResources()
                            .getString(R.string.text_current_device),
                    currentDevice.host, currentDevice.port);
        }
        addDevice(getResources().getString(R.string.select_new_device), "----", 0);
    }

    void resetDeviceList() {
        if (deviceList == null) {
            deviceList = new ArrayList<DeviceInfo>();
        }
        deviceList.clear();
    }

    /**
     * Order matters: the adapter reads the list built first, and the builder must exist before
     * show.
     */
    void showDeviceDialog() {
        buildDeviceList();
        buildDeviceDialog();
        displayDeviceDialog();
    }

    void buildDeviceDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.title_select_device);
        dialogBuilder.setCancelable(true);
        View dialogView = this.getLayoutInflater().
                inflate(R.layout.applications_list_layout_dlg, null);
        ListView deviceListView = (ListView) dialogView.findViewById(R.id.list_app_view);
        deviceListView.setAdapter(new DevicesAdapter(this, deviceList));
        dialogBuilder.setView(dialogView);
        deviceListView.setOnItemClickListener(new RemoteControlItemClickListener(this));
    }

    void displayDeviceDialog() {
        dialog = dialogBuilder.show();
    }

    /**
     * The reference is dropped even if the dialog was already hidden, so a later call does
     * nothing.
     */
    void dismissDeviceDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    // show system notification informing that playback goes on
    private void showPlaybackNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(getResources().getString(R.string.notification_bar_msg_summary));
        // clicking the notification opens this activity
        Intent remoteControlIntent = new Intent(this, RemoteControlActivity.class);
        // Request code 0 with an explicit intent for this class.
        PendingIntent resultPendingIntent;
        resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                remoteControlIntent,
                2
        );
        notificationBuilder.setContentIntent(resultPendingIntent);
        // show notification
        if (notificationManager != null) {
            // Id 1 is shared with cancelPlaybackNotification, so posting again replaces the
            // previous notification.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private void cancelPlaybackNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
    }
}
