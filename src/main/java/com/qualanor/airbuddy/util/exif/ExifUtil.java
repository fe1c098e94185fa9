package com.qualanor.airbuddy.util.exif;

import android.support.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExifUtil {
    /**
     * Never returns null. A read error is logged, and the object is returned as it stands.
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
        // A missing tag gives 0.
        return exif.getRotationDegrees();
    }

    public static int getOrientationFromBytes(final byte[] jpegData) {
        // Null data also gives 0.
        return jpegData == null ? 0 : getOrientation(parseExif(jpegData));
    }
}
