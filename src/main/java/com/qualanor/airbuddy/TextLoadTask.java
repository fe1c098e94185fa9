/*
 * Runnable that reads a whole text document and hands the result to a Handler as a Message.
 * Locations containing the android_asset prefix are opened through the activity's AssetManager,
 * others as files, and a .gz name is read through a GZIPInputStream either way. The text is
 * collected in 2048-char chunks, the status becomes the message's what, and obj holds the text
 * only for status 0. run does blocking I/O, so it belongs on a worker thread while the handler
 * delivers on its own thread.
 */
package com.qualanor.airbuddy;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * Loads a text document from the assets or from a file, gunzipping it if its name ends in .gz, and
 * sends the result to the handler. Status 0 carries the text, 1 means not found, 2 a read error and
 * 3 an empty document.
 */
class TextLoadTask implements Runnable {
    final OpenSourceLicenseActivity activity;

    public TextLoadTask(OpenSourceLicenseActivity activity, String location, Handler handler) {
        this.activity = activity;
        source = location;
        this.handler = handler;
    }

    private String source;
    private Handler handler;

    public void run() {
        InputStreamReader reader = null;
        // Starts as success and is overwritten by the first failure; an empty result later turns 0
        // into 3.
        int status = 0;
        StringBuilder buf = new StringBuilder(2048);
        try {
            char[] data = new char[2048];
            if (source.contains("file:///android_asset/")) {
                InputStream in = null;
                String filename = source.replace("file:///android_asset/", "");
                in = activity.getAssets().open(filename);
                if (in != null) {
                    // reading gzipped content if the filename endings with .gz
                    if (filename.endsWith(".gz")) {
                        // Decompression sits under the reader; InputStreamReader without a charset
                        // decodes with the platform default.
                        GZIPInputStream gzipin = new GZIPInputStream(in);
                        reader = new InputStreamReader(gzipin);
                    } else {
                        reader = new InputStreamReader(in);
                    }
                } else {
                    status = 1;
                }
            } else if (source.endsWith(".gz")) {
                // reading gzipped content if the filename endings with .gz
                reader = new InputStreamReader(new GZIPInputStream(new FileInputStream(source)));
            } else {
                // Plain files use FileReader, which also decodes with the default charset; a
                // missing file throws FileNotFoundException and gives status 1.
                reader = new FileReader(source);
            }
            if (reader != null) {
                int i = 0;
                // read returns -1 at end of stream; each chunk of up to 2048 chars is appended, so
                // a 5000-char document takes reads of 2048, 2048 and 904.
                while ((i = reader.read(data)) >= 0) {
                    buf.append(data, 0, i);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass of it; the reverse order would
            // not compile.
            status = 1;
        } catch (IOException e) {
            status = 2;
        } finally {
            // Closing the reader also closes the wrapped gzip and file streams; close failures are
            // ignored so they cannot change the status.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }

        // A read that succeeded but produced no characters becomes status 3.
        if (status == 0 && TextUtils.isEmpty(buf)) {
            status = 3;
        }
        // obtainMessage takes a pooled Message with what set to the status; obj stays null unless
        // text is attached below.
        Message msg = handler.obtainMessage(status, null);
        if (status == 0) {
            msg.obj = buf.toString();
        }
        handler.sendMessage(msg);
    }
}
