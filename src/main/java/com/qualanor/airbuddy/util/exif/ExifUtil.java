package com.qualanor.airbuddy.util.exif;

import android.support.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExifUtil {
    /**
     * Null when the data can't be read; the read error is logged.
     */
    public static ExifInterface parseExif(final byte[] jpegData) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(new ByteArrayInputStream(jpegData));
        } catch (final IOException e) {
            Log.w("GalleryExif", "Failed to read EXIF data", e);
        }
        return exif;
    }

    public static int getOrientation(final ExifInterface exif) {
        // A missing tag, or no EXIF that could be read, gives 0.
        return exif == null ? 0 : exif.getRotationDegrees();
    }

    public static int getOrientationFromBytes(final byte[] jpegData) {
        // Null data also gives 0.
        return jpegData == null ? 0 : getOrientation(parseExif(jpegData));
    }
}
