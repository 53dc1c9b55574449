/*
 * Shows a swipeable full-screen viewer for images bundled as assets, with file names, titles and
 * captions read from three parallel string-array resources indexed by page position. A ViewPager
 * drives a FragmentStatePagerAdapter that builds one viewer fragment per page, and the adapter
 * keeps weak references to the fragments it has instantiated so a caption toggle can reach pages
 * other than the current one. Option and context menu actions either share the current image or
 * set it as wallpaper. Sharing copies the asset into private storage and exposes it through a
 * provider Uri. Setting wallpaper checks storage permission, copies the asset into a public
 * Pictures folder and opens a "set as" chooser, with a direct WallpaperManager path as fallback. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy confirms wallpaper
 * changes this activity started.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery220353_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only use here.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    PhotoViewPager pager;

    PhotoPagerAdapter pagerAdapter;

    int currentIndex = -1;
    /**
     * Set to 2 before any request so the rationale dialog's callback, which runs later, passes the
     * same code that onRequestPermissionsResult switches on.
     */
    private int permissionRequestCode;
    /**
     * Gates the jump to the intent's index_position extra in onCreate.
     */
    private boolean scrollToIndexOnCreate = true;
    /**
     * Read once when the activity is constructed; when false, the wallpaper option and context
     * entry are not added and setWallpaperAt and openSetAsIntent do nothing.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    /**
     * When false, the caption toggle is removed from the options menu; it is also the starting
     * caption state when no saved state exists.
     */
    private boolean captionsEnabledDefault = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared by the receiver after
     * its toast, or on IOException, so the toast answers a change this activity asked for.
     */
    private boolean wallpaperChangePending = false;

    /**
     * Field initializers run in textual order, so captionsEnabledDefault is already set when this
     * copies it.
     */
    private boolean captionsVisible = captionsEnabledDefault;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates.
     */
    private ViewerSettings captionHelper = null;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the same ad container that onCreate loads into.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "CaptionState" key must match the key read in onRestoreInstanceState and onCreate.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220353_activity_title);

        // Determine caption visibility
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        else
            captionsVisible = captionsEnabledDefault;

        // Must be assigned before the adapter is attached below, since getItem passes this helper
        // into each new fragment.
        captionHelper = ViewerSettings.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Without this listener, caption state would not be applied to pages as they come into
        // view.
        pager.setOnPageChangeListener(this);

        // Scroll to specified index after initial creation only
        if (scrollToIndexOnCreate) {
            Bundle extraArguments = getIntent().getExtras();
            // -1 marks a missing extra. Any other value is passed to setCurrentItem with animation
            // off, so the viewer opens directly on that page.
            int indexPosition = -1;
            if (extraArguments != null)
                indexPosition = extraArguments.getInt("index_position", -1);
            if (indexPosition != -1)
                pager.setCurrentItem(indexPosition, false);
        }

        // Ad support
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdPlacements.CONTENT);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the literal "material" to the shared helper as it stands.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflated first so the items removed below exist in the menu.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabledDefault)
                menu.removeItem(R.id.captions);
            if (!canSetWallpaper)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (canShare) {
            // Added in code with the R.id.share id, so onOptionsItemSelected routes it to the
            // share case. SHOW_AS_ACTION_ALWAYS keeps it on the toolbar rather than in the
            // overflow.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // Make item always visible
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSetWallpaper();
                return true;
            case R.id.captions:
                // Only the current page animates its change. Other pages update at once, and pages
                // with no live fragment read the new value from getItem when recreated.
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                applyCaptionState(currentItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // The Integer key is autoboxed; pages never instantiated have no entry and
                    // give null.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null)
                        cachedFragment = ref.get();
                    // A weak reference cleared by destroyItem or by garbage collection yields null
                    // here, and that page is skipped.
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if ((i != currentItem) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                // A null chooser means the share copy failed, so nothing is launched.
                Intent shareChooser = buildShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page gets its caption state.
        pager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page at position and the next one are on screen. For example,
        // dragging from page 3 toward 4 updates pages 3 and 4.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    private void applyCaptionState(int pageIndex, boolean captionsVisible, boolean animate) {
        // Bounds check drops position + 1 on the last page; with 10 pages, index 10 is ignored.
        if ((pageIndex >= 0) && (pageIndex < pagerAdapter.getCount())) {
            // FragmentStatePagerAdapter.instantiateItem returns the existing fragment for the
            // position, or creates one through getItem. The override below also refreshes the weak
            // reference map.
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, pageIndex);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /* {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();
    }

    /* {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();
    }

    /* {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered after super so the receiver does not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Inner class, so it reads and clears the activity's wallpaperChangePending flag directly.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other wallpaper-changed broadcasts are ignored unless a change from this activity is
            // pending.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state, so
     * fragment references here can go stale at any time.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; weak so the map does not keep destroyed fragments alive.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public int getCount() {
            // Re-reads the resource on every call. The page count is the number of file entries,
            // so the title and caption arrays must be at least as long.
            Resources resources = getResources();
            String[] photoFileArray = resources.getStringArray(R.array.Gallery220353_photo_files);
            return photoFileArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Retrieve data from resources
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFileArray = resources.getStringArray(R.array.Gallery220353_photo_files);
                String[] photoTitleArray = resources.getStringArray(R.array.Gallery220353_photo_titles);
                String[] photoCaptionArray = resources.getStringArray(R.array.Gallery220353_photo_captions);
                // The three arrays are parallel: one position indexes file, title and caption
                // together. The asset prefix matches the one in getPhotoPath, so viewing, sharing
                // and wallpaper use the same file.
                if (photoFileArray != null && photoTitleArray != null && photoCaptionArray != null)
                    return PhotoViewerFragment.newInstance("Gallery220353/gallery_17/" + photoFileArray[position],
                            photoTitleArray[position],
                            photoCaptionArray[position],
                            captionsVisible,
                            captionHelper);
            }
            // Reached only when resources or one of the arrays is null.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared but the map entry stays, so the caption loop sees null for
            // this position until it is instantiated again.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null)
                ref.clear();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast below relies on getItem producing PhotoViewerFragment instances.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment instantiatedFragment = (PhotoViewerFragment) object;
                // Cache a weak reference to instantiated fragments
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null)
                    ref.clear();
                // Replaces any earlier reference for this position, so the map holds the latest
                // fragment per page.
                fragmentRefs.put(position, new WeakReference<Fragment>(instantiatedFragment));
            }
            return object;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Actions are told apart by group id (1 for wallpaper, 3 for share); both items use item
        // id 0.
        if (canSetWallpaper) menu.add(1, 0, Menu.NONE, R.string.photo_context_menu_wallpaper);
        if (canShare) menu.add(3, 0, Menu.NONE, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the page currently shown, not on the view that was long-pressed.
        int position = pager.getCurrentItem();
        if (position != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                case 1:
                    if (canSetWallpaper) checkStoragePermissionThenSetWallpaper();
                    break;
                case 2:
                    // No group-2 item is added by onCreateContextMenu here; one is consumed
                    // without action.
                    break;
                case 3:
                    if (canShare) {
                        Intent chooserIntent = buildShareChooser(position);
                        if (chooserIntent != null)
                            startActivity(chooserIntent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void checkStoragePermissionThenSetWallpaper() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only if the user presses OK; Cancel
            // runs the same listener with a different button value and does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220353_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
                return;
            }

            // The literal 2 equals permissionRequestCode, so the result lands in the same case.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            // Permission already held, so the wallpaper flow runs at once.
            setWallpaperAt(pager.getCurrentItem());
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // grantResults can be empty when the request is interrupted; that is treated like
                // a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the page shown when the result arrives, which may differ from when the
                    // request was made.
                    setWallpaperAt(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
        String assetPath = getPhotoPath(position);
        Uri newMediaUri = null;

        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                // The extension keeps its dot: "photo_3.png" gives ".png".
                String fileExtension = filename.substring(filename.lastIndexOf("."));

                // Wallpaper copies keep the extension but take the base name "wallpaper". For
                // example, "photo_3.png" becomes "wallpaper.png", or "wallpaper1.png" if that name
                // exists.
                if (isWallpaper) {
                    // Wallpapers are saved under a fixed base name
                    if ((filename == null) || "".equals(filename)) {
                        // Default to wallpaper.jpg
                        filename = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        // Keep the original extension
                        fileExtension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if ((filename == null) || "".equals(filename)) {
                        // Default to image.jpg
                        filename = "image";
                        fileExtension = ".jpg";
                    }
                }

                File destFolder;
                // From API 8, the platform's public Pictures directory is used; earlier versions
                // build the same location from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }
                if (!destFolder.exists()) {
                    // Creates the whole folder chain when it is missing.
                    destFolder.mkdirs();
                }
                String absPath = destFolder.getAbsolutePath();

                if (absPath != null) {
                    absPath = uniqueFileUri(absPath, filename, fileExtension);
                }

                Uri imageUri = null;
                if (absPath != null) {
                    imageUri = Uri.parse(absPath);
                    if (imageUri != null) {
                        destFolder = new File(imageUri.getPath());
                    } else {
                        destFolder = null;
                    }
                } else {
                    // Unable to build unique file Uri
                    destFolder = null;
                    imageUri = null;
                }

                if (destFolder != null) {
                    try {
                        // Write out the requested asset
                        AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(fd, destFolder);

                        // Indexing the new file lets getMediaStoreUri later find it by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                newMediaUri = imageUri;
            }
        }

        return newMediaUri;
    }

    /**
     * Looks up the image's MediaStore row by its _data path and returns a content Uri ending in
     * the row id; for id 42 the Uri ends in "/42". If no row exists but the file does, a row is
     * inserted and its Uri returned. Otherwise the result is null.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri uri = null;
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, "_data=? ", new String[] { path }, null);
        if (cursor != null && cursor.moveToFirst())
        {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(idIndex);
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (file.exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        // The cursor is closed whichever branch ran.
        if (cursor != null)
        {
            cursor.close();
        }
        return  uri;
    }

    private static String uniqueFileUri(String basePath, String baseName, String extension) {
        String uri;

        String fileName = baseName + extension;
        File file = new File(basePath, fileName);
        int count = 0;
        while (file.exists()) {
            count++;
            fileName = baseName + count + extension;
            file = new File(basePath, fileName);
        }

        uri = "file://" + basePath + File.separator + fileName;

        return uri;
    }

    /**
     * Copies the asset to the destination in 8 KB chunks. An IOException is printed and rethrown,
     * and both streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File destination) throws IOException {

        //Create streams for input/output.
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            //Create the buffer array.
            byte[] data = new byte[8192];
            int count;

            //Open the streams.
            in = new BufferedInputStream(assetFile.createInputStream());

            out = new BufferedOutputStream(new FileOutputStream(destination));

            //Write data to the output file
            while ((count = in.read(data)) != -1) {
                // Writes only the bytes read, since the final chunk is usually shorter than the
                // buffer.
                out.write(data, 0, count);
            }

        } catch (IOException e) {

            //Print stack trace and rethrow the exception.
            e.printStackTrace();
            throw e;

        } finally {

            //Close the streams.
            try {

                if (in != null) {

                    in.close();
                }
                if (out != null) {

                    out.close();
                }
            } catch (IOException ex) {

                //Print stack trace and rethrow the exception.
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * The same listener handles both buttons; callers tell them apart by the button value passed
     * to onClick.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create();
        dialog.show();

    }

    /**
     * Maps a page position to its asset path. A position outside the file array gives "". For
     * example, position 0 with entry "a.jpg" gives "Gallery220353/gallery_17/a.jpg".
     */
    private String getPhotoPath(int position) {
        Resources resources = getResources();
        String[] photoFileArray = resources.getStringArray(R.array.Gallery220353_photo_files);
        String assetPath = "";
        if ((position >= 0) && (position < photoFileArray.length)) {
            if (photoFileArray[position] != "") {
                assetPath = "Gallery220353/gallery_17/" + photoFileArray[position];
            }
        }
        return assetPath;
    }

    /**
     * Copies the image into Pictures, resolves its MediaStore content Uri and offers an
     * ACTION_ATTACH_DATA ("set as") chooser. If no app can handle it, PermissionHelper's fallback
     * is used when present, otherwise the asset is fed straight to WallpaperManager.
     */
    private void openSetAsIntent(int position) {
        if (canSetWallpaper) {
            String assetPath = getPhotoPath(position);
            if (assetPath != "") {
                // canSetWallpaper is true inside this branch, so the copy is written with the
                // "wallpaper" base name.
                Uri imageUri = copyPhotoToPictures(position, canSetWallpaper);
                Uri mediaUri = getMediaStoreUri(this, new File(imageUri.getPath()));
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants the chosen app access to the MediaStore Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        // ActivityNotFoundException here means no app accepted the chooser intent.
                        startActivity(chooser);
                    } catch (ActivityNotFoundException exception) {
                        // Let the helper deal with a missing "set as" handler if it can
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                            return;
                        }
                        // Revert to simplistic set wallpaper
                        try {
                            if (assetPath != "") {
                                try {
                                    // Set before setStream so the resulting wallpaper-changed
                                    // broadcast finds the flag raised.
                                    wallpaperChangePending = true;

                                    InputStream stream = getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(stream);
                                    stream.close();
                                    getActivityTitleForAnalytics();
                                } catch (IOException e) {
                                    wallpaperChangePending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e) {
                            // NOP
                        }
                    }
                }
            }
        }
    }

    private void setWallpaperAt(int position) {
        if (canSetWallpaper) {
            // Only below API 9, and when PermissionHelper does not prefer the chooser, is the
            // wallpaper set directly from the asset stream; every other case goes through
            // openSetAsIntent.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !PermissionHelper.prefersChooser()) {
                // Use inline code to set wallpaper for older versions
                String selectedAssetPath = getPhotoPath(position);

                try {
                    if (selectedAssetPath != "") {
                        wallpaperChangePending = true;

                        // Get the selected image.
                        InputStream stream = getResources().getAssets().open(selectedAssetPath);
                        // Set the wallpaper
                        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
                        myWallpaperManager.setStream(stream);
                        stream.close();
                        getActivityTitleForAnalytics();
                    }
                } catch (IOException e) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            } else {
                openSetAsIntent(position);
            }
        }
    }

    /**
     * Copies the asset into private storage under a millisecond timestamp name, so a time of
     * 123456789 with ".jpg" gives "123456789.jpg". It then wraps the file in a provider Uri whose
     * authority is the package name plus ".provider". Any exception returns null, and the caller
     * then shows nothing.
     */
    private Intent buildShareIntent(int position) {
        if (canShare) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String sharePhotoPath = getPhotoPath(position);
            if (sharePhotoPath != "") {
                String photoExtension = sharePhotoPath.substring(sharePhotoPath.lastIndexOf("."));
                String photoFilename = System.currentTimeMillis() + photoExtension;
                File photoFile = new File(getFilesDir(), photoFilename);
                try {
                    InputStream imageStream = getAssets().open(sharePhotoPath);
                    byte[] buffer = new byte[1024];

                    FileOutputStream outStream = null;
                    outStream = new FileOutputStream(photoFile);
                    int sizeRead = 0;
                    // Reads up to 1024 bytes at a time; read returns -1 at the end, which the > 0
                    // test ends on.
                    while ((sizeRead = imageStream.read(buffer, 0, 1024)) > 0) {
                        outStream.write(buffer, 0, sizeRead);
                    }
                    outStream.close();

                    imageStream.close();
                    Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider",
                            photoFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The read-grant flag above lets the receiving app open this content Uri.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using; a null share intent gives a null
     * chooser.
     */
    private Intent buildShareChooser(int position) {
        Intent chooser = null;
        if (canShare) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null)
                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return chooser;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned versions and returns any other style
        // unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        // Detail screens always use the pinned variant of the chosen style
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // This layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

}
