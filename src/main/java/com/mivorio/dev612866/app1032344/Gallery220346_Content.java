/*
 * Shows the photos bundled in the app's assets as a swipeable pager, with one fragment per entry
 * of a string array, and opens at the index passed in the launching intent. From the options or
 * long-press menu the user can toggle captions, share the current photo or set it as wallpaper.
 * Sharing copies the asset into app-private storage and sends a file-provider URI. Setting a
 * wallpaper first checks write-storage permission, then copies the asset into a public pictures
 * folder, registers it with the media store and offers a "set as" chooser, or else calls
 * WallpaperManager directly. Caption visibility lives in the activity, survives recreation through
 * the saved-state bundle, and reaches the fragments through page-change callbacks and the
 * adapter's weak-reference cache.
 */
package com.mivorio.dev612866.app1032344;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

/**
 * Receives its own page-change callbacks, so caption state is pushed to pages while they scroll
 * into view and when one is selected.
 */
public class Gallery220346_Content extends MivorioActivity implements
        ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; here it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    int selectedPosition = -1;
    /**
     * When true, onCreate jumps to the page given by the intent's "index_position" extra instead
     * of staying on the first page.
     */
    private boolean scrollToIntentIndex = true;

    /**
     * Show wallpaper menu option.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Show share menu option.
     */
    private boolean shareEnabled = true;
    /**
     * Show captions on application start.
     */
    private boolean captionsEnabledByDefault = true;

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * listens only while the activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to true only just before a direct WallpaperManager.setStream call, and cleared on
     * IOException or once the receiver has shown its toast. The success toast therefore appears
     * only for wallpapers set that way, not through the chooser.
     */
    private boolean wallpaperPending = false;

    /**
     * Current caption visibility.
     */
    private boolean captionState = captionsEnabledByDefault;
    /**
     * Filled in onCreate before the adapter is attached; getItem passes it to every fragment it
     * creates.
     */
    private ViewerSettings viewerSettings = null;

    /**
     * Save a photo to the public pictures folder and request a media scan for it.
     * @param photoIndex    The index of the photo to save.
     * @param isWallpaper   Save with the wallpaper name. Otherwise, save with the image name.
     */
    private Uri saveToPicturesFolder(int photoIndex, boolean isWallpaper) {
        // Stays null when the index has no asset path, and also when the last path segment cannot
        // be turned into a destination file.
        Uri photoUri = null;
        String photoPath = getPhotoAssetPath(photoIndex);
        if (photoPath != "") {
            Uri assetFileUri = Uri.parse(photoPath);
            if (assetFileUri != null) {
                // For an asset path such as "Gallery220346/gallery_11/cat.png" this is "cat.png",
                // and the next line takes ".png" from the last dot onward.
                String imageName = assetFileUri.getLastPathSegment();
                String fileExt = imageName.substring(imageName.lastIndexOf("."));

                // If its a wallpaper, then set the filename to "wallpaper"
                // Otherwise, use the original file name, or "image" as the default
                if (isWallpaper) {
                    if (imageName != null && !"".equals(imageName)) {
                        fileExt = imageName.substring(imageName.lastIndexOf("."));
                    } else {
                        fileExt = ".jpg";
                    }
                    imageName = "wallpaper";
                } else if (imageName == null || "".equals(imageName)) {
                    imageName = "image";
                    fileExt = ".jpg";
                }

                File photoDirectory = null;
                // From Froyo on, the platform's public Pictures directory is used. Older releases
                // build the same kind of path by hand under the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }

                // Creates the folder and any missing parents the first time a photo is saved.
                if (!photoDirectory.exists()) {
                    photoDirectory.mkdirs();
                }

                String photoDirectoryPath = photoDirectory.getAbsolutePath();
                String uniquePath = null;
                if (photoDirectoryPath != null) {
                    uniquePath = uniqueFilePath(photoDirectoryPath, imageName, fileExt);
                }

                File photoFile = null;
                if (uniquePath != null) {
                    photoUri = Uri.parse(uniquePath);
                    if (photoUri != null) {
                        photoFile = new File(photoUri.getPath());
                    }
                }

                if (photoFile != null) {
                    AssetManager am = getResources().getAssets();
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws an IOException, which is logged here and
                        // leaves the scan unsent.
                        AssetFileDescriptor afd = am.openFd(photoPath);
                        copyAssetToFile(afd, photoFile);
                        // Asks the media scanner to index the new file so gallery apps and the
                        // media store can find it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return photoUri;
    }

    /**
     * Get the URI of the item if found in the system media database.
     * If not found, then insert a new item and return the new URI.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        Uri resultUri = null;
        String absolutePath = imageFile.getAbsolutePath();
        ContentResolver contentResolver = context.getContentResolver();
        // Looks the image up by its absolute file path in the DATA column and fetches only the row
        // id.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID},
            MediaStore.Images.Media.DATA + "=? ",
            new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The id is appended to the images collection URI, giving a content URI of the form
            // <EXTERNAL_CONTENT_URI>/<id>.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            resultUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            resultUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return resultUri;
    }

    private static String uniqueFilePath(String filePath, String fileName, String extension) {
        String filename = fileName + extension;
        File file = new File(filePath, filename);
        int count = 0;
        while (file.exists()) {
            count++;
            filename = fileName + count + extension;
            file = new File(filePath, filename);
        }
        return "file://" + filePath + File.separator + filename;
    }

    /**
     * Set to 2 on each ensureStoragePermission call; onRequestPermissionsResult matches the
     * literal 2, so both values must stay in step.
     */
    private int permissionRequestCode;

    /**
     * Entry point for every "set as wallpaper" action. If write permission is already granted, it
     * sets the current page immediately. Otherwise the request is asked for, after a rationale
     * dialog if the system suggests one. The grant is then handled in onRequestPermissionsResult,
     * which uses the page that is current at that later moment.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both buttons, so the request is made only when OK, the
                // positive button, was pressed; Cancel just closes the dialog.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220346_Content.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Gallery220346_Content.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows a simple OK/Cancel dialog; the caller's listener receives the button constant in
     * `which`.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Handles only request code 2 here; any other code goes to the base activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
          case 2: {
            // Android delivers an empty result array when the request is interrupted, so length is
            // checked first. Only index 0 matters, because a single permission was requested.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(viewPager.getCurrentItem());
            }
            break;
          }
          default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Updates the caption visibility of the page fragment at the given position.
     */
    private void refreshFragment(int position, boolean captionsVisible, boolean forceCaptionsUpdate) {
        // Positions outside the adapter's range are ignored, which lets onPageScrolled pass
        // position + 1 on the last page. instantiateItem returns the fragment already held for
        // that position or creates one.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
                .instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, forceCaptionsUpdate);
            }
        }
    }

    /**
     * Copies the asset's bytes into the file and closes both streams in the finally block.
     * IOExceptions are logged and rethrown so saveToPicturesFolder can skip the media-scan
     * broadcast.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            // An 8 KB buffer; each write uses only the `length` bytes actually read in that pass.
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(afd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a name made from the current
     * millisecond time plus the asset's extension, e.g. "<millis>.png". It then wraps that file in
     * a content URI. Any exception during the copy or URI creation yields null, and callers then
     * start nothing.
     */
    private Intent buildShareIntent(int photoIndex) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String photoPath = getPhotoAssetPath(photoIndex);
            if (photoPath != "") {
                String fileExt = photoPath.substring(photoPath.lastIndexOf("."));
                File photoFile = new File(getFilesDir(), System.currentTimeMillis() + fileExt);
                try {
                    InputStream is = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    FileOutputStream outStream = new FileOutputStream(photoFile);
                    // The loop stops when read returns -1 at end of stream; the > 0 test also
                    // stops on a zero-length read.
                    while ((length = is.read(buffer, 0, buffer.length)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                    outStream.close();
                    is.close();
                    String packageName = getPackageName();
                    // The provider authority is the package name plus ".provider", so it must
                    // match the authority declared for the file provider.
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), packageName + ".provider", photoFile);
                    // Lets whichever app receives the intent read the content URI without holding
                    // any storage permission itself.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using. Returns null when
     * sharing is off or the copy failed.
     */
    private Intent createShareChooser(int photoIndex) {
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(photoIndex);
            if (shareIntent != null) {
                String shareTitle = getString(R.string.share_using);
                return Intent.createChooser(shareIntent, shareTitle);
            }
        }
        return null;
    }

    /**
     * Returns "" for an index outside the photo_files array or for an entry that fails the check
     * below. Callers test the result against "" before using it as an asset path.
     */
    private String getPhotoAssetPath(int photoIndex) {
        String photoFileName = "";
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery220346_photo_files);
        if (photoIndex >= 0 && photoIndex < photoFiles.length
            && photoFiles[photoIndex] != "") {
            photoFileName = "Gallery220346/gallery_11/" + photoFiles[photoIndex];
        }
        return photoFileName;
    }

    /**
     * On Gingerbread and later, or when PermissionHelper prefers it, the chooser route is used.
     * Otherwise the asset stream is handed straight to WallpaperManager.
     */
    private void setAsWallpaper(int photoIndex) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                || PermissionHelper.prefersChooser()) {
                setAsWallpaperWithChooser(photoIndex);
            } else {
                // wallpaper chooser is not available
                String photoAssetPath = getPhotoAssetPath(photoIndex);
                if (photoAssetPath != "") {
                    try {
                        // Set before setStream so that the WALLPAPER_CHANGED broadcast triggered
                        // by the call finds it true and shows the success toast.
                        wallpaperPending = true;
                        InputStream iStream = getResources().getAssets().open(photoAssetPath);
                        WallpaperManager.getInstance(this).setStream(iStream);
                        iStream.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy to the public pictures folder, resolves it to a media-store content URI, and
     * offers an ACTION_ATTACH_DATA ("set as") chooser for it. If no activity can handle the
     * chooser, PermissionHelper's fallback is shown when there is one; otherwise the asset is set
     * directly through WallpaperManager.
     */
    private void setAsWallpaperWithChooser(int photoIndex) {
        if (wallpaperEnabled) {
            String photoAssetPath = getPhotoAssetPath(photoIndex);
            if (photoAssetPath != "") {
                // wallpaperEnabled is true inside this branch, so the copy is always saved under
                // the "wallpaper" base name.
                Uri imageUri = saveToPicturesFolder(photoIndex, wallpaperEnabled);
                File file = new File(imageUri.getPath());
                Uri mediaUri = findOrInsertMediaUri(this, file);
                if (mediaUri != null) {
                    // ACTION_ATTACH_DATA with an image type asks apps that can use an image, such
                    // as wallpaper or contact-photo setters. The extra "mimeType" repeats the type
                    // for receivers that read it there.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(
                        intent,
                        getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chosen app in its own task instead of on this activity's
                    // back stack.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // Reached only when no activity can handle the chooser.
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            try {
                                if (photoAssetPath != "") {
                                    wallpaperPending = true;
                                    InputStream iStream = getResources()
                                        .getAssets().open(photoAssetPath);
                                    WallpaperManager.getInstance(this).setStream(iStream);
                                    iStream.close();
                                    getActivityTitleForAnalytics();
                                }
                            } catch (IOException e1) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException npe) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }


/*
 * Pager and page handling
 */

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe both the page leaving and the page entering are visible, so both get the
     * current caption state without a forced update.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionState, false);
        refreshFragment(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshFragment(position, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220346_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Uses the pinned variants of the unpinned detail override styles.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();

        // Only the two unpinned styles are swapped for their pinned counterparts; any other style
        // id from the base class is returned unchanged.
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220346_activity_title);

        // Restore captions display state
        captionState = savedInstanceState != null ? savedInstanceState
            .getBoolean("CaptionState", true) : captionsEnabledByDefault;

        // Must be set before the adapter is attached below, because getItem passes it to each new
        // fragment.
        viewerSettings = ViewerSettings.getInstance(this);

        final IntentFilter pictureChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, pictureChangedFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; for example, at a display density of
        // 2.0 that is 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Scroll to the photo selected by the previous activity.
        if (scrollToIntentIndex) {
            int currentItemFromIntent = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A missing extra gives -1, which leaves the pager on its first page.
                currentItemFromIntent = bundle.getInt("index_position", -1);
            }
            if (currentItemFromIntent != -1) {
                viewPager.setCurrentItem(currentItemFromIntent, false);
            }
        }

        // Setup a Content Ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call later.
        AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
    }

    /**
     * Long hold menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Groups: Set wallpaper - 1, caption - 2, share - 3
        if (wallpaperEnabled) {
            // Every item has id 0, so onContextItemSelected tells them apart only by group id.
            // Group 2 (caption) is never added here.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get current page index
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            // Group 1 goes through the permission check before setting the wallpaper, and group 3
            // opens the share chooser. Any unknown group falls through to the base activity.
            switch (item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    // Caption
                    break;
                case 3:
                    // Share
                    if (shareEnabled) {
                        Intent chosenShareIntent = createShareChooser(currentItem);
                        if (chosenShareIntent != null) {
                            startActivity(chosenShareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperPending flag and ignores
     * wallpaper changes the activity did not start directly.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Creates fragments on demand from three parallel string arrays. Titles and captions are
     * indexed with the same index as photo_files, so they need at least as many entries.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position and held weakly, so the caption toggle can reach fragments that
         * are still alive without keeping destroyed ones in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the photo_files array, so adding a photo there adds a
            // page.
            return getResources().getStringArray(
                R.array.Gallery220346_photo_files).length;
        }

        @Override
        public Fragment getItem(int index) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery220346_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery220346_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery220346_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each fragment gets the full asset path, its title and caption, and the
                    // caption state current at creation time. This is how pages created after a
                    // toggle pick up the new state.
                    return PhotoViewerFragment.newInstance("Gallery220346/gallery_11/" + photoFiles[index], photoTitles[index], photoCaptions[index], captionState, viewerSettings);
                }
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            // Clears the weak reference but keeps its map entry; instantiateItem replaces it if
            // the page is shown again.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // Any older reference for this position is cleared and replaced, so the map always
            // points at the most recently instantiated fragment.
            Object obj = super.instantiateItem(viewGroup, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The photo_main layout must contain the pager and contentAdLayout views that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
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
        // Matches the registerReceiver call in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key restores captions as visible.
        if (savedInstanceState != null) {
            // Restore captions display state
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState read
        // back.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Save captions display state
            outState.putBoolean("CaptionState", captionState);
        }
    }

    /**
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu resource, then removes the captions and wallpaper items when those
        // features are off. When sharing is on, a share item with an icon is added and always
        // shown in the action bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

    /**
     * Handle menu selection events
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The captions case flips the shared state and forces an update on the current page. It
        // then updates, without forcing, every other fragment still alive in the adapter's
        // weak-reference cache. Pages created later receive the new state through getItem.
        switch (item.getItemId()) {
            case R.id.captions:
                captionState = !captionState;
                int currentPage = viewPager.getCurrentItem();
                // Refreshes the caption fragment
                refreshFragment(currentPage, captionState, true);
                // Entries whose fragment has been collected or cleared come back as null and are
                // skipped.
                for (int itemPosition = 0; itemPosition < pagerAdapter.getCount(); itemPosition++) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(itemPosition);
                    if (fragmentRef != null) {
                        cachedFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (itemPosition != currentPage && fragment != null) {
                        fragment.setCaptionsVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The same permission-checked path as the long-press wallpaper item.
                ensureStoragePermission();
                return true;
            case R.id.share:
                // Share
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Setup a content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
    }
}
