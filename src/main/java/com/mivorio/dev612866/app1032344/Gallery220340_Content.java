/*
 * Shows a swipeable gallery of image assets listed in a string-array resource, one
 * PhotoViewerFragment per page, and lets the user toggle captions, share the current image or set
 * it as wallpaper. The pager adapter builds each page from parallel file, title and caption arrays
 * and keeps weak references, so a caption toggle can reach pages already created. Sharing copies
 * the asset into private storage and hands out a provider URI. Setting the wallpaper either
 * streams the asset straight into WallpaperManager or exports it to a public Pictures folder and
 * offers it through an ACTION_ATTACH_DATA chooser. Both wallpaper entry points pass a
 * storage-permission check first, and a receiver registered in onCreate and unregistered in
 * onDestroy shows a success toast when a direct wallpaper change was pending.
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

public class Gallery220340_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; in this class it is only used
     * by isParentReachable.
     */
    private static NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    int selectedIndex = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Set to 2 before a request; the rationale dialog's listener passes it on, and
     * onRequestPermissionsResult matches the same value 2.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once, when the activity object is constructed; it gates the wallpaper menu items
     * and both wallpaper paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream and cleared on IOException or by the
     * receiver, so the success toast appears only while this flag is set.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility: it starts from captionsEnabled, is restored from the
     * "CaptionState" bundle key, and is handed to each fragment the adapter creates.
     */
    private boolean captionState = captionsEnabled;
    /**
     * Loaded in onCreate before the adapter is attached, because getItem passes it to every new
     * fragment.
     */
    private ViewerSettings photoSettings = null;

    private static String buildUniqueFileName(String folder, String filename, String extension) {
        String fileNameAttempt = filename + extension;
        File file = new File(folder, fileNameAttempt);
        for (int counter = 1; file.exists(); ++counter) {
            fileNameAttempt = filename + counter + extension;
            file = new File(folder, fileNameAttempt);
        }
        return "file://" + folder + File.separator + fileNameAttempt;
    }

    /**
     * Resolves a file to a MediaStore content URI by matching the _data column against the
     * absolute path. A matching row gives EXTERNAL_CONTENT_URI plus its _id; with no row, a file
     * that exists on disk is inserted with only _data set; otherwise the result is null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"},
                "_data=? ",
                new String[]{filePath},
                null);
        Uri mediaUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int fileId = cursor.getInt(cursor.getColumnIndex("_id"));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", filePath);
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        // The cursor is closed after either branch, since the found branch also reads from it.
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    private Uri exportPhotoToPictures(int selectedIndex, boolean isWallpaper) {
        Uri mediaUri = null;
        String path = getPhotoAssetPath(selectedIndex);
        String filename = "image";
        if (path != "") {
            mediaUri = Uri.parse(path);
            if (mediaUri != null) {
                String srcFilename = mediaUri.getLastPathSegment();
                // Takes the text from the last dot, so "cat.png" gives ".png".
                String extension = srcFilename.substring(srcFilename.lastIndexOf("."));
                // Wallpaper exports use the base name "wallpaper", so repeated exports become
                // wallpaper.png, wallpaper1.png and so on.
                if (isWallpaper) {
                    filename = "wallpaper";
                } else if (srcFilename != null && !"".equals(srcFilename)) {
                    filename = srcFilename;
                }
                if (srcFilename != null && !"".equals(srcFilename)) {
                    extension = srcFilename.substring(srcFilename.lastIndexOf("."));
                } else {
                    extension = ".jpg";
                }
                File directory;
                // From FROYO on, the public Pictures directory comes from the platform API; older
                // builds build the same path from the external storage root plus "Pictures".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "How to Draw Pokemons");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "How to Draw Pokemons");
                }
                // Creates the folder and any missing parents before names are probed in it.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String folder = directory.getAbsolutePath();
                File dest = null;
                if (folder != null) {
                    String destPath = buildUniqueFileName(folder, filename, extension);
                    if (destPath != null) {
                        mediaUri = Uri.parse(destPath);
                        if (mediaUri != null) {
                            dest = new File(mediaUri.getPath());
                        }
                    }
                } else {
                    mediaUri = null;
                }
                if (dest != null) {
                    try {
                        // openFd only works for assets packaged uncompressed; any other asset
                        // throws an IOException, which is caught below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                        copyAssetToFile(afd, dest);
                        // Scanning the new file makes it visible to galleries and to the
                        // MediaStore lookup in findOrInsertMediaUri.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }

        return mediaUri;
    }

    /**
     * Streams the descriptor's content into the file in 8192-byte chunks until read returns -1.
     * IOExceptions are printed and rethrown. The finally block closes input, then output, and an
     * exception thrown while closing replaces any earlier one.
     */
    private static void copyAssetToFile(AssetFileDescriptor fileDescriptor, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(fileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            throw exception;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
                throw exception;
            }
        }
    }

    /**
     * The same listener is attached to both OK and Cancel, so it must tell them apart through the
     * which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, it sets the current page as wallpaper at once.
     * Otherwise it requests the permission, after a rationale dialog when the platform asks for
     * one, and onRequestPermissionsResult resumes with applyWallpaper when code 2 is granted.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any value but PERMISSION_GRANTED means the storage permission still has to be requested
        // first.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Only the positive button requests the permission; Cancel
                                    // matches no case, so nothing further happens.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery220340_Content.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                }
                            }
                        });
            } else {
                // The literal 2 is the request code that onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * instantiateItem returns the adapter's fragment for the position, creating it when needed.
     * The bounds check filters positions such as index + 1 on the last page.
     */
    private void refreshPhotoFragment(int index, boolean showCaption, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    /**
     * Copies the asset into getFilesDir under the current millisecond time plus the asset's
     * extension, for example <millis>.png, and builds an ACTION_SEND intent carrying a provider
     * URI for that copy. The result is null when sharing is off, the path is empty, or any
     * exception occurs during the copy or URI creation, because the catch block swallows it.
     */
    private Intent buildShareIntent(int index) {
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String path = getPhotoAssetPath(index);
            if (path != "") {
                String extension = path.substring(path.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File privateFile = new File(getFilesDir(), fileName);
                try {
                    InputStream is = getAssets().open(path);
                    // Reads at most 1024 bytes per pass, and the loop stops when read returns 0 or
                    // -1.
                    int size = 1024;
                    byte[] buffer = new byte[1024];
                    FileOutputStream fos = new FileOutputStream(privateFile);
                    int byteCount;
                    while ((byteCount = is.read(buffer, 0, size)) > 0) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.close();
                    is.close();
                    String authority = getPackageName() + ".provider";
                    Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, privateFile);
                    // Lets the receiving app read the private file through the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    result = shareIntent;
                } catch (Exception exception) {
                }
            }
        }
        return result;
    }

    /**
     * A null share intent is passed on as a null chooser, and callers skip startActivity in that
     * case.
     */
    private Intent createShareChooser(int index) {
        Intent chooser = null;
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(index);
            if (shareIntent != null) {
                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return chooser;
    }

    /**
     * Maps a pager index to an asset path: with files[0] = "a.jpg", index 0 gives
     * "Gallery220340/gallery_5/a.jpg". An out-of-range index returns the empty string, which
     * callers test before using the path.
     */
    private String getPhotoAssetPath(int index) {
        String folder = "Gallery220340/" + "gallery_5" + "/";
        String[] files = getResources().getStringArray(R.array.Gallery220340_photo_files);
        String path = "";
        if (index >= 0 && index < files.length && files[index] != "") {
            path = folder + files[index];
        }
        return path;
    }

    /**
     * Before GINGERBREAD, and unless PermissionHelper.prefersChooser returns true, the asset is
     * streamed straight into WallpaperManager. In every other case the export-and-chooser route in
     * setAsWallpaperViaIntent is used.
     */
    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.prefersChooser()) {
                String path = getPhotoAssetPath(index);
                if (path != "") {
                    try {
                        // The flag is set before setStream so it is already true when the
                        // ACTION_WALLPAPER_CHANGED broadcast reaches the receiver.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(path);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(stream);
                        stream.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException ioException) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsWallpaperViaIntent(index);
            }
        }
    }

    /**
     * Exports the asset to Pictures, resolves a MediaStore content URI for the copy and offers it
     * through an ACTION_ATTACH_DATA ("set as") chooser, with read and write grants. If no content
     * URI can be found or inserted, nothing is shown.
     */
    private void setAsWallpaperViaIntent(int index) {
        if (wallpaperEnabled) {
            String path = getPhotoAssetPath(index);
            if (path != "") {
                // wallpaperEnabled is true inside this guard, so the export always uses the
                // "wallpaper" base name.
                Uri mediaUri = exportPhotoToPictures(index, wallpaperEnabled);
                File file = new File(mediaUri.getPath());
                Uri contentUri = findOrInsertMediaUri(this, file);
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Read and write access, granted to the app that handles the image.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // Starts the chooser with FLAG_ACTIVITY_NEW_TASK, in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException activityNotFound) {
                        // When no activity handles the chooser, PermissionHelper.hasFallback
                        // chooses between its fallback UI and setting the wallpaper directly from
                        // the asset.
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            // No app handles "set as": set the asset directly as wallpaper
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(path);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(stream);
                                        stream.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioException) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe both the page being left and the next one are visible, so both get the
     * current caption state, without animation.
     */
    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        int index = position - 0;
        refreshPhotoFragment(index, captionState, false);
        refreshPhotoFragment(index + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshPhotoFragment(position - 0, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220340_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Switches the unpinned detail styles to their pinned counterparts and returns any other style
     * from the superclass unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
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

    /**
     * Group ids match those added in onCreateContextMenu: 1 runs the wallpaper flow and 3 the
     * share flow. Group 2 is consumed with no action, and any other group, or a current item of
     * -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = viewPager.getCurrentItem();
        if (index == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    result = true;
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent chooser = createShareChooser(index);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    /**
     * Caption state is restored and photoSettings loaded before the adapter is attached, because
     * the first fragments read both as they are created. The receiver registered here pairs with
     * unregisterReceiver in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery220340_activity_title);
        // A bundle without the "CaptionState" key yields true.
        captionState = savedInstanceState == null ? captionsEnabled : savedInstanceState.getBoolean("CaptionState", true);
        photoSettings = ViewerSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the screen: at density 2.0 the margin is 32px.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // A missing extra, or -1, leaves the pager on page 0; any other value is selected without
        // a scroll animation.
        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int intentIndex = -1;
            if (extras != null) {
                intentIndex = extras.getInt("index_position", -1);
            }
            if (intentIndex != -1) {
                viewPager.setCurrentItem(intentIndex, false);
            }
        }

        // onDelayedAdLoad repeats this load into the same layout.
        LinearLayout linear = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linear, AdPlacements.CONTENT);
    }

    /**
     * The group ids given here are the values onContextItemSelected switches on; each item has id
     * 0.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the captions and wallpaper items when those features are off. The share item is
     * added in code with id R.id.share, which the share case of onOptionsItemSelected matches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareMenuItem;
            shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                // Keeps share on the toolbar instead of in the overflow menu.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linear = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linear, AdPlacements.CONTENT);
    }

    /**
     * Unregisters the receiver registered in onCreate; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The captions item flips captionState, animates the current page, then updates the other live
     * fragments without animation. Pages created later read the new state in getItem.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.captions:
                this.captionState = !this.captionState;
                int currentIndex = this.viewPager.getCurrentItem();
                this.refreshPhotoFragment(currentIndex, this.captionState, true);
                // Only instantiated positions have map entries; a missing entry, or one cleared by
                // destroyItem or by garbage collection, yields a null fragment and is skipped.
                for (int index = 0; index < this.pagerAdapter.getCount(); index++) {
                    Fragment ref = null;
                    WeakReference<Fragment> weakRef = this.pagerAdapter.fragmentRefs.get(index);
                    if (weakRef != null) {
                        ref = weakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) ref;
                    if (index == currentIndex) {
                        continue;
                    }
                    if (fragment != null) {
                        fragment.setCaptionsVisible(this.captionState, false);
                    }
                }
                break;

            case R.id.set_as_wallpaper:
                this.setWallpaperWithPermission();
                break;

            case R.id.share:
                Intent shareChooser = this.createShareChooser(this.viewPager.getCurrentItem());
                if (shareChooser != null) {
                    this.startActivity(shareChooser);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Code 2 is the storage request made for the wallpaper; a grant applies the current page and a
     * denial does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(viewPager.getCurrentItem());
        }

    }

    /**
     * A missing "CaptionState" key gives true, the same default that onCreate uses.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores captionState under "CaptionState", the key that onCreate and onRestoreInstanceState
     * read.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionState);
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
     * Builds one PhotoViewerFragment per asset. FragmentStatePagerAdapter destroys off-screen
     * fragments and keeps their saved state, so fragmentRefs maps each position to a weak
     * reference of its current fragment. This lets the activity reach live pages without keeping
     * them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the map entry stays, so later lookups get a null
            // fragment for this position.
            WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        /**
         * The count comes from the files array each time; getItem indexes the titles and captions
         * arrays with the same position, so they need at least as many entries.
         */
        @Override
        public final int getCount() {
            Resources resources = getResources();
            return resources.getStringArray(R.array.Gallery220340_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            Fragment fragment = null;
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery220340_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery220340_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery220340_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // Uses the same folder prefix as getPhotoAssetPath; the two must change
                    // together.
                    String path = "Gallery220340/gallery_5/" + files[position];
                    // captionState is read at creation time, so a page built after a toggle starts
                    // with the toggled value.
                    fragment = PhotoViewerFragment.newInstance(path, titles[position],
                            captions[position], Gallery220340_Content.this.captionState,
                            Gallery220340_Content.this.photoSettings);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            final Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Any earlier reference for this position is cleared before the new fragment's
                // reference replaces it.
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(fragment));
            }
            return object;
        }
    }

    /**
     * Reads and clears the activity's wallpaperPending on ACTION_WALLPAPER_CHANGED. The toast
     * appears only while a direct change is pending, and later broadcasts stay silent until the
     * flag is set again.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }

        }
    }
}
