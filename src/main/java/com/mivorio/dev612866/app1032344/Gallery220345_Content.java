/*
 * A photo viewer activity that pages through images stored as app assets, with one
 * PhotoViewerFragment per page supplied by PhotoPagerAdapter from parallel file, title and caption
 * string arrays. Options and context menu choices lead to three actions: setting a wallpaper,
 * sharing, and toggling captions. The wallpaper flow is ensureStoragePermission, then
 * onRequestPermissionsResult if permission must be asked for, then applyWallpaper, then either
 * attachAsWallpaper (a chooser over a copy in the public pictures folder) or a direct
 * WallpaperManager write. The captionsVisible flag is kept in saved instance state and pushed to
 * pages on scroll, on selection and on toggle. wallpaperPending links a direct wallpaper write to
 * WallpaperReceiver, which is registered in onCreate and unregistered in onDestroy.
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
 * Detail activity that pages through the photos of Gallery220345.
 */
public class Gallery220345_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance of this activity because it is static; only isParentReachable uses
     * it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int currentPosition = -1;
    /**
     * When true, onCreate opens the page given by the index_position extra instead of page 0.
     */
    private boolean useIntentIndex = true;
    /**
     * Read once when the activity is constructed; it gates the wallpaper menu entries and both
     * wallpaper paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsAllowed = true;

    /**
     * One receiver per activity, registered for wallpaper-changed broadcasts in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on IOException or by
     * WallpaperReceiver after its success toast, so wallpaper changes made elsewhere show no
     * toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Only a starting value; onCreate overwrites it from saved state or from captionsAllowed.
     */
    private boolean captionsVisible = captionsAllowed;
    private ViewerSettings viewerSettings = null;

    private Uri copyToPictures(int position, boolean wallpaper) {
        String assetName = getPhotoAssetPath(position);
        Uri uri = null;
        File file = null;
        if (assetName != "") {
            Uri source = Uri.parse(assetName);
            if (source != null) {
                String name = source.getLastPathSegment();
                // The extension keeps its dot: "cat.png" yields ".png".
                String extension = name.substring(name.lastIndexOf("."));
                if (wallpaper) {
                    if (name != null && !"".equals(name)) {
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (name == null || "".equals(name)) {
                    name = "image";
                    extension = ".jpg";
                }
                File photoDir = null;
                // FROYO and later use the platform's public Pictures directory; older builds build
                // the same path by hand under the external storage root, with the same subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {                    
                    photoDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }

                // Missing folders are created before buildUniqueFileUri checks names inside them
                // and before the copy writes there.
                if (!photoDir.exists()) photoDir.mkdirs();
                String dirString = photoDir.getAbsolutePath();
                if (dirString != null) {
                    dirString = buildUniqueFileUri(dirString, name, extension);
                }
                if (dirString != null) {
                    uri = Uri.parse(dirString);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
                        // The copy finishes before the scan broadcast so the scanner indexes the
                        // complete file.
                        copyDescriptorToFile(afd, file);
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        // On an IOException the error is printed and the Uri built above is still
                        // returned.
                        e.printStackTrace();
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content Uri with the row id appended, e.g. id 42 gives EXTERNAL_CONTENT_URI/42.
     * When no row matches but the file exists, it inserts a row holding only DATA and returns the
     * insert result; otherwise it returns null. The cursor is closed on all three branches.
     */
    private static Uri findMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else if (file.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private static String buildUniqueFileUri(String location, String fileName, String extension) {
        String fullName = fileName + extension;
        File testFile = new File(location, fullName);
        int suffix = 0;
        while (testFile.exists()) {
            suffix++;
            fullName = fileName + suffix + extension;
            testFile = new File(location, fullName);
        }
        return "file://" + location + File.separator + fullName;
    }

    /**
     * Set to 2 in ensureStoragePermission, which is the code onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;

    /**
     * When write access to external storage is already granted, the current page is set as
     * wallpaper at once. Otherwise a permission request is made, first through a rationale dialog
     * when the platform asks for one, and the flow resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog sends both OK and Cancel to this listener, so only the
                        // positive button leads to a request; Cancel ends the flow.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220345_Content.this, new String[]{permission}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
            }
        } else {
            // permission already granted
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: { // setting as wallpaper
                // An empty grantResults array is treated the same as a denial. The wallpaper is
                // taken from the page that is current when the result arrives.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // we are allowed to set the wallpaper
                    int position = pager.getCurrentItem();
                    applyWallpaper(position);
                }
                break;
            }
            default:
                // Request codes other than 2 are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing for positions outside 0..count-1, such as position+1 on the last page.
     * instantiateItem returns the pager's existing fragment for that position or builds one, and
     * the adapter's override records it in fragmentRefs.
     */
    private void updateFragmentCaptions(int position, boolean newState, boolean animated) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(newState, animated);
            }
        }
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1. An error is printed and then
     * rethrown so the caller's catch sees it. Both streams are closed in finally, input first.
     */
    private static void copyDescriptorToFile(AssetFileDescriptor afd, File target) throws IOException {
        InputStream fis = null;
        OutputStream fos = null;
        try {
            byte[] buf = new byte[8192];
            fis = new BufferedInputStream(afd.createInputStream());
            fos = new BufferedOutputStream(new FileOutputStream(target));

            int readCount;
            while ((readCount = fis.read(buf)) != -1) {
                fos.write(buf, 0, readCount);
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw ioex;
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
                throw ioex;
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener )
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files directory under the current time in
     * milliseconds plus the asset's extension, e.g. <millis>.png. It exposes the copy through
     * FileProviderWrapper with the authority "<package>.provider" and grants read access to the
     * receiver. Sharing turned off, an empty asset path, or any exception during the copy all give
     * null.
     */
    private Intent buildShareIntent(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String assetName = getPhotoAssetPath(position);
            if (assetName != "") {
                String extension = assetName.substring(assetName.lastIndexOf("."));
                String extName = System.currentTimeMillis() + extension;

                File shareFile = new File(getFilesDir(), extName);
                try {
                    InputStream inFile = getAssets().open(assetName);
                    byte[] buffer = new byte[1024];
                    int len;
                    FileOutputStream fileOut = new FileOutputStream(shareFile);
                    // Copies in 1 KB reads and stops when a read returns 0 or -1.
                    while ((len = inFile.read(buffer, 0, 1024)) > 0) {
                        fileOut.write(buffer, 0, len);
                    }
                    fileOut.close();
                    inFile.close();
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);                    
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareUri);
                } catch (Exception ex) {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the share intent in a chooser titled share_using. A null from buildShareIntent passes
     * through, so callers skip startActivity.
     */
    private Intent createShareChooser(int position) {
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                result = Intent.createChooser (shareIntent, getString(R.string.share_using) );
            }
        }
        return result;
    }

    private String getPhotoAssetPath(int position) {
        String result = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery220345_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            if (photoFiles[position] != "") {
                result = "Gallery220345" + "/" + "gallery_10" + "/" + photoFiles[position];
            }
        }
        return result;
    }
    /**
     * On GINGERBREAD and later, or when PermissionHelper.prefersChooser is true, this hands off to
     * the chooser path. Otherwise it streams the asset straight into WallpaperManager.
     * wallpaperPending is set before setStream so the broadcast that follows triggers the success
     * toast, and it is reset if opening or writing fails.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    || PermissionHelper.prefersChooser() ) {
                attachAsWallpaper(position);
            } else {
                // older platform version
                String assetName = getPhotoAssetPath(position);
                if (assetName != "") {
                    try {
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(assetName);
                        WallpaperManager wm = WallpaperManager.getInstance(Gallery220345_Content.this);
						wm.setStream(is);
						is.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy named wallpaper<n>.<ext>, resolves or creates its MediaStore content Uri, and
     * offers it through an ACTION_ATTACH_DATA chooser with read and write grants. A null media Uri
     * ends the flow silently. If no activity can handle the chooser, PermissionHelper's fallback
     * is shown when one exists; otherwise the asset is written directly with WallpaperManager, as
     * in applyWallpaper.
     */
    private void attachAsWallpaper(int position) {
        if (wallpaperEnabled) {
            String assetName = getPhotoAssetPath(position);
            if (assetName != "") {                
                // wallpaperEnabled is true at this point, so the copy is given the "wallpaper"
                // base name.
                Uri wallPhotoUri = copyToPictures(position, wallpaperEnabled);
                File wallpaperFile = new File(wallPhotoUri.getPath());
                Uri mediaUri = findMediaStoreUri(Gallery220345_Content.this, wallpaperFile);
                if (mediaUri != null) {
                    final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);

                    setAsIntent.setDataAndType(mediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    // Stays true unless startActivity throws ActivityNotFoundException.
                    boolean attached = true;
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        attached = false;
                    }
                    if (!attached) {
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        }  else {
                            try {
                                if (assetName != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(assetName);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
										wm.setStream(is);
										is.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty page change listener callback.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Page change listener callback while scrolling.
     * Here we make sure the fragments know if they are currently scrolling
     * into view for caption display purposes.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // update the current and the following photo so that the
        // caption state stays in sync while scrolling
        updateFragmentCaptions(position, captionsVisible, false);
        // Syncing the next page as well means a page sliding into view already shows the current
        // caption state.
        updateFragmentCaptions(position+1, captionsVisible, false);
    }

    /**
     * Page change listener callback for a newly selected page.
     * We use this method to reset the appearance of the current view,
     * making sure it's in the proper state to display based on the
     * caption toggle state.
     */
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // The newly selected page is given the current caption state without animation.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart. The two mapped styles change
        // and any other style id is returned as is.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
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
        return navigationHelper.isParentReachable(this, "material");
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
        // Switches on the group id, which matches the groups added in onCreateContextMenu: 1 for
        // wallpaper and 3 for share. Group 2 is consumed with no action, and other groups fall
        // through to the superclass.
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: { // set as wallpaper
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                }
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }                    
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {            
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the view based on data embedded in
     * the calling Intent. In particular we're looking for
     * an index_position integer Extra that indicates which photo
     * is shown first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220345_activity_title);
        // A missing key in saved state defaults to true; a fresh start uses captionsAllowed. Both
        // this and viewerSettings are set before the adapter exists, so the first fragments built
        // receive them.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;
        viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registration here is paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperChangeReceiver, filter);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages into pixels for the device's density.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // The adapter has to be attached before setCurrentItem below can move to a page.
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        int index = -1;
        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing extra leaves index at -1, so the pager stays on page 0.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // we've been provided a specific image to open
                pager.setCurrentItem(index, false);
            }
        }
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdLoader.loadAd(this, adParent, AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group ids 1 and 3 are what onContextItemSelected switches on; the item ids are all
            // 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items removed here are the disabled features from the inflated menu, so the menu
            // matches the flags.
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code rather than inflated, and is always shown in the
            // action bar with the share icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adParent, AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
                return true;
            }
            case R.id.share: {
                // Shares the page shown at the moment the menu item is tapped.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            case R.id.captions: {
                // toggle the state in the options menu
                // and update the pager
                captionsVisible = !captionsVisible;
                int current = pager.getCurrentItem();
                updateFragmentCaptions(current, captionsVisible, true);
                int count = adapter.getCount();
                for (int i = 0; i < count; ++i) {
                    Fragment page = null;
                    // A position may have no entry, or an entry whose fragment has been cleared or
                    // collected; both leave page null and are skipped.
                    WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
                    if (ref != null) {
                        page = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) page;
                    if (i != current && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // restore the caption state
        if (state != null) {
            // Uses the same "CaptionState" key that onSaveInstanceState writes and onCreate reads.
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under "CaptionState" for onCreate and onRestoreInstanceState to read back.
            outState.putBoolean("CaptionState", captionsVisible);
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
     * Reports a successful wallpaper change started from this activity.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only wallpaper writes made by this activity, marked by wallpaperPending, produce the
            // toast; the flag is then reset so one write gives one toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Pager adapter that keeps weak references to the instantiated
     * PhotoViewerFragments so their captions can be toggled directly;
     * the references are cleared in destroyItem so that GC can reclaim
     * the fragments.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position. Weak references let destroyed fragments be collected; entries
         * are cleared but never removed, so a lookup can return a cleared reference.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing makes later get() calls return null, so the captions loop skips this
            // position.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array; getItem indexes the title and
            // caption arrays by the same position.
            return getResources().getStringArray(R.array.Gallery220345_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photos = res.getStringArray(R.array.Gallery220345_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery220345_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery220345_photo_captions);
                if (photos != null && titles != null && captions != null) {
					// Each new page receives its asset path, title, caption, the current caption
					// state and the shared viewer settings.
					return PhotoViewerFragment.newInstance("Gallery220345" + "/" + "gallery_10" + "/" + photos[position], titles[position], captions[position], captionsVisible, viewerSettings);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The pager calls this for each page it needs; recording the result here is what fills
            // fragmentRefs, replacing any earlier reference for the position.
            Object created = super.instantiateItem(container, position);
            if (created != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) created;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return created;
        }
    }
}
