/*
 * Comparator that sorts files by modification time in ascending order.
 */
package com.qualanor.airbuddy.airplay;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cached files oldest first, so trimCache deletes the oldest.
 */
class FileAgeComparator implements Comparator<File> {

    final AirPlaySession session;

    FileAgeComparator(AirPlaySession session) {
        this.session = session;
    }

    @Override
    public int compare(File a, File b) {
        long ta = a.lastModified();
        long tb = b.lastModified();
        // Explicit comparisons avoid the overflow of subtracting two longs into an int. A missing
        // file reports 0 from lastModified and so sorts first.
        return (ta < tb) ? -1 : ((ta == tb) ? 0 : 1);
    }
}
