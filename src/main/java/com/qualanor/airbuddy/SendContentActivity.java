package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.devices.DevicePickerDialog;
import com.qualanor.airbuddy.devices.DeviceStore;
import com.qualanor.airbuddy.devices.PickerCallback;
import com.qualanor.airbuddy.mediaserver.MediaService;
import com.qualanor.airbuddy.upnp.DeviceUpdater;
import com.qualanor.airbuddy.log.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

public class SendContentActivity extends Activity implements PickerCallback {

    Context context;
    AirPlayManager airPlayClient = null;
    DeviceUpdater upnpClient = null;
    /**
     * Pending content for the next send. handleIntent clears all three and then sets at most one
     * of contentUrl and contentUri, and sendToDevice nulls each one after sending it.
     */
    String contentUrl = null;
    Uri contentUri = null;
    String contentType = null;
    /**
     * Makes sendUrl queue instead of play, and is passed on to SendContentUrlTask. handleIntent
     * resets it to false for every SEND or VIEW intent.
     */
    Boolean useUpnp = false;
    String playbackPosition = "0";
    Uri videoUri = null;
    DevicePickerDialog discovery = null;
    AlertDialog.Builder dialogBuilder = null;
    AlertDialog dialog = null;
    /**
     * Device whose name the sending toasts show. resolveDevice fills it only while it is null, so
     * the first device resolved stays here.
     */
    DeviceInfo selectedDevice = null;
    /**
     * True only after bindService succeeded and until unbindMediaService runs, so unbinding
     * happens at most once per bind.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the silent_mode extra of the current intent, false when the extra is absent. When
     * true, showSendingToast shows nothing.
     */
    boolean silentMode = false;

    private ServiceConnection serviceConnection = new SendContentServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the helpers that show toasts and dialogs and start activities.
        context = this;

        // Both clients live on the application object, so each is created at most once and later
        // instances of this activity reuse it.
        airPlayClient = createAirPlayClient();
        upnpClient = createUpnpClient();

        // Resolve the device without starting discovery
        resolveDevice();

        // Only the launching intent is handled here. Later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // No-op when nothing is bound.
        unbindMediaService();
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
    }

    /**
     * Prefers the device already set on the AirPlayManager. If there is none, it loads the saved
     * one from DeviceStore and installs it on the client. Returns null when neither exists, which
     * callers take as the cue to open the picker.
     */
    DeviceInfo resolveDevice() {
        DeviceInfo device = airPlayClient.getDevice();

        if (device == null) {
            device = DeviceStore.load(this);
            if (device != null) {
                selectedDevice = device;
                airPlayClient.setDevice(device);
            }
        }

        if (selectedDevice == null) {
            selectedDevice = device;
        }

        return device;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Drops the previous intent's binding before handling the new one, so serviceBound
        // reflects only the new intent when handleIntent decides whether to send at once.
        // setIntent then makes getIntent return the new intent.
        unbindMediaService();
        handleIntent(intent);
        setIntent(intent);
    }

    void showTellFriendToast() {
        Toast.makeText(context, getString(R.string.tell_a_friend_using_different_app), Toast.LENGTH_LONG).show();
        Toast.makeText(context, getString(R.string.tell_a_friend_using_different_app), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the URL the media server builds for this local URI and type. Without a media server
     * the input comes back unchanged.
     */
    String rewriteUrl(String uri, String type) {
        String url = uri;

        AirBuddyApp app = (AirBuddyApp) getApplicationContext();

        if (app.mediaServer != null)
            url = app.mediaServer.buildUrl(uri, type);

        return url;
    }

    /**
     * Parses a SEND or VIEW intent into contentUri or contentUrl, refuses local files in the app's
     * own data directory, and starts the media service for other local URLs. Any other scheme that
     * does not start with "http" is handed to a confirmation dialog. The method ends by opening
     * the picker or sending.
     */
    void handleIntent(Intent intent) {
        if (DebugLog.isDebugEnabled()) {
            logIntent(intent);
        }

        String action = null;
        String type = null;
        Bundle extras = null;

        // silentMode is reset for each intent, so a flag from an earlier intent does not carry
        // over.
        if (intent != null) {
            action = intent.getAction();
            type = intent.getType();
            extras = intent.getExtras();
            silentMode = false;
            if (extras != null) {
                silentMode = extras.getBoolean("silent_mode");
            }
        }

        if ((action != null)
                && (action.equals(Intent.ACTION_SEND) || action
                .equals(Intent.ACTION_VIEW))) {
            if (action.equals(Intent.ACTION_SEND) && extras != null) {
            }

            Uri viewData = null;
            if (action.equals(Intent.ACTION_VIEW)) {
                viewData = intent.getData();
            }

            // A send whose subject equals the tell-a-friend subject, ignoring case, gets only a
            // toast and nothing is played. A subject that is not a String is dropped through the
            // caught ClassCastException.
            if (action.equals(Intent.ACTION_SEND)) {
                String subject = null;
                if (extras != null) {
                    try {
                        subject = (String) extras.get(Intent.EXTRA_SUBJECT);
                    } catch (ClassCastException ex) {
                    }
                }
                if (subject != null) {
                    if (subject.equalsIgnoreCase(getResources().getText(R.string.tell_a_friend_subject).toString())) {
                        showTellFriendToast();
                        return;
                    }
                }
            }

            // Clears the previous intent's content so that only this intent's content can be sent.
            contentUri = null;
            contentUrl = null;
            contentType = null;
            useUpnp = false;

            // Matching is by substring on the lower-cased type, so "IMAGE/PNG" and "image/jpeg"
            // both land here. Images always travel as contentUri, never as a URL.
            if (type != null && type.toLowerCase(Locale.ENGLISH).contains("image/")) {
                if (action.equals(Intent.ACTION_VIEW)) {
                    contentUri = intent.getData();
                } else if (extras != null) {
                    contentUri = (Uri) extras.get(Intent.EXTRA_STREAM);
                }
                if (contentUri != null) {
                    contentType = type;
                } else {
                    // A missing image Uri is only recorded for analytics. The no-content toast
                    // below follows.
                    AnalyticsTracker.trackPhotoPlayer(contentUri, "decode_uri");
                }
            } else if (type != null && type.toLowerCase(Locale.ENGLISH).contains("video/")
                    || type != null && type.toLowerCase(Locale.ENGLISH).contains("audio/")) {
                // Video and audio travel as the string form of their Uri.
                videoUri = null;
                if (action.equals(Intent.ACTION_VIEW)) {
                    videoUri = intent.getData();
                } else if (extras != null) {
                    videoUri = (Uri) extras.get(Intent.EXTRA_STREAM);
                }
                if (videoUri != null) {
                    contentUrl = videoUri.toString();
                    contentType = type;
                }
            } else {
                Uri uri = null;
                String text = null;
                if (action.equals(Intent.ACTION_VIEW)) {
                    uri = intent.getData();
                } else if (extras != null) {
                    uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                    text = Objects.toString(extras.get(Intent.EXTRA_TEXT), null);
                }

                String url = null;
                if (uri != null) {
                    url = uri.toString();
                }
                url = extractHttpUrl(url);
                if (url == null) {
                    url = extractHttpUrl(text);
                }

                //check if it's a JPEG picture
                contentUri = parseJpegUri(url);
                // A link containing .jpg is sent as an image through contentUri instead of as a
                // URL.
                if (contentUri != null) {
                    contentUrl = null;
                } else {
                    contentUrl = url;
                }
            }

            // Nothing usable was found, so only a toast is shown and the activity is not finished
            // here.
            if (contentUrl == null && contentUri == null) {
                Toast.makeText(this,
                        getString(R.string.no_content_to_play), Toast.LENGTH_LONG).show();
            } else {
                contentUrl = toFileUrl(contentUrl);
                contentUri = toFileUri(contentUri);

                // Local files are served through the media service
                if (contentUrl != null) {
                    String str = contentUrl;
                    if (str.startsWith("content://") || str.startsWith("file://")) {
                        if (str.startsWith("file://")) {
                            String localPath = Uri.parse(str).getPath();
                            if (localPath != null && isPrivateFile(new File(localPath))) {
                                Toast.makeText(this,
                                        getString(R.string.no_content_to_play), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The media server must listen before sendToDevice rewrites the URL. A
                        // missing server or a non-positive port counts as not running.
                        AirBuddyApp app = (AirBuddyApp) getApplicationContext();
                        if (app.mediaServer == null || app.mediaServer.getListeningPort() <= 0) {
                            startMediaService();
                        }
                    } else if (str != null && !str.startsWith("http")) { //unknown protocol
                        // Any scheme other than content, file or one starting with "http" (https
                        // included) must be confirmed by the user. What follows depends on the
                        // dialog's listeners.
                        showIncompatibleUrlDialog(this, str);
                        return;
                    }
                }

                // With no device the picker is opened and sending waits for onPicked. Otherwise
                // content is sent at once only if startMediaService has bound no service for this
                // intent; a new intent unbinds the earlier one.
                if (resolveDevice() == null) {
                    startDiscovery();
                } else if (!serviceBound) {
                    sendToDevice();
                }
            }
        } else {
            // A null intent or an action other than SEND and VIEW ends the activity without
            // opening the remote.
            finishWithRemote(false);
        }
    }

    Uri parseJpegUri(String url) {
        Uri uri = null;
        if (url != null)
            if (url.contains(".jpg")) {
                uri = Uri.parse(url);
            } else {
                uri = null;
            }

        return uri;
    }

    /**
     * Only strings starting with "/" change. URLs that already have a scheme, and null, pass
     * through as they are.
     */
    String toFileUrl(String url) {
        String str = url;
        if (str == null) {
            str = null;
        } else if (str.startsWith("/")) {
            str = "file://" + str;
        }
        return str;
    }

    /**
     * Same conversion for a Uri, with null staying null.
     */
    Uri toFileUri(Uri uri) {
        return uri == null ? null : Uri.parse(toFileUrl(uri.toString()));
    }

    /**
     * Rewrites two kinds of share links into direct forms. A URL containing the first host pattern
     * gets "?dl=1" appended. The short-link host is replaced by the full watch address, so
     * host/abc ends as watch?v=abc.
     */
    String normalizeUrl(String url) {
        String str = url;
        if (str == null) {
            str = null;
        } else {
            if (str.contains("dropbox.com/")) {
                str = str + "?dl=1";
            }
            if (str.contains("youtu.be/")) {
                str = str.replace("youtu.be/", "www.youtube.com/watch?v=");
            }
        }
        return str;
    }

    Uri normalizeUri(Uri uri) {
        return uri == null ? null : Uri.parse(normalizeUrl(uri.toString()));
    }

    /**
     * Same device check as the end of handleIntent, but without the serviceBound test, so it sends
     * at once whenever a device is known.
     */
    void connectOrSend() {

        if (resolveDevice() == null) {
            startDiscovery();
        } else {
            sendToDevice();
        }
    }

    /**
     * Sends whatever is pending to the client's current device. A URL and a Uri are handled
     * independently, and each is cleared after sending so that a repeat call does not resend it.
     */
    void sendToDevice() {

        DeviceInfo device = airPlayClient.getDevice();

        // If authentication is required but there isn't supplied token
        // ask for password
        if (device != null && device.active && (device.token == null)) {
            promptPassword(device);
        } else {

            // The default_device message is shown when nothing is pending, so the call then only
            // confirms the device.
            if (contentUrl == null && contentUri == null) {
                showSendingToast(getString(R.string.default_device));
            } else {
                showSendingToast(getString(R.string.sending_to_device));
            }

            // Local URLs are swapped for the media server's URL only here, after handleIntent has
            // had the chance to start the service.
            if ((contentUrl != null)
                    && (contentUrl.startsWith("content://") || contentUrl
                    .startsWith("file://"))) {

                contentUrl = rewriteUrl(contentUrl, contentType);
            }

            if (contentUrl != null) {
                sendUrl(contentUrl, playbackPosition);
                contentUrl = null;
            }

            if (contentUri != null) {
                loadUri(contentUri);
                contentUri = null;
            }
        }
    }

    /**
     * Optionally opens the remote control screen before finishing.
     */
    void finishWithRemote(boolean showRemote) {
        if (showRemote) {
            openRemoteControl();
        }

        finish();
    }

    /**
     * Normalizes the URL, then decides between asynchronous resolving and direct sending.
     */
    void sendUrl(String url, String playhead) {

        if (url != null) {
            if (useUpnp) {
            }

            url = normalizeUrl(url);

            // URLs that MediaUrlChecker flags go to SendContentUrlTask, and this method does not
            // finish the activity for them. Other URLs are played or queued at once, and the
            // activity finishes with the remote opened.
            if (MediaUrlChecker.needsResolving(url)) {
                loadUrl(url);
            } else {
                if (useUpnp) {
                    queueUrl(url, playhead);
                } else {
                    playUrl(url, playhead);
                }
                finishWithRemote(true);
            }

            contentUrl = null;
        }
    }

    String extractHttpUrl(String text) {
        String url = null;

        if (text != null) {
            int start = text.indexOf("http");
            if (start != -1) {
                url = text.substring(start).split("\\s")[0];
            }
        }

        return url;
    }

    /**
     * Creates the shared client on first use and stores it on the application object.
     */
    AirPlayManager createAirPlayClient() {
        AirBuddyApp app = (AirBuddyApp) getApplicationContext();
        if (app.airPlayManager == null) {
            app.airPlayManager = new AirPlayManager(app, this);
        }
        return app.airPlayManager;
    }

    DeviceUpdater createUpnpClient() {
        AirBuddyApp app = (AirBuddyApp) getApplicationContext();
        if (app.upnpServer == null) {
            app.upnpServer = new DeviceUpdater(app, this);
        }
        return app.upnpServer;
    }

    void playUrl(String url, String playhead) {
        if (airPlayClient != null) {
            airPlayClient.play(url, playhead);
        }
    }

    void queueUrl(String url, String playhead) {
        airPlayClient.queue(url, playhead);
    }

    void sendFile(File file, String fileName) {
        if (airPlayClient != null) {
            airPlayClient.sendPhoto(file, fileName);
        }
    }

    void showNetworkInactive() {
        Toast.makeText(context,
                getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
        Toast.makeText(context,
                getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
    }

    /**
     * Creating the DevicePickerDialog with this as its PickerCallback is the whole start. The
     * result returns through onPicked or onDismissed, and a picker that is already open is not
     * recreated. Without a network the activity shows a toast and finishes.
     */
    void startDiscovery() {
        if (NetworkUtils.isNetworkConnected(this)) {
            if (discovery == null) {
                discovery = new DevicePickerDialog(this, null, this);
            }
        } else {
            showNetworkInactive();
            finishWithRemote(false);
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

    /**
     * The dialog can't be dismissed by back or an outside touch. The two listeners decide whether
     * sending goes on.
     */
    void showIncompatibleUrlDialog(Context c, String url) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.playback_warning)
                .setCancelable(false)
                .setMessage(
                        c.getString(R.string.incompatible_url_found)
                                + "\n\n"
                                + url
                                + "\n\n"
                                + c.getString(R.string.would_you_continue))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(c.getString(R.string.continue_yes),
                        new SendContentRetryListener(this))
                .setNegativeButton(c.getString(R.string.continue_no),
                        new SendContentClearListener(this)).show();
    }

    /**
     * The current useUpnp value is fixed into the task when the task is created.
     */
    void loadUrl(String url) {
        new SendContentUrlTask(this, this, useUpnp).execute(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu_airplay_client_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Unknown item ids return false, so the framework goes on with its own handling.
        boolean processed = true;

        switch (id) {
            case R.id.action_settings:
                openSettings();
                break;
            case R.id.action_about:
                openAbout();
                break;
            default:
                processed = false;
                break;
        }

        return processed;
    }

    /**
     * Turns an image Uri into a file sent to the device, copying it into the cache when needed.
     * Returns null on success or when nothing was done, and otherwise a message for the user.
     */
    String resolveContentPath(Uri contentUri) {
        String error = null;

        String content = contentUri.toString();

        String filePathColumn[] = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };

        // Get the cursor
        Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);

        // This rewrite comes after the query, so the cursor still comes from the original Uri.
        // Only the prefix tests and cacheImage below see the rewritten one.
        if (content.startsWith("content://com.android.gallery3d.provider")) {
            // use the com.google provider, not the com.android provider
            contentUri = Uri.parse(content.replace("com.android.gallery3d", "com.google.android.gallery3d"));
            content = contentUri.toString();
        }

        // Move to first row
        if (cursor != null) {
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            if (content.startsWith("content://com.google.android.gallery3d")
                    || content.startsWith("content://com.sec.android.gallery3d")
                    || content.startsWith("content://com.google.android.apps.photos.content")
                    || content.startsWith("content://")) {
                if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
                    error = cacheImage("image_file_name.jpg", contentUri);
                }
            } else {

                // Get the column index of the Media_Data
                String filePath = cursor.getString(columnIndex);
                sendFile(new File(filePath), filePath);
            }
            cursor.close();
        } else if (contentUri != null) {
            // if we don't have a cursor, check if this is just an URL (from the file system)
            String path = contentUri.toString();
            if (path.length() > 0) {
                if (path.startsWith("file://") || path.startsWith("/")) {
                    if (path.startsWith("file://")) {
                        path = path.replace("file://", "");
                    }
                    File localFile = new File(path);
                    if (isPrivateFile(localFile)) {
                        error = getString(R.string.error_display_picture_generic);
                    } else {
                        sendFile(localFile, path);
                    }
                } else {
                    error = cacheImage("image_file_name.jpg", contentUri);
                }
            }
        }

        return error;
    }

    void loadUri(Uri filePath) {
        new SendContentUriTask(this, this).execute(filePath);
    }

    /**
     * Compares canonical paths, so ".." and symlinks can't escape the check. With dataDir
     * "/d/app", "/d/app/f/x" is private while "/d/apple" is not, because a separator is appended.
     * An IOException counts as private.
     */
    private boolean isPrivateFile(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Content Uris are read through the ContentResolver, and any other Uri is normalized and
     * opened as a URL stream.
     */
    private String cacheImage(String fileName, Uri remoteUri) {
        String error = null;
        File cachePath = getCacheDir();
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        // Every call uses the same file name, so each image overwrites the previous copy.
        File file = new File(cachePath, fileName);

        try {
            InputStream ips;
            if (remoteUri.toString().startsWith("content://com.google.android.gallery3d")
                    || remoteUri.toString().startsWith("content://com.sec.android.gallery3d")
                    || remoteUri.toString().startsWith("content://com.google.android.apps.photos.content")
                    || remoteUri.toString().startsWith("content://")) {
                ips = getContentResolver().openInputStream(remoteUri);
            } else {
                remoteUri = normalizeUri(remoteUri);
                URL url = new URL(remoteUri.toString());
                ips = url.openStream();
            }

            // Both streams are closed even if the copy fails, and sendFile runs only after a
            // complete copy.
            try (InputStream in = ips; FileOutputStream fos = new FileOutputStream(file)) {
                copyStream(in, fos);
            }
            sendFile(file, cachePath + "/" + fileName);
        } catch (Exception e) {
            // Any failure, including a malformed URL, ends here. The reason from describeError is
            // appended, giving for example "... (File not found )".
            ErrorReporter.reportError(e, remoteUri.toString());
            String reason = describeError(e);
            error = getString(R.string.error_display_picture_generic);
            if (reason != null) {
                error += " (" + reason + " )";
            }
        }

        return error;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. An IOException stops the copy and reaches
     * the caller, so a partly written file is not sent.
     */
    void copyStream(InputStream input, OutputStream output) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        for (; ; ) {
            int len = input.read(buffer);
            if (len == -1) {
                break;
            }

            output.write(buffer, 0, len);
        }
    }

    /**
     * Searches the full stack trace text, so causes are found too. "EACCES" is checked before
     * "FileNotFound", and any other error gives null.
     */
    String describeError(Throwable ex) {
        String desc = null;
        String stack = Log.getStackTraceString(ex);
        if (stack != null) {
            if (stack.contains("EACCES")) {
                desc = "Permission denied to open file";
            } else if (stack.contains("FileNotFound")) {
                desc = "File not found";
            }
        }

        return desc;
    }

    /**
     * Appends the selected device's name. Nothing is shown in silent mode or when no device is
     * selected.
     */
    void showSendingToast(String message) {
        if (!silentMode && selectedDevice != null) {
            Toast.makeText(this, message + " " + selectedDevice.name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-resolves after the picker closes. With no device the pending URL is dropped and the
     * activity finishes, and otherwise the pending content is sent.
     */
    @Override
    public void onPicked(AlertDialog sender) {

        if (resolveDevice() == null) {
            contentUrl = null;
            finishWithRemote(false);
        } else {
            sendToDevice();
        }
    }

    @Override
    public void onDismissed(AlertDialog dialog) {
        // Cleared so a later startDiscovery creates a new picker.
        discovery = null;
        finishWithRemote(false);
    }

    void unbindMediaService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds. The
     * bindService result becomes serviceBound, and when it is true handleIntent does not call
     * sendToDevice.
     */
    void startMediaService() {
        startService(new Intent(this, MediaService.class));
        serviceBound = bindService(new Intent(this, MediaService.class),
                serviceConnection, BIND_NOT_FOREGROUND);
    }

    void openRemoteControl() {
        Intent intent = new Intent(this, RemoteControlActivity.class);
        intent.putExtra("hide_default_device_msg", true);
        startActivity(intent);
    }

    /**
     * Saves the device to DeviceStore, where resolveDevice finds it when the client has none. A
     * null device is ignored.
     */
    void saveDevice(DeviceInfo device) {
        if (device != null) {
            DeviceStore.save(context, device);
        }
    }

    /**
     * Reached from sendToDevice when an active device has no token. The OK listener receives the
     * password field and the device, while cancel and back go to their own listeners.
     */
    void promptPassword(DeviceInfo device) {
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.dialog_password, null);

        final EditText passField = (EditText) view.findViewById(R.id.password);

        // Ask for password and send URL
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_device_airplay_password)
                .setMessage(
                        context.getString(R.string.msg_device_airplay_password)
                                + " " + device.name).setView(view)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new SendContentTextDialogListener(this, passField, device))
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new SendContentSendListener(this))
                .setOnCancelListener(new SendContentCancelListener(this)).show();
    }

    void finishWithoutAnimation() {
        finish();
        // Called right after finish, it suppresses the closing animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Runs only when debug logging is on. Each extra is logged as key, value and class name, with
     * "(null)" for null values.
     */
    void logIntent(Intent i) {
        if (i != null) {
            String action = i.getAction();
            String type = i.getType();
            Uri data = i.getData();

            DebugLog.logFiltered("SendContentActivity",
                    "action: " + action);
            DebugLog.logFiltered("SendContentActivity",
                    "type: " + type);

            if (data != null) {
                DebugLog.logFiltered("SendContentActivity",
                        "data: " + data.toString());
            }

            Bundle extras = i.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object obj = extras.get(key);
                    String objStr = obj != null ? obj.toString() : "(null)";
                    String className = obj != null ? obj.getClass().getName() : "(null)";

                    DebugLog.logFiltered("SendContentActivity", String.format("%s %s (%s)", key, objStr, className));
                }
            }
        }
    }
}
