/*
 * Pages through a fixed list of bundled photo assets, named in a string-array resource, with a
 * ViewPager whose inner adapter builds one PhotoViewerFragment per position, and offers caption
 * toggling, set-as-wallpaper and sharing from the options and long-press menus. The wallpaper path
 * runs from requestWallpaperPermission through the permission result into setWallpaper. On most
 * devices setWallpaper hands off to attachAsWallpaper, which copies the asset into public
 * pictures, resolves a MediaStore URI and opens a "set as" chooser. Otherwise the asset is
 * streamed straight into WallpaperManager. Sharing copies the asset into private storage and sends
 * a FileProvider URI. captionState is shared with every live fragment through the adapter's weak
 * references, and wallpaperPending is set before a wallpaper write and cleared by the receiver
 * registered in onCreate and unregistered in onDestroy.
 */
package com.mivorio.dev612866.app1032344;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev612866.app1032344.ads.AdPlacements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the gallery photos in a swipeable pager, with options to set a photo
 * as the device wallpaper or to share it.
 */
public class Gallery220361_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    // The paging slider (based on ViewPager)
    PhotoViewPager pager;
    /**
     * Created in onCreate before the pager gets it; updateFragment and the captions toggle reach
     * the live fragments through it.
     */
    PhotoPagerAdapter pagerAdapter;
    
    // Request code for requesting permission to write to storage for setting
    // the device wallpaper
    private int permissionRequestCode;
    
    int currentPosition = -1;
    
    // Whether to open at the position passed in the launching intent
    private boolean indexPositionEnabled = true;
    
    // Enable set as wallpaper and sharing from the long press context menu and
    // overflow menu
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Checked by buildShareIntent, createShareChooser and both menus before any share option is
     * offered or run.
     */
    private boolean shareEnabled = true;
    
    // A static helper used to decide whether the parent activity is reachable.
    private static final MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    /** Default caption visibility; also controls whether the captions toggle is offered. */
    private boolean defaultCaptionState = true;
    /**
     * Current caption visibility: restored from "CaptionState" on recreation, flipped by the
     * captions menu item, handed to each new fragment in getItem and pushed to existing ones via
     * updateFragment.
     */
    private boolean captionState = defaultCaptionState;

    /** Settings for the viewer */
    private ViewerSettings viewerSettings = null;

    /** Receiver for when a wallpaper is set */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /** True if there is a pending wallpaper set operation */
    private boolean wallpaperPending = false;

    /**
     * Copies the photo at the given position into the public pictures folder
     * and returns the file URI of the copy.
     */
    private Uri saveImageToPictures(int pos, boolean isWallpaper) {
        // getPhotoPath yields "" for a position outside the photo array, in which case the whole
        // copy is skipped and null is returned.
        String assetPath = getPhotoPath(pos);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {

                // The asset's last path segment is its file name; for an asset ending in cat.png
                // this gives "cat.png", and the extension keeps the dot, ".png".
                String filename = assetUri.getLastPathSegment();
                String extension = filename.substring(filename.lastIndexOf("."));

                // Wallpaper copies drop the original base name and keep the extension, so cat.png
                // is saved as wallpaper.png, or wallpaper1.png and so on once uniqueFileUri finds
                // earlier copies.
                if (isWallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        int dotIndex = filename.lastIndexOf(".");
                        extension = filename.substring(dotIndex);
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper"; // default filename
                        extension = ".jpg"; // default extension
                    }
                } else if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }

                File photoDir;
                // getExternalStoragePublicDirectory arrived in API 8, so older devices build the
                // same Pictures subfolder by hand from the storage root.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    photoDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "How to Draw Pokemons");
                } else {
                    photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator +
                            "How to Draw Pokemons");
                }
                // Creates the album folder, with any missing parents, the first time a photo is
                // saved.
                if (!photoDir.exists()) {
                    photoDir.mkdirs();
                }

                String destinationPath = photoDir.getAbsolutePath();
                if (destinationPath != null) {
                    destinationPath = uniqueFileUri(destinationPath, filename, extension);
                }
                Uri destinationUri = null;
                File file = null;
                if (destinationPath != null) {
                    // Parsing the file URI and taking its path strips the scheme again, giving the
                    // absolute path the File needs.
                    destinationUri = Uri.parse(destinationPath);
                    if (destinationUri != null) {
                        file = new File(destinationUri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // Copies the asset through its file descriptor into the new file. An
                        // IOException is only printed here, and the destination URI is still
                        // returned below, so the caller must not assume the file exists.
                        copyFile(getResources().getAssets().openFd(assetPath), file);
                        // Asks the media scanner to index the new file so it shows up in the
                        // device's picture collections.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return destinationUri;
            }
        }
        return null;
    }

    /**
     * Reacts to ACTION_WALLPAPER_CHANGED. The toast appears only while this activity has a direct
     * wallpaper write pending, so wallpaper changes made elsewhere stay silent. Clearing the flag
     * limits it to one toast per write.
     */
    private class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Resolves a file to a MediaStore image URI. It first queries for a row whose DATA column
     * equals the absolute path; a match with _ID 42 gives EXTERNAL_CONTENT_URI followed by /42.
     * With no match, an existing file gets a new row holding only its path, and a missing file
     * yields null. The cursor is closed on every return path.
     */
    private static Uri findMediaUri(Context c, File resource) {
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri picUri = null;
        String absolutePath = resource.getAbsolutePath();
        Cursor imagesCur = c.getContentResolver().query(imagesUri,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA+"=? ",
                new String[] {absolutePath}, null);

        if (imagesCur != null && imagesCur.moveToFirst()) {
            int idIndex = imagesCur.getColumnIndex(MediaStore.Images.Media._ID);
            int id = imagesCur.getInt(idIndex);
            picUri = Uri.withAppendedPath(imagesUri, String.valueOf(id));
        } else {
            // Inserting a row is the fallback when the media scanner has not indexed the copy yet;
            // the insert's returned URI becomes the result.
            if (resource.exists()) {
                ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.DATA, absolutePath);
                picUri = c.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            } else {
                // The early return bypasses the close at the end, so the cursor is closed here
                // first.
                if (imagesCur != null) {
                    imagesCur.close();
                }
                return null;
            }
        }

        if (imagesCur != null) {
            imagesCur.close();
        }
        return picUri;
    }

    /**
     * Finds the first unused name by trying prefix+suffix, then prefix1+suffix, prefix2+suffix and
     * so on. If wallpaper.jpg and wallpaper1.jpg exist, the result names wallpaper2.jpg.
     */
    private static String uniqueFileUri(String parentFolderPath, String prefix, String suffix) {
        int n = 0;
        String filename = prefix + suffix;
        File f = new File(parentFolderPath, filename);
        while (f.exists()) {
            n++;
            filename = prefix + n + suffix;
            f = new File(parentFolderPath, filename);
        }
        return "file://" + parentFolderPath + File.separator + filename;
    }

    /**
     * Copies the asset descriptor's bytes into the destination in 8 KB chunks. Any IOException
     * from reading, writing or closing is printed and rethrown to the caller.
     */
    private static void copyFile(AssetFileDescriptor sourceAFD, File destination)
            throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            byte[] buffer = new byte[8192]; // Adjust if you want
            inputStream = new BufferedInputStream(
                    sourceAFD.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(
                    destination));
            int n = 0;
            // read returns the byte count actually filled, so only that many bytes are written,
            // and -1 ends the loop at end of stream.
            while (-1 != (n = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, n);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Both streams are closed even after a failed copy; closing the buffered output stream
            // also flushes its last chunk to the file.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Entry point for every set-as-wallpaper action. It stores request code 2, which
     * onRequestPermissionsResult matches. If storage write permission is already held, it sets the
     * current page at once; otherwise it shows a rationale first when the system asks for one,
     * then requests the permission.
     */
    private void requestWallpaperPermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.
                shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both buttons, so only OK goes on to the system request
                // and Cancel simply closes the dialog.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int result) {
                            if (result == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Gallery220361_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            }
                        }
                    });
            } else {
                ActivityCompat.
                    requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission granted, continue
            setWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int rqstCode, String perms[], int[] rslts) {
        // The literal 2 must match the code stored in requestWallpaperPermission; changing one
        // without the other breaks the wallpaper flow.
        switch (rqstCode) {
            case 2: {
                // An empty result array occurs when the request is interrupted; both that and a
                // denial leave the wallpaper unchanged with no message.
                if (rslts.length > 0
                    && rslts[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                // Results for any other request code belong to the superclass.
                super.onRequestPermissionsResult(rqstCode, perms, rslts);
            }
        }
    }

    /**
     * Builds a two-button dialog whose OK and Cancel both report to the given listener, which
     * tells them apart by button id.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            create().show();
    }

    /**
     * Gets an intent for sharing the image at a given position
     */
    private Intent buildShareIntent(final int pos) {
        // Copies the asset into the app's private files directory under a name made of the current
        // time in milliseconds plus the asset's extension, such as a millisecond count followed by
        // .png. The copy is then shared through a content URI from the package's ".provider"
        // authority. Any exception, or disabled sharing, or an invalid position, returns null.
        if (shareEnabled) {
            Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
            shareImageIntent.setType("image/*");
            String assetPath = getPhotoPath(pos);

            if (assetPath != "") {
                String filename = assetPath;
                // The extension is taken from the last dot of the full asset path, dot included.
                String extension = filename.substring(filename.lastIndexOf("."));
                filename = System.currentTimeMillis()+extension;
                File tempFile = new File(getFilesDir(), filename);
                try {
                    InputStream stream = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);

                    int bytesRead;
                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }

                    fileOutputStream.close();
                    stream.close();

                    // A content URI is needed because the copy lives in app-private storage that
                    // other apps cannot open by path.
                    Uri imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider",
                            tempFile);
                    // Lets the receiving app read the content URI without holding any storage
                    // permission of its own.
                    shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
                    shareImageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                    return shareImageIntent;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Creates a chooser for sharing the image at a given position
     */
    private Intent createShareChooser(int pos) {
        // Wraps the share intent in a titled chooser; null means there is nothing to share, and
        // both callers skip startActivity on null.
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(pos);
            if (shareIntent != null) {
                result = Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }
        return result;
    }

    /* Gets the path to the photo at a given position */
    private String getPhotoPath(int position) {
        // The photo array is reread on every call. A valid, non-empty entry becomes an asset path
        // under Gallery220361/gallery_23/, and anything else gives "", which every caller checks
        // before touching assets.
        String [] photoList = getResources().
            getStringArray(R.array.Gallery220361_photo_files);
        if (position >=0 && position < photoList.length && photoList[position] != "") {
            return "Gallery220361" + "/" + "gallery_23" + "/" + photoList[position];
        } else {
            return "";
        }
    }

    /**
     * Sets the displayed photo as the device wallpaper
     */
    private void setWallpaper(int pos) {
        // From API 9 onward, or when PermissionHelper.prefersChooser() is true, the image is
        // offered to other apps through attachAsWallpaper. Only the remaining case writes the
        // asset into WallpaperManager directly.
        if (wallpaperEnabled) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
                // Hand the image to another app through the "set as" chooser
                attachAsWallpaper(pos);
                return;
            }

            String assetPath = getPhotoPath(pos);
            if (assetPath != "") {
                try {
                    // The flag is raised before setStream because the wallpaper-changed broadcast
                    // it triggers is what shows the success toast. On failure the flag is lowered
                    // again so an unrelated later change does not toast.
                    wallpaperPending = true;
                    InputStream stream = getResources().getAssets().open(assetPath);

                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(stream);
                    stream.close();

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    // Show an error message to the user if the wallpaper could not be set
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves a wallpaper-named copy into public pictures, turns it into a MediaStore content URI
     * and opens a "set as" chooser with ACTION_ATTACH_DATA. If no activity can handle the chooser,
     * it shows PermissionHelper's fallback when one exists, and otherwise writes the asset into
     * WallpaperManager directly.
     */
    private void attachAsWallpaper(int pos) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoPath(pos);
            if (assetPath != "") {
                Uri destinationUri = saveImageToPictures(pos, wallpaperEnabled);
                Uri contentUri = findMediaUri(this, new File(destinationUri.getPath()));
                // A null result means the copy is missing, and the action ends without any
                // message.
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    // The type is supplied both through setDataAndType and as a plain "mimeType"
                    // extra, so receivers that read either one find it.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.
                            createChooser(intent, getString(R.string.set_as_chooser_title));
                    // Starts the chosen activity in its own task rather than stacking it on this
                    // one.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                            return;
                        } else {
                            // No app handles the "set as" request, so set the
                            // wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(assetPath);

                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(stream);
                                        stream.close();

                                        getActivityTitleForAnalytics();
                                    } catch (IOException e1) {
                                        wallpaperPending = false;
                                        // Show an error message to the user if the wallpaper could not be set
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e1) {
                                // Do nothing;
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Tags this screen as a photo viewer for the base activity's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /** Updates the particular photo fragment to show captions or not and update the
    * properties on the view.
    */
    private void updateFragment(int pos, boolean showCaption, boolean animate) {
        // Positions outside the adapter's range are ignored, so callers can pass neighbours such
        // as pos + 1 freely. instantiateItem returns the existing fragment for a position or
        // creates one, and the adapter override also records it in fragmentRefs.
        if (pos >= 0 && pos < pagerAdapter.getCount()) {
            PhotoViewerFragment f = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, pos);
            if (f != null) {
                f.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    /** Use a ViewPager.OnPageChangeListener to update the fragment displayed on a swipe in the
    * ViewPager.
    */
    @Override
    public final void onPageSelected(int pos) {
        // Update properties of displayed fragment.
        pager.activeView = null;
        // Applies the current caption state to the newly selected page without animation.
        updateFragment(pos, captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public final void onPageScrolled(int pos, float posOffset, int positionOffsetPixels) {
        // Keep the captions of this slide and the one to the right in step while scrolling
        updateFragment(pos, captionState, false);
        // On the last page pos + 1 equals the count and is ignored by the bounds check in
        // updateFragment.
        updateFragment(pos + 1, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also used as the toolbar title in onCreate.
        return getString(R.string.Gallery220361_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The decision is delegated to the shared static helper.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps either unpinned detail style for its pinned counterpart and returns any other
        // style unchanged.
        int defaultOverrides = super.getDetailOverridesResId();
        if (defaultOverrides ==
                R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            defaultOverrides =
                    R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (defaultOverrides ==
                R.style.DetailOverrides_UnpinnedNoImage) {
            defaultOverrides =
                    R.style.DetailOverrides_PinnedNoImage;
        }
        return defaultOverrides;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the activity classes the base activity can treat as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // Adds nothing to the default back handling.
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // Context menu items are told apart by group id: 1 for wallpaper and 3 for share, matching
        // onCreateContextMenu. Group 2 is consumed with no action, and other groups go to the
        // superclass.
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Wallpaper always goes through the permission check first, which then
                        // calls setWallpaper with the pager's current item.
                        requestWallpaperPermission();
                    }
                    result = true;
                    break;

                case 2:
                    // Do nothing
                    result = true;
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent chooserIntent = createShareChooser(pos);
                        if (chooserIntent!= null) {
                            startActivity(chooserIntent);
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, before the toolbar title and the views looked up below are
        // touched.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220361_activity_title);

        // Set default values for caption state
        captionState = savedInstanceState != null ?
            savedInstanceState.getBoolean("CaptionState", true) : defaultCaptionState;

        // Get the user interface settings
        viewerSettings = ViewerSettings.getInstance(this);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // A 16 dp gap between pages converted to pixels; at density 2.0 this is 32 px.
        pager.setPageMargin(
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Makes this activity the pager's listener so captions follow swipes.
        pager.setOnPageChangeListener(this);

        if (indexPositionEnabled) {
            int indexPosition = -1;
            Bundle indexBundle = getIntent().getExtras();
            if (indexBundle != null) {
                indexPosition = indexBundle.getInt("index_position", -1);
            }
            // A launching intent may open a given photo via the "index_position" extra; -1 means
            // absent. The jump is made without animation.
            if (indexPosition != -1) {
                pager.setCurrentItem(indexPosition, false);
            }
        }

        // Loads the content ad into the layout slot defined in photo_main.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only enabled features get entries, and their group ids are what onContextItemSelected
        // switches on.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Add a context menu option to set the image as the device wallpaper
        if (wallpaperEnabled) {
            menu.add(
                1,
                0,
                0,
                R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(
                3,
                0,
                0,
                R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed: captions are removed when the default caption state
        // is false, and the wallpaper item is removed when wallpaper is disabled.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // The options menu is populated conditionally depending on whether
        // captions are offered and whether wallpaper/sharing is enabled.
        if (menu != null) {
            if (!defaultCaptionState) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Share is added in code under R.id.share, the id onOptionsItemSelected handles, and
            // is pinned to the toolbar with an icon.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Returns the superclass result, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base activity triggers a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page's captions change with animation. All other fragments still
                // alive change instantly, so swiping to them shows the new state.
                captionState = !captionState;
                int pos = pager.getCurrentItem();
                updateFragment(pos, captionState, true);
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // Positions that were never instantiated have no entry, and collected
                    // fragments leave a cleared reference; both yield null and are skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                    if (i != pos && f != null) {
                        f.setCaptionsVisible(captionState, false);
                    }
                }
                return true;

            case R.id.set_as_wallpaper:
                // The menu item is present only when wallpaper is enabled, and setWallpaper checks
                // the flag again.
                requestWallpaperPermission();
                return true;

            case R.id.share:
                // Shares the currently displayed photo.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            // onRestoreInstanceState runs after onCreate, so this repeats the restore done there
            // with the same key and default.
            captionState = savedState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // The key must match the "CaptionState" reads in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // photo_main provides the pager and the contentAdLayout slot looked up in onCreate.
        setContentView(R.layout.photo_main);
    }

    /**
     * A wrapper for FragmentStatePagerAdapter that initializes a new PhotoViewerFragment based on
     * the supplied position key.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keyed by position, so that fragments destroyed by the state adapter can
         * still be garbage-collected. The captions toggle walks this map to update off-screen
         * pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs =
            new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per entry in the photo array.
            return getResources().getStringArray(R.array.Gallery220361_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources r = getResources();
            if (r != null) {
                String [] photoList = r.getStringArray(R.array.Gallery220361_photo_files);
                String [] titleList = r.getStringArray(R.array.Gallery220361_photo_titles);
                String [] captionList = r.getStringArray(R.array.Gallery220361_photo_captions);
                Fragment result = null;
                if (photoList != null && titleList != null && captionList != null) {
                    // Builds the same asset path as getPhotoPath. The title and caption arrays are
                    // indexed by the same position, so all three arrays must have the same length.
                    result = PhotoViewerFragment.newInstance("Gallery220361" + "/" + "gallery_23" + "/" + photoList[position],
                        titleList[position],
                        captionList[position],
                        captionState,
                        viewerSettings);
                }
                return result;
            } else {
                return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment for the position or a new one from
            // getItem; either way, the stored reference is replaced with it.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) result;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    // Drop the old reference before storing the new one.
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return result;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference but keeps the map key, so later lookups for this position get
            // null until it is instantiated again.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }
    }
}
