/*
 * Keeps inserted file paths in a list and answers queries with the ids of matching rows, where a
 * row's id is its list position plus one. The id that insert returns is the id a later query for
 * that path reports.
 */
package com.mivorio.dev612866.app1032344;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MediaStore images table under the tests: rows of id and file path.
 * Robolectric's own media provider refuses a file path on insert, as Android 10 and later do.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Never shrinks, since delete and update change nothing, so an id stays valid for the
     * provider's whole life.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers the galleries' look-up: the ids of the rows whose path equals the one argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
        for (int i = 0; i < paths.size(); i++) {
            // Only the first selection argument is compared, and the uri, projection, selection
            // text and sort order are ignored; inserting a, b, a and then querying a yields ids 1
            // and 3.
            if (paths.get(i).equals(selectionArgs[0])) {
                cursor.addRow(new Object[] {i + 1});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        // The new list size is the new row's id, so the second insert returns the uri with 2
        // appended.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
