/*
 * Shows a swipeable gallery of bundled asset photos, one viewer fragment per page, whose file
 * names, titles and captions come from three parallel string arrays in resources. The pager
 * adapter builds a fragment per index and keeps weak references to live ones, so the caption
 * toggle can reach pages other than the current one. Page-change callbacks re-apply the shared
 * caption flag. Options and context menu items lead to sharing, which copies the asset to private
 * storage and offers it through a file provider, or to setting it as wallpaper, which first checks
 * storage permission and then either saves a copy into public Pictures and offers a chooser or
 * streams the asset to WallpaperManager. A receiver registered in onCreate and unregistered in
 * onDestroy shows a success toast when a wallpaper change arrives while a direct set is pending.
 * Caption visibility survives recreation through the saved instance state.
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

public class Gallery220339_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared by every instance; this class uses it only in isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    /**
     * Set to 2 before a request so the rationale dialog's listener can pass it on;
     * onRequestPermissionsResult compares against the literal 2, so both must stay equal.
     */
    private int storagePermissionRequestCode;
    PhotoViewPager viewPager;
    int currentIndex = -1;
    /**
     * When true, onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean restorePosition = true;
    /**
     * Evaluated once per instance at construction; it gates the wallpaper menu items and both
     * wallpaper paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    /**
     * Used as the caption state on a fresh start, and when false the captions menu item is
     * removed.
     */
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * True only between the start of a direct WallpaperManager write and either its failure or the
     * next wallpaper-changed broadcast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so captionsEnabledByDefault is already true
     * when it is copied here; moving this line above it would copy false.
     */
    private boolean captionState = this.captionsEnabledByDefault;
    /**
     * Assigned in onCreate before the adapter is created, so every fragment built by getItem
     * receives the loaded settings.
     */
    private ViewerSettings viewerSettings = null;

    /**
     * Reacts only while a direct set is pending, so wallpaper changes caused by other apps produce
     * no toast.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery220339_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Clearing the flag keeps a later unrelated wallpaper change from toasting again.
                Gallery220339_Content.clearWallpaperPending(Gallery220339_Content.this);
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps page index to its live fragment. References are weak so the map does not keep
         * destroyed fragments alive; entries are cleared rather than removed, so keys stay behind
         * for every index ever shown.
         */
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object object) {
            super.destroyItem(viewGroup, i, object);
            // Clearing the reference makes the caption loop in onOptionsItemSelected skip a page
            // whose fragment has been destroyed.
            WeakReference<Fragment> weakReference = this.fragmentReferences.get(Integer.valueOf(i));
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file-name array, read from resources on each
            // call.
            return Gallery220339_Content.this.getResources().getStringArray(R.array.Gallery220339_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = Gallery220339_Content.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery220339_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery220339_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery220339_photo_captions);
                // Index i ranges over the file-name array, so the title and caption arrays must be
                // at least as long, with entries in the same order.
                if (photoFiles == null || photoTitles == null || photoCaptions == null) {
                    return null;
                }
                // The fragment takes the caption flag as it is at creation; later toggles reach it
                // through setCaptionsVisible.
                return PhotoViewerFragment.newInstance("Gallery220339/gallery_4/" + photoFiles[i], photoTitles[i], photoCaptions[i], Gallery220339_Content.this.captionState, Gallery220339_Content.this.viewerSettings);
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // The base adapter returns the fragment already added for this position or else calls
            // getItem, so repeated calls for one index yield the same fragment while it lives.
            Object item = super.instantiateItem(viewGroup, i);
            if (item != null) {
                // The cast relies on getItem returning only PhotoViewerFragment instances.
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragmentReferences.get(Integer.valueOf(i));
                if (weakReference != null) {
                    weakReference.clear();
                }
                // Any previous reference for this index was cleared above and is replaced, so each
                // index maps to at most one fragment.
                this.fragmentReferences.put(Integer.valueOf(i), new WeakReference<>(photoViewerFragment));
            }
            return item;
        }
    }

    /**
     * Looks up the MediaStore image row whose _data column equals the file's absolute path and
     * returns the content Uri with that row's _id appended, e.g. id 42 gives
     * EXTERNAL_CONTENT_URI/42. With no matching row it inserts one for an existing file, and
     * otherwise returns null.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        String[] projection = {"_id"};
        String[] selectionArgs = {absolutePath};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data=? ", selectionArgs, null);
        // The cursor is closed on both the miss path and the hit path.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_data", absolutePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            return null;
        }
        Uri mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        cursor.close();
        return mediaUri;
    }

    private Uri saveImageToPictures(int i, boolean forWallpaper) {
        String photoAssetPath = getPhotoAssetPath(i);
        File targetFile = null;
        if (photoAssetPath != "") {
            Uri assetUri = Uri.parse(photoAssetPath);
            if (assetUri != null) {
                String lastPathSegment = assetUri.getLastPathSegment();
                // The extension keeps its dot: "cat.png" gives ".png".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // Wallpaper copies are all based on the name "wallpaper" with the asset's
                // extension, so repeated saves give wallpaper.png, wallpaper1.png and so on.
                if (forWallpaper) {
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    } else {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                File directory;
                // Public-directory lookup exists from API 8; older releases build the same
                // Pictures path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }
                if (!directory.exists()) {
                    // Creates any missing parent directories too.
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFilePath(absolutePath, lastPathSegment, extension);
                }
                Uri fileUri;
                if (absolutePath != null) {
                    fileUri = Uri.parse(absolutePath);
                    if (fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (targetFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), targetFile);
                        // The scan broadcast lets the new file appear in MediaStore, which
                        // getMediaStoreUri then queries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    // Appends a growing counter to the name until no file with that name exists.
    private static String uniqueFilePath(String directoryPath, String baseName, String extension) {
        String fileName = baseName + extension;
        int i = 0;
        File file = new File(directoryPath, fileName);
        while (file.exists()) {
            i++;
            // If wallpaper.jpg and wallpaper1.jpg already exist, the loop stops at i = 2 and the
            // name becomes wallpaper2.jpg.
            fileName = baseName + i + extension;
            file = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    /**
     * Sets the wallpaper from the current page once storage write permission is held; otherwise it
     * requests the permission, showing a rationale first when the platform advises one, and
     * onRequestPermissionsResult resumes the flow on a grant.
     */
    private void checkPermissionAndSetWallpaper() {
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform advises a rationale after an earlier denial that the user did not mark
            // as final.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Cancel shares this listener and does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220339_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery220339_Content.this.storagePermissionRequestCode);
                        }
                    }
                });
                return;
            } else {
                // The literal 2 matches storagePermissionRequestCode, set just above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
        }
        setAsWallpaper(this.viewPager.getCurrentItem());
    }

    @Override
    public final void onPageSelected(int i) {
        // On page selection this clears the pager's activeView and syncs page i's captions
        // without animation.
        this.viewPager.activeView = null;
        updateFragmentAt(i, this.captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
        // While dragging, page i is leaving and i + 1 is entering; an i + 1 past the last page is
        // ignored by the range check in updateFragmentAt.
        updateFragmentAt(i, this.captionState, false);
        updateFragmentAt(i + 1, this.captionState, false);
    }

    /**
     * Going through instantiateItem returns the cached fragment or builds one, so this can create
     * the fragment for a page not yet on screen.
     */
    private void updateFragmentAt(int i, boolean visible, boolean animate) {
        if (i >= 0 && i < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Copies the asset in 8 KiB chunks through buffered streams. A read or write failure is logged
     * and rethrown, and both streams are closed in finally; an exception thrown while closing
     * replaces any earlier one.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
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
            } catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    /**
     * Copies asset i into app-private storage under a name made of the current time in
     * milliseconds plus the asset's extension, then builds a send intent carrying a file-provider
     * Uri. Any exception, or sharing being off, gives null, and the callers then start nothing.
     */
    private Intent createShareIntent(int i) {
        if (this.shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String photoAssetPath = getPhotoAssetPath(i);
            if (photoAssetPath != "") {
                String extension = photoAssetPath.substring(photoAssetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                try {
                    InputStream inputStream = getAssets().open(photoAssetPath);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int read = inputStream.read(buffer, 0, 1024);
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    // The provider authority is the package name followed by ".provider".
                    Uri uriForFile = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // Lets the receiving app read the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                    return intent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int i) {
        Intent shareIntent;
        // Because of short-circuit evaluation, createShareIntent runs only when sharing is
        // enabled.
        if (this.shareEnabled && (shareIntent = createShareIntent(i)) != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns "" for an index outside the file array, such as -1, so callers check for "" before
     * using the path.
     */
    private String getPhotoAssetPath(int i) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery220339_photo_files);
        if (i < 0 || i >= photoFiles.length || photoFiles[i] == "") {
            return "";
        }
        return "Gallery220339/gallery_4/" + photoFiles[i];
    }

    /**
     * Static and package-visible so the inner receiver can clear the flag; it always returns
     * false.
     */
    static boolean clearWallpaperPending(Gallery220339_Content gallery) {
        gallery.wallpaperPending = false;
        return false;
    }

    /**
     * On SDK 9 and later, or when PermissionHelper.prefersChooser() is true, this hands off to
     * the chooser path. Otherwise it writes the asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int i) {
        if (!this.wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
            setImageAsWallpaper(i);
            return;
        }
        String photoAssetPath = getPhotoAssetPath(i);
        if (photoAssetPath != "") {
            try {
                // The flag is set before the write so the wallpaper-changed broadcast it triggers
                // finds it true.
                this.wallpaperPending = true;
                InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                WallpaperManager.getInstance(this).setStream(inputStream);
                inputStream.close();
                // The returned title is discarded.
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                this.wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves a copy under Pictures, resolves its MediaStore Uri and offers an attach-data chooser
     * so another app can set it. If no activity handles the chooser, it shows the helper's
     * fallback when one exists, or else writes the asset straight to WallpaperManager.
     */
    private void setImageAsWallpaper(int i) {
        if (!this.wallpaperEnabled) {
            return;
        }
        String photoAssetPath = getPhotoAssetPath(i);
        if (photoAssetPath != "") {
            // wallpaperEnabled is true here after the check above, so the copy is saved under the
            // "wallpaper" base name.
            Uri savedImageUri = saveImageToPictures(i, this.wallpaperEnabled);
            Uri mediaStoreUri = getMediaStoreUri(this, new File(savedImageUri.getPath()));
            if (mediaStoreUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaStoreUri, "image/*");
                // The "mimeType" extra repeats the type for receivers that read it from the
                // extras.
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // Required when a chooser may be started outside the current task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    if (PermissionHelper.hasFallback()) {
                        PermissionHelper.showFallback(this);
                        return;
                    }
                    try {
                        if (photoAssetPath != "") {
                            try {
                                // Same direct write as in setAsWallpaper, with the pending flag
                                // set first and cleared on failure.
                                this.wallpaperPending = true;
                                InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                                WallpaperManager.getInstance(this).setStream(inputStream);
                                inputStream.close();
                                getActivityTitleForAnalytics();
                            } catch (IOException ioException) {
                                this.wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException nullPointerException) {
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery220339_activity_title);
        // On recreation the saved flag wins, defaulting to true if the key is absent; on a fresh
        // start the default setting applies.
        this.captionState = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
        this.viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregister in onDestroy; the receiver stays registered for the whole
        // life of the activity.
        registerReceiver(this.wallpaperChangedReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // 16dp becomes 32px at density 2.0.
        this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        int i = -1;
        if (this.restorePosition) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                i = extras.getInt("index_position", -1);
            }
            if (i != -1) {
                // false jumps to the page without the scroll animation.
                this.viewPager.setCurrentItem(i, false);
            }
        }
        // The same ad placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering the receiver registered in onCreate keeps it from outliving the activity.
        unregisterReceiver(this.wallpaperChangedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // The same "CaptionState" key is read in onCreate and onRestoreInstanceState.
            bundle.putBoolean("CaptionState", this.captionState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Read before super so the flag is set before the base class restores its state;
            // missing keys default to true.
            this.captionState = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220339_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Menu items for disabled features are removed after inflation.
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // The share item is added in code and shown always as an action with a share icon.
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Dispatch by id: share and wallpaper return early, unknown ids go to super, and captions
        // falls through to the toggle below.
        if (itemId != R.id.captions) {
            if (itemId != R.id.set_as_wallpaper) {
                if (itemId != R.id.share) {
                    return super.onOptionsItemSelected(menuItem);
                }
                Intent shareChooser = createShareChooser(this.viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            checkPermissionAndSetWallpaper();
            return true;
        }
        // Flips the shared flag; the current page animates the change and every other live page
        // switches without animation.
        this.captionState = !this.captionState;
        int currentItem = this.viewPager.getCurrentItem();
        updateFragmentAt(currentItem, this.captionState, true);
        // Cleared or collected references yield null and are skipped; pages created later pick up
        // the new flag through getItem.
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
            Fragment fragment = null;
            WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentReferences.get(Integer.valueOf(i));
            if (weakReference != null) {
                fragment = weakReference.get();
            }
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
            if (i != currentItem && photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(this.captionState, false);
            }
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // Context actions are identified by group id, 1 for wallpaper and 3 for share, all
            // with item id 0; onContextItemSelected dispatches on the group.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.viewPager.getCurrentItem();
        // With no current page there is nothing to act on, so the item goes to super.
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 1) {
            if (this.wallpaperEnabled) {
                checkPermissionAndSetWallpaper();
            }
            return true;
        } else if (groupId != 2) {
            if (groupId != 3) {
                return super.onContextItemSelected(menuItem);
            }
            if (this.shareEnabled) {
                Intent shareChooser = createShareChooser(currentItem);
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the one used by both permission requests in
        // checkPermissionAndSetWallpaper.
        if (requestCode == 2) {
            // A denial or an empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(this.viewPager.getCurrentItem());
                return;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps each unpinned detail style for its pinned counterpart, e.g. UnpinnedNoImage
        // becomes PinnedNoImage; any other style id is returned unchanged.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }
}
