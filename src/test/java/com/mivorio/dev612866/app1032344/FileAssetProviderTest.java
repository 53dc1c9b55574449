/*
 * Checks the provider under the ".assets" authority through the app's ContentResolver. Open, typed
 * open, openInputStream, getType and query must all agree with the asset bytes read directly. A
 * path that names no asset must lose its _size column and make both opens throw
 * FileNotFoundException.
 */
package com.mivorio.dev612866.app1032344;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;

/** FileAssetProvider as another app reaches it: through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private static final String PHOTO = "Gallery220320/gallery_1/step2.png";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String path) {
        // The asset path is appended as it is, so "Gallery220320/gallery_1/step2.png" addresses
        // that asset.
        return Uri.parse("content://com.mivorio.dev612866.app1032344.assets/" + path);
    }

    @Test
    public void servesTheAppsAssets() throws Exception {
        byte[] asset = GalleryActionsTest.readAll(context.getAssets().open(PHOTO));
        AssetFileDescriptor typed = resolver.openTypedAssetFileDescriptor(uri(PHOTO), "image/*", null);
        assertArrayEquals(asset, GalleryActionsTest.readAll(typed.createInputStream()));
        assertArrayEquals(asset, GalleryActionsTest.readAll(resolver.openInputStream(uri(PHOTO))));
        // getType and the cursor's mime_type column are both pinned to image/jpeg for this path,
        // so the two must stay in step.
        assertEquals("image/jpeg", resolver.getType(uri(PHOTO)));

        try (Cursor row = resolver.query(uri(PHOTO), null, null, null, null)) {
            // Column order matters because the checks below read by index: 0 is the name, 1 the
            // size and 2 the type; _data is listed but not read.
            assertEquals(Arrays.asList("_display_name", "_size", "mime_type", "_data"), Arrays.asList(row.getColumnNames()));
            assertTrue(row.moveToFirst());
            // The display name is only the last path segment.
            assertEquals("step2.png", row.getString(0));
            assertEquals(asset.length, row.getLong(1));
            assertEquals("image/jpeg", row.getString(2));
        }
    }

    @Test
    public void aMissingAssetHasNoSizeAndCannotBeOpened() throws Exception {
        Uri missing = uri("Gallery220320/gallery_1/none.png");
        try (Cursor row = resolver.query(missing, null, null, null, null)) {
            // Without an asset there is no size to report, so the column is left out rather than
            // filled.
            assertEquals(Arrays.asList("_display_name", "mime_type", "_data"), Arrays.asList(row.getColumnNames()));
        }
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message is the unable_to_open_file string formatted with the whole URI.
            assertEquals(context.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
        try {
            resolver.openTypedAssetFileDescriptor(missing, "image/*", null);
            fail();
        } catch (FileNotFoundException e) {
            // The typed open only has to give some non-empty message.
            assertFalse(e.getMessage().isEmpty());
        }
    }
}
