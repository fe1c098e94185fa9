/*
 * Provides an in-memory content provider for MediaStore's authority, keeping the rows a test
 * inserts in lists keyed by URI path. insert stores a copy of each row with the next _id, starting
 * at 1, and returns the URI with that id appended. query returns either a whole table or, when the
 * last segment is numeric, only the row with that _id, projected onto the requested columns.
 * openFile queries _data and file and opens whichever is set, read-only. update and delete change
 * nothing and return 0.
 */
package com.qualanor.airbuddy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the "media" provider that MediaStore's URIs name, holding the rows that a test
 * inserts through the content resolver; openFile gives a row's _data file (or its "file", for
 * content that has no path).
 */
public class MediaStoreRows extends ContentProvider {
    /**
     * Keyed by the URI path without any trailing id.
     */
    private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    /**
     * Creates the table on first use, so a query on a path that was never written returns an empty
     * cursor.
     */
    private List<ContentValues> table(String path) {
        if (!tables.containsKey(path)) {
            tables.put(path, new ArrayList<ContentValues>());
        }
        return tables.get(path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri.getPath());
        ContentValues row = new ContentValues(values);
        // Ids follow list positions, since no row is ever removed. The first insert into a path
        // gets _id 1 and the returned URI ends in /1.
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String last = uri.getLastPathSegment();
        // For example, ".../media/1" has a numeric last segment. The table is then ".../media",
        // and only rows whose _id is "1" are returned.
        boolean one = last.matches("\\d+");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table(one ? uri.getPath().replaceAll("/\\d+$", "") : uri.getPath())) {
            // _id is stored as an int; getAsString turns it into text to compare with the URI
            // segment.
            if (!one || row.getAsString("_id").equals(last)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row does not hold comes back as null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor row = query(uri, new String[] {"_data", "file"}, null, null, null);
        row.moveToFirst();
        // Column 0 is _data, per the projection. When _data is null, the path comes from "file",
        // which is the case for content inserted without a path.
        String path = row.isNull(0) ? row.getString(1) : row.getString(0);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
