/*
 * Shows the bundled asset photos listed in the photo_files string array in a swipeable pager, one
 * fragment per entry, and lets the user toggle captions, share the current photo, or set it as
 * wallpaper. The pager adapter keeps weak references to its live fragments so the caption toggle
 * can reach every page, and the page-change callbacks push the current caption state onto the page
 * in view and its right-hand neighbour. Sharing copies the asset into app-private storage and
 * sends it as a provider URI. Setting a wallpaper first checks the external-storage write
 * permission, then either streams the asset to WallpaperManager or saves a public copy and offers
 * it to a "set as" chooser. A receiver for wallpaper-change broadcasts shows a success toast only
 * when one of the direct-set paths has raised the pending flag.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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
 * Detail activity for one photo gallery; it acts as its own pager listener so swipes and
 * selections can update captions.
 */
public class Gallery220338_Content extends MivorioActivity
        implements ViewPager.OnPageChangeListener {
    /**
     * Bundle key under which captionsVisible survives recreation; onCreate, onRestoreInstanceState
     * and onSaveInstanceState all use it.
     */
    private static final String CAPTION_STATE = "CaptionState";
    /**
     * Context menu entries are told apart by group id, because both added entries use item id 0;
     * onContextItemSelected switches on these group values.
     */
    private static final int CONTEXT_MENU_ID_SHARE = 3;
    private static final int CONTEXT_MENU_ID_SHARE_ITEM = 0;
    private static final int CONTEXT_MENU_ID_WALLPAPER = 1;
    private static final int CONTEXT_MENU_ID_WALLPAPER_ITEM = 0;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, which then sets the
     * wallpaper for the current page.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_CODE = 2;
    public static final String INDEX_POSITION = "index_position";
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private int permissionRequestCode;
    int pendingIndex = -1;
    /**
     * When true, onCreate moves the pager to the index passed in the launching intent.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once when the activity object is built; it gates the wallpaper menu entries and
     * both wallpaper paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Raised just before a direct WallpaperManager write and cleared by the receiver, so unrelated
     * wallpaper changes show no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Only an initial value; onCreate replaces it from saved state or captionsDefault.
     */
    private boolean captionsVisible = captionsDefault;
    private ViewerSettings captionManager = null;

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the current page and the one to its right can both be on screen, so both
        // get the caption state. refreshPage bounds-checks, so with 5 pages and position 4 the
        // call for page 5 does nothing.
        refreshPage(position, captionsVisible, false);
        refreshPage(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's active view before the newly selected page is refreshed, without
        // animation.
        pager.activeView = null;
        refreshPage(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220338_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail themes for their pinned counterparts; any other theme id
        // from the parent is returned unchanged.
        int newTheme = super.getDetailOverridesResId();

        if (newTheme == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            newTheme = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (newTheme == R.style.DetailOverrides_UnpinnedNoImage) {
            newTheme = R.style.DetailOverrides_PinnedNoImage;
        }

        return newTheme;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu actions work on whatever page is showing when the entry is picked.
        final int currentItem = pager.getCurrentItem();

        if (currentItem != -1) {
            // Switches on the group id rather than the item id, since both entries added in
            // onCreateContextMenu carry item id 0.
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ID_WALLPAPER:
                    if (wallpaperEnabled) {
                        checkPermissionAndSetWallpaper();
                    }
                    return true;
                // Group 2 is consumed without any action.
                case 2:
                    return true;
                // The chooser can be null when the asset copy fails, in which case nothing is
                // started.
                case CONTEXT_MENU_ID_SHARE:
                    if (shareEnabled) {
                        final Intent chooserIntent = createShareChooser(currentItem);

                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220338_activity_title);

        // A saved bundle without the key yields true; a fresh start falls back to captionsDefault.
        captionsVisible = savedInstanceState != null ?
                savedInstanceState.getBoolean(CAPTION_STATE, true) : captionsDefault;

        captionManager = ViewerSettings.getInstance(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Listens for the system wallpaper-changed broadcast that follows a direct
        // WallpaperManager write.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        // The layout set by setContentView must hold a PhotoViewPager with this id, or the cast
        // fails.
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // 16dp gap between pages
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        // Page-change callbacks are wired after the adapter, so they only run against a pager with
        // content.
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Start at the position passed in the intent
        if (useIntentIndex) {
            // A missing extras bundle or missing key leaves index at -1, and the pager stays on
            // its first page.
            final Bundle extras = getIntent().getExtras();
            int index = -1;

            if (extras != null) {
                index = extras.getInt(INDEX_POSITION, -1);
            }

            if (index != -1) {
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        // Loads the banner into the content ad container once the pager is set up.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The header and the entries below are added on every menu creation, so they follow the
        // current enabled flags.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        // Add the header.
        contextMenu.setHeaderTitle(
                R.string.photo_context_menu_title
        );

        // If wallpapers are supported, add this item
        if (wallpaperEnabled) {
            // Added under the wallpaper group id, which onContextItemSelected checks before
            // setting the wallpaper.
            contextMenu.add(
                    CONTEXT_MENU_ID_WALLPAPER,
                    CONTEXT_MENU_ID_WALLPAPER_ITEM,
                    0,
                    R.string.photo_context_menu_wallpaper
            );
        }

        // Likewise for share
        if (shareEnabled) {
            // Added under the share group id, which onContextItemSelected checks before building
            // the share chooser.
            contextMenu.add(
                    CONTEXT_MENU_ID_SHARE,
                    CONTEXT_MENU_ID_SHARE_ITEM,
                    0,
                    R.string.photo_context_menu_share
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed afterwards: the captions and wallpaper items are removed
        // when their features are off.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Remove captions if not required
        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // Add the share item
        if (shareEnabled) {
            // Share is added in code rather than inflated, with a fixed icon and always shown as
            // an action.
            final MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Called for a delayed ad load; the banner is loaded again into the same container.
        super.onDelayedAdLoad();

        // Reload the banner
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(wallpaperReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();

        switch (id) {
            case R.id.captions:
                // The flipped state is what gets saved in onSaveInstanceState and passed to
                // fragments created later.
                captionsVisible = !captionsVisible;

                final int currentItem = pager.getCurrentItem();

                // Only the visible page animates; the other pages switch instantly in the loop
                // below.
                refreshPage(currentItem, captionsVisible, true);

                // Walks every position, but only pages whose weak reference still holds a fragment
                // are updated; destroyed pages get the new state from getItem when they are
                // rebuilt.
                for (int page = 0; page < pagerAdapter.getCount(); page++) {
                    Fragment pageFragment = null;
                    final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(page);

                    if (ref != null) {
                        pageFragment = ref.get();
                    }

                    // The adapter only ever creates PhotoViewerFragment instances, so the cast
                    // holds for any non-null entry.
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;

                    if (page != currentItem && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;

            case R.id.set_as_wallpaper:
                checkPermissionAndSetWallpaper();
                return true;
            case R.id.share:
                // Uses the page showing at the time of the tap.
                final Intent chooserIntent = createShareChooser(pager.getCurrentItem());

                if (chooserIntent != null) {
                    startActivity(chooserIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page showing when the result arrives, which can differ from the
                    // page shown when the request was made.
                    setWallpaper(pager.getCurrentItem());                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Overrides any value set in onCreate with the saved one, defaulting to true when the
            // key is absent.
            captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stored after the parent has saved its state, in the same bundle.
            outState.putBoolean(CAPTION_STATE, captionsVisible);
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Applies a caption state to one page. Positions outside 0..count-1 are ignored, so callers
     * can pass neighbours freely.
     */
    private void refreshPage(int page, boolean captionsVisible, boolean animated) {
        if (page >= 0 && page < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment already held for that position or creates one
            // through getItem; this adapter's override also records it in fragmentRefs.
            final PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(this.pager, page);

            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animated);
            }
        }
    }

    /**
     * Streams an asset descriptor's bytes into destFile in 8 KB chunks until read returns -1. Any
     * IOException is printed and rethrown to the caller, and both streams are closed in the
     * finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File destFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            final byte[] buf = new byte[8 * 1024];
            int len;

            inputStream = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content URI, for example EXTERNAL_CONTENT_URI/42 for row id 42. With no such row it
     * inserts one holding just the path, but only if the file exists; otherwise it returns null.
     */
    private static Uri getMediaUriForFile(Context context, File destFile) {
        Uri updatedUri = null;
        final String path = destFile.getAbsolutePath();

        final Cursor c = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{path}, null);

        if (c != null && c.moveToFirst()) {
            final int idIdx = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            final int id = c.getInt(idIdx);

            updatedUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (destFile.exists()) {
                final ContentValues values = new ContentValues();

                values.put(MediaStore.Images.ImageColumns.DATA, path);
                updatedUri = context.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
        return updatedUri;
    }

    private Uri saveImage(int index, boolean isWallpaper) {
        final String assetPath = getPhotoPath(index);

        if (assetPath != "") {
            final Uri assetUri = Uri.parse(assetPath);

            if (assetUri != null) {
                String fileRoot = assetUri.getLastPathSegment();
                // The extension keeps its leading dot.
                String fileExt = fileRoot.substring(fileRoot.lastIndexOf("."));

                // Name the copy "wallpaper" when it is meant for use as wallpaper
                if (isWallpaper) {
                    if (fileRoot != null && !"".equals(fileRoot)) {
                        // Extract the extension from the file root
                        fileExt = fileRoot.substring(fileRoot.lastIndexOf("."));
                        fileRoot = "wallpaper";
                    } else {
                        fileRoot = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else {
                    if (fileRoot == null || "".equals(fileRoot)) {
                        fileRoot = "image";
                        fileExt = ".jpg";
                    }
                }

                final File directory;

                // Froyo and later use the public pictures directory; older builds assemble the
                // same layout from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator+"How to Draw Pokemons");
                }
                // For <= ECLAIR
                else {
                    directory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator+"How to Draw Pokemons");
                }

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                final File file;
                // Pick a file name that does not exist yet
                String fileName = directory.getAbsolutePath();

                if (fileName != null) {
                    fileName = makeUniqueFileName(fileName, fileRoot, fileExt);
                }

                Uri fileNameUri = fileName != null ? Uri.parse(fileName) : null;

                if (fileNameUri != null) {
                    file = new File(fileNameUri.getPath());
                } else {
                    file = null;
                }

                if (file != null) {
                    try {
                        final Resources assetManager = getResources();
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which is caught below.
                        final AssetFileDescriptor fd = assetManager.getAssets().openFd(assetPath);

                        copyAssetToFile(fd, file);

                        // To make it appear in the gallery
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileNameUri);

                        // Asks the media scanner to index the new file so it shows up in the
                        // gallery.
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The URI is returned whether or not the copy above succeeded.
                return fileNameUri;
            }
        }

        return null;
    }

    private static String makeUniqueFileName(String directory, String fileRoot, String fileExt) {
        // Append a counter until the name is free
        int fileSerial = 0;
        String fileName = fileRoot+fileExt;
        File fileCheck = new File(directory, fileName);
        while (fileCheck.exists()) {
            fileSerial++;
            fileName = fileRoot+String.valueOf(fileSerial)+fileExt;
            fileCheck = new File(directory, fileName);
        }

        fileName = "file://"+directory + File.separator + fileName;

        return fileName;
    }

    private void checkPermissionAndSetWallpaper() {
        // Stored in a field because the rationale dialog's listener reads it later; it equals the
        // constant used in the direct request.
        permissionRequestCode = FILE_SAVE_PERMISSION_REQUEST_CODE;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the system advises explaining the request first, typically after an
            // earlier denial.
            boolean permissionRequired =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionRequired) {
                // Show the rationale first
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Gallery220338_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), listener);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_SAVE_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Permission already held, so the current page is set right away.
            setWallpaper(pager.getCurrentItem());
        }
    }

    // Show a permission rationale
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        builder.create().show();
    }

    /**
     * Builds an ACTION_SEND intent for the photo at index, or returns null when sharing is off, no
     * path exists, or any step fails. The asset is copied into the app's internal files directory,
     * named with the current time in milliseconds plus the asset's extension so each share gets a
     * fresh file.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("image/*");

            final String assetPath = getPhotoPath(index);

            if (assetPath != "") {

                final String fileExt = assetPath.substring(assetPath.lastIndexOf("."));
                final String fileName = System.currentTimeMillis() + fileExt;
                final File file = new File(getFilesDir(), fileName);

                try {
                    final InputStream inputStream = getAssets().open(assetPath);
                    final byte[] buffer = new byte[1024];
                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int bytesRead;

                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }

                    fileOutputStream.close();
                    inputStream.close();

                    // Share the copy through the app's file provider
                    final Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                    // Lets the receiving app read the provider URI without holding storage
                    // permission.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    return sendIntent;
                } catch (final Exception ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser; a null from createShareIntent is passed on so callers
     * skip startActivity.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            final Intent sendIntent = createShareIntent(index);

            if (sendIntent != null) {
                return Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }

        return null;
    }


    /**
     * Inner class so it can read and clear the activity's wallpaperPending flag.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Wallpaper changes made elsewhere arrive with the flag down and show no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Maps a pager index to its asset path under the gallery folder, for example index 2 to the
     * gallery_3 prefix plus photoFiles[2]. Indexes outside the array yield an empty string.
     */
    private String getPhotoPath(final int index) {
        final Resources res = getResources();
        final String[] photoFiles = res.getStringArray(R.array.Gallery220338_photo_files);
        String photoPath = "";

        if (index >= 0 && index < photoFiles.length) {
            final String photoFile = photoFiles[index];

            if (photoFile != "") {
                photoPath = "Gallery220338/gallery_3/" + photoFile;
            }
        }

        return photoPath;
    }

    /**
     * Chooses how to apply the photo: before Gingerbread, unless a chooser is preferred, the asset
     * is written straight to WallpaperManager; otherwise setImageAs hands it to another app.
     */
    private void setWallpaper(int index) {
        // If wallpapers aren't enabled, don't do anything
        if (wallpaperEnabled) {
            // Before Gingerbread, set the wallpaper directly unless the chooser is preferred
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                !PermissionHelper.prefersChooser()) {
                final String assetName = getPhotoPath(index);

                if (assetName != "") {
                    try {
                        // Raised before setStream so the wallpaper-changed broadcast that follows
                        // finds it set; it is lowered again if the write fails.
                        wallpaperPending = true;

                        final InputStream is = getResources().getAssets().open(assetName);
                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                        wallpaperManager.setStream(is);
                        is.close();

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setImageAs(index);
            }
        }
    }

    /**
     * Saves a public copy of the photo, resolves its MediaStore URI and offers it through an
     * ACTION_ATTACH_DATA chooser. When no app handles that intent it either shows a fallback or
     * writes the asset directly as wallpaper.
     */
    private void setImageAs(int index) {
        if (wallpaperEnabled) {
            final String assetPath = getPhotoPath(index);

            if (assetPath != "") {
                // isWallpaper is always true here because this runs only when wallpaperEnabled is
                // set, so the copy is named wallpaper, wallpaper1 and so on, keeping the asset's
                // extension.
                final Uri saveUri = saveImage(index, wallpaperEnabled);
                final File imageFile = new File(saveUri.getPath());
                final Uri photoUri = getMediaUriForFile(this, imageFile);

                if (photoUri != null) {
                    final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(photoUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");

                    // Grant read and write access to the receiving app
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));

                    // New-task flag so the chooser starts as its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app handles "set as": use the fallback or set the wallpaper directly
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        // Same direct-write path as setWallpaper, so the receiver
                                        // can show the success toast.
                                        wallpaperPending = true;

                                        final InputStream is = getResources().getAssets().open(assetPath);
                                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                                        wallpaperManager.setStream(is);
                                        is.close();

                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Supplies one PhotoViewerFragment per photo file and tracks live fragments by position so the
     * activity can reach pages other than the current one.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep the map from holding on to fragments the pager has let go of.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry stays in the map but is emptied, so the caption loop skips that position.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the array on every call; the page count always equals the number of photo
            // files.
            return getResources().getStringArray(R.array.Gallery220338_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            final Resources res = getResources();
            Fragment fragment = null;

            if (res != null) {
                final String[] photoFiles = res.getStringArray(R.array.Gallery220338_photo_files);
                final String[] photoTitles = res.getStringArray(R.array.Gallery220338_photo_titles);
                final String[] photoCaptions = res.getStringArray(R.array.Gallery220338_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery220338/gallery_3/" + photoFiles[index],
                            photoTitles[index],
                            photoCaptions[index],
                            captionsVisible,
                            captionManager);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The returned fragment replaces any earlier reference for this position.
            Object fragmentObject = super.instantiateItem(container, position);

            if (fragmentObject != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)fragmentObject;
                WeakReference<Fragment> ref = fragmentRefs.get(position);

                if (ref != null) {
                    ref.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return fragmentObject;
        }
    }
}
