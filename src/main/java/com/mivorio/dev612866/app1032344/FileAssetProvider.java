/*
 * Read-only content provider that serves the app's bundled assets by treating each URI path,
 * without its leading slash, as an asset name. The asset manager is fetched once in onCreate and
 * shared by the open and query methods. Opening returns an asset file descriptor, and query
 * returns a one-row cursor describing the asset. Every URI is typed as JPEG, and insert, delete
 * and update change nothing.
 */
package com.mivorio.dev612866.app1032344;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    /**
     * Uses the application-wide context rather than this provider's, formatting the full URI into
     * the unable_to_open_file string.
     */
    private static String buildErrorMessage(Uri uri) {
        return MivorioApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so path "/photos/a.jpg" opens the asset "photos/a.jpg".
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                // openFd throws for a missing or compressed asset, and either failure is reported
                // as FileNotFoundException with the same message.
                return assets.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are ignored.
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                return assets.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A length of 0 means the asset size is unknown, so the size column is left out
        long length = 0;
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                // The descriptor is opened only to read its length and then closed; any failure is
                // swallowed, so the query still returns a row.
                AssetFileDescriptor afd = assets.openFd(path);
                if (afd != null) {
                    length = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException e) {}
                }
            } catch (IOException e) {}
        }
        MatrixCursor cursor = new MatrixCursor(length == 0 ? new String[] {"_display_name", "mime_type", "_data"} : new String[] {"_display_name", "_size", "mime_type", "_data"});
        // Row values line up with the chosen columns, and display name and _data both hold the
        // last segment, e.g. "a.jpg" for "/photos/a.jpg".
        cursor.addRow(length == 0 ? new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} : new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
