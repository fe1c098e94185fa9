package com.qualanor.airbuddy.util.exif;

import android.util.Log;

import com.android.a.a.c_2;

import java.io.IOException;

public class ExifUtil {
    /**
     * Never returns null. A read error is logged, and the object is returned as it stands.
     */
    public static c_2 parseExif(final byte[] jpegData) {
        final c_2 exif = new c_2();
        try {
            exif.a(jpegData);
        } catch (final IOException e) {
            Log.w("GalleryExif", "Failed to read EXIF data", e);
        }
        return exif;
    }

    public static int getOrientation(final c_2 exif) {
        final Integer value = exif.c(c_2.j_3);
        // A missing tag gives 0.
        return value == null ? 0 : c_2.b(value.shortValue());
    }

    public static int getOrientationFromBytes(final byte[] jpegData) {
        // Null data also gives 0.
        return jpegData == null ? 0 : getOrientation(parseExif(jpegData));
    }
}
