/*
 * Shows one photo at a time, full screen, taken either from a file path in the intent or from raw
 * image bytes left on the application object. onCreate sets up the window, registers a local
 * broadcast receiver for "PHOTO_PLAYER_STOP", reads the session id and client name, then loads the
 * photo. onNewIntent swaps in a new photo on the same instance. loadPhoto decodes the image, caps
 * its longer side at 2048 pixels, rotates it by the EXIF orientation and can wrap the change in
 * fade animations. While started, the activity sets AirBuddyApp.upnpPaused; on destroy it
 * broadcasts a stopped state carrying the session id and unregisters the receiver.
 */
package com.qualanor.airbuddy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.util.exif.ExifUtil;
import com.qualanor.airbuddy.upgrade.DemoModeManager;

import java.io.IOException;
import java.lang.reflect.Method;

public class PhotoPlayerActivity extends Activity {

    /**
     * Target of every decoded bitmap and of both fade animations.
     */
    ImageView photoView;

    /**
     * Holds the last session id received; an intent without one keeps the previous value. It may
     * still be null when broadcastAction sends it.
     */
    String sessionId = null;
    String clientName = null;
    /**
     * Read once in onCreate from preferences, default true; loadPhoto unboxes it on every call.
     */
    Boolean transitionAnimation = true;
    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver stopReceiver;
    /**
     * Captured in onCreate; applyImmersiveMode dereferences it, so onCreate must have run before
     * the window gains focus.
     */
    View decorView = null;
    private boolean unusedFlag;

    public PhotoPlayerActivity() {
        unusedFlag = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_photoplayer);
        decorView = getWindow().getDecorView();
        photoView = (ImageView) findViewById(R.id.photoview);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        stopReceiver = new PhotoPlayerReceiver(this);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        transitionAnimation = prefs.getBoolean(
                "pp_transition_animation", true);
        // Needs localBroadcastManager and stopReceiver, which are assigned just above.
        registerStopReceiver();
        readSessionId(getIntent());
        showClientName(getIntent(), this);
        loadPhoto(getIntent());
        applyStyle();
        AnalyticsTracker.getTracker()
                .set("&cd", "PhotoPlayer");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent. The client name toast is not shown
        // again for it.
        setIntent(intent);
        readSessionId(intent);
        loadPhoto(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // App-wide flag: true while this screen is started, cleared again in onStop and onDestroy.
        AirBuddyApp.upnpPaused = true;
        AnalyticsTracker.getTracker()
                .set("&cd", "PhotoPlayer");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AirBuddyApp.upnpPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AirBuddyApp.upnpPaused = false;
        // Sent before the receiver is unregistered, through the same local broadcast manager, with
        // the current session id.
        broadcastAction("STATUS_UPDATE_PP_STATE_STOPPED");
        unregisterStopReceiver();
    }

    void showClientName(Intent intent, Context context) {
        String name = intent.getStringExtra("x_apple_client_name");
        if (name != null) {
            clientName = name;
            Toast.makeText(context, clientName, Toast.LENGTH_LONG).show();
            Toast.makeText(context, clientName, Toast.LENGTH_LONG).show();
        }
    }

    void readSessionId(Intent intent) {
        String session = intent.getStringExtra("x_apple_session_id");
        if (session != null) {
            sessionId = session;
        }
    }

    /**
     * Refreshes the session id from any intent. It finishes only on "PHOTO_PLAYER_STOP"; a null or
     * other action is ignored.
     */
    void handleStopAction(Intent intent) {
        String action = intent.getAction();
        readSessionId(intent);
        if (action != null && action.equals("PHOTO_PLAYER_STOP")) {
            finish();
        }
    }

    void registerStopReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_PLAYER_STOP");
        localBroadcastManager.registerReceiver(stopReceiver, filter);
    }

    void unregisterStopReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
    }

    /**
     * Maps the EXIF orientation to clockwise degrees, e.g. ORIENTATION_ROTATE_90 gives 90.
     * Mirrored or transposed values fall to the default and give 0.
     */
    private static int getRotationDegrees(int orientation) {

        int degrees = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                degrees = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;

            default:
                degrees = 0;
                break;
        }

        return degrees;

    }

    /**
     * A missing tag defaults to ORIENTATION_NORMAL, giving 0. An IOException is swallowed, and the
     * result is also 0.
     */
    int readRotation(String fileName) {
        int rotation = 0;
        ExifInterface exifReader = null;
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            exifReader = new ExifInterface(fileName);
            orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            rotation = getRotationDegrees(orientation);

        } catch (IOException ex) {
        }

        return rotation;
    }

    /**
     * A "file_name" extra takes priority over the application's byte buffer. The fade-out starts
     * before decoding and the fade-in after, both on photoView.
     */
    private void loadPhoto(Intent intent) {
        if (transitionAnimation) {
            fadeOut();
        }
        String fileName = intent.getStringExtra("file_name");
        int rotation = 0;
        Bitmap bitmap = null;
        if (fileName != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halves each dimension, a quarter of the pixels; only file decoding is subsampled,
            // while bytes decode at full size.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(fileName, options);
            rotation = readRotation(fileName);
        } else {
            AirBuddyApp ctx = (AirBuddyApp) getApplicationContext();
            byte[] imgBuf = ctx.photoBytes;
            if (imgBuf != null) {
                try {
                    rotation = ExifUtil.getOrientationFromBytes(imgBuf);
                    bitmap = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
                } catch (OutOfMemoryError oom) {
                    // Reports the buffer length and shows a toast; bitmap stays null, so the view
                    // keeps its previous image.
                    ErrorReporter.reportError(oom,
                            "imgbuf_len=" + ((AirBuddyApp) getApplicationContext()).photoBytes.length);
                    showToast(getString(R.string.error_display_picture_oom));
                }
            }
            ((AirBuddyApp) getApplicationContext()).photoBytes = null;
        }
        // Null when no source was given, decoding failed or memory ran out; the view is then left
        // unchanged.
        if (bitmap != null) {
            int targetWidth = 0;
            int targetHeight = 0;
            final int maxSide = 2048;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Caps the longer side at 2048 and keeps the aspect ratio. For 4000x3000, width is
            // larger, so the ratio is 0.512 and the result is 2048x1536. For 1000x3000, only the
            // height exceeds, so the ratio is about 0.683 and the result is 682x2048.
            if (width > maxSide || height > maxSide) {
                if (width > maxSide && height > maxSide) {
                    if (width > height) {
                        targetWidth = maxSide;
                    } else {
                        targetHeight = maxSide;
                    }
                } else {
                    if (width > maxSide) {
                        targetWidth = maxSide;
                    } else {
                        targetHeight = maxSide;
                    }
                }
                // targetWidth is set only when width is the side being capped; otherwise
                // targetHeight was set.
                if (targetWidth == maxSide) {
                    width = maxSide;
                    double ratio = (double) maxSide / (double) bitmap.getWidth();
                    height = (int) (bitmap.getHeight() * ratio);
                } else {
                    height = maxSide;
                    double ratio = (double) maxSide / (double) bitmap.getHeight();
                    width = (int) (bitmap.getWidth() * ratio);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            // Rotating after scaling keeps the rotated copy within 2048 pixels per side. 90 and
            // 270 swap width and height.
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            photoView.setImageBitmap(bitmap);
        }
        if (transitionAnimation) {
            fadeIn();
        }
    }

    void broadcastAction(String action) {
        Intent broadcast = new Intent(action);
        broadcast.putExtra("x_apple_session_id", sessionId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void fadeIn() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        photoView.startAnimation(anim);
    }

    void fadeOut() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        photoView.startAnimation(anim);
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * On API 11+, calls setSystemUiVisibility by reflection, first with STATUS_BAR_VISIBLE and
     * then with STATUS_BAR_HIDDEN, so the last value applied is hidden.
     */
    void applySystemUiVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View decorView = getWindow().getDecorView();
            try {
                Method method = View.class.getMethod("setSystemUiVisibility", Integer.TYPE);
                method.invoke(decorView, View.STATUS_BAR_VISIBLE);
                method.invoke(decorView, View.STATUS_BAR_HIDDEN);
            } catch (Exception ex) {
                // ignore any errors due to reflection, just don't hide status bar
            }
        }
    }

    /**
     * Both UI modes are reapplied each time the window regains focus; nothing is done on focus
     * loss.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applySystemUiVisibility();
            applyImmersiveMode();
        }
    }

    /**
     * KitKat and later: hides the status and navigation bars in sticky immersive mode. The layout
     * flags keep content sized as if the bars were absent.
     */
    @SuppressLint("NewApi")
    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    void applyStyle() {
        DemoModeManager.checkDemoMode(this);
    }

}
