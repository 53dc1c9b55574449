/*
 * Shows the photos bundled in the app's assets in a swipeable full-screen pager. Each page has a
 * caption that can be toggled, and the user can share the current photo or set it as the
 * wallpaper. Photo file names, titles and captions come from parallel string-array resources, and
 * the adapter builds a fragment per index, keeping weak references so a caption toggle reaches
 * every live page. Setting a wallpaper first checks the storage permission. On old platform levels
 * it then streams the asset straight to WallpaperManager; otherwise it copies the photo to public
 * Pictures storage, registers it in the MediaStore and offers it to a "Set as" chooser. A pending
 * flag set before a direct apply is cleared by a receiver when the system reports a wallpaper
 * change, which shows a success toast.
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

public class Gallery220347_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int currentPosition = -1;
    /**
     * Set to 2 by checkWallpaperPermission, which is the code onRequestPermissionsResult matches
     * to apply the wallpaper after a grant.
     */
    private int permissionRequestCode;
    private boolean restorePositionEnabled = true;
    /**
     * Read once when the activity is constructed. It gates the wallpaper menu entries and both
     * wallpaper methods.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * True only between a direct WallpaperManager apply and the next wallpaper-changed broadcast,
     * so the success toast appears only for changes made here.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Only an initial value; onCreate and onRestoreInstanceState overwrite it before any page is
     * built.
     */
    private boolean captionsShown = captionsEnabledByDefault;
    private ViewerSettings viewerSettings = null;

    /**
     * Exports a photo from the project's Assets in a 'Pictures' folder in external storage, making it accessible to apps that are managing
     * wallpapers. Returns the URI of where the photo was exported to.
     *
     * @param position The index of the photo that will be saved
     * @param forWallpaper If true, the exported file is named "wallpaper"; otherwise it keeps the asset's name.
     * @return The URI of the saved asset.
     */
    private Uri exportPhotoToPictures(int position, boolean forWallpaper) {
        // Assigned before the copy, so it is returned even when the copy throws and only the stack
        // trace is printed.
        Uri exportedUri = null;
        String path = getPhotoPath(position);
        if (path != "") {
            Uri assetUri = Uri.parse(path);
            if (assetUri != null) {
                String lastSegment = assetUri.getLastPathSegment();
                // The extension is everything from the last dot, so a last segment of "cat.png"
                // gives ".png".
                String extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                String filename = lastSegment;
                // For a wallpaper the base name becomes "wallpaper", so repeated exports become
                // wallpaper.png, wallpaper1.png, wallpaper2.png and so on through
                // buildUniqueFileUrl.
                if (forWallpaper) {
                    if (lastSegment != null && !"".equals(lastSegment)) { // if the filename has some chars in it
                        extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        extension = ".jpg";
                        filename = "wallpaper";
                    }
                } else if (lastSegment == null || "".equals(lastSegment)) { // if the filename has no chars in it
                    filename = "image";
                    extension = ".jpg";
                }

                final File pictures;
                // getExternalStoragePublicDirectory needs API 8. Older builds compose the same
                // Pictures subfolder by hand under the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    pictures = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "How to Draw Pokemons");
                }
                else
                {
                    pictures = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                    + File.separator + "How to Draw Pokemons");
                }
                // mkdirs also creates missing parent folders; its result is not checked, and a
                // failure shows up later as an IOException from the copy.
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }
                String localExportedPathString = pictures.getAbsolutePath();
                if (localExportedPathString != null) {
                    // the path will be built from the directory and filename, while ensuring that it
                    // does not already exist
                    localExportedPathString = buildUniqueFileUrl(localExportedPathString, filename, extension);
                }
                File local = null;
                if (localExportedPathString != null) {
                    exportedUri = Uri.parse(localExportedPathString);
                    if (exportedUri != null) {
                        local = new File(exportedUri.getPath());
                    }
                }
                if (local != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset makes it throw, which lands in the catch below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                        // copy the asset to the file the exported URI points to
                        copyAssetToFile(afd, local);
                        // Tell the media scanner about the new file so that it is immediately available to the user.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(exportedUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return exportedUri;
    }

    /**
     * Resolves an image file to a MediaStore content URI by matching its absolute path against the
     * DATA column. If no row exists but the file does, it inserts a row holding just that path and
     * returns the inserted URI; if neither, it returns null. The cursor is closed on every branch.
     */
    private static Uri findMediaStoreUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // With an _ID of 42 the result is the external images content URI with "/42" appended.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (imageFile.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            // Registers the file without waiting for the media scanner, so a just-exported photo
            // still gets a content URI.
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

    /**
     * Builds a unique path name within the given directory, ensuring that that file does not already exist. Returns a path string in the following
     * format:</br>
     * file://[path]/[filename].</br> If the result isn't unique, it appends a counter to the filename, until a unique file name is achieved.
     * 
     * @param path a string file path
     * @param filename the file name minus the type extension (e.g., minus the ".png")
     * @param extension the file extension, including the ".", e.g., ".png"
     * @return the unique path string (url format)
     */
    private static String buildUniqueFileUrl(String path, String filename, String extension) {
        // Trace for "wallpaper" and ".jpg" when wallpaper.jpg and wallpaper1.jpg exist: counter
        // goes to 1, then 2, giving wallpaper2.jpg. The counter is appended with no separator.
        String uniqueFilename = filename + extension;
        File file = new File(path, uniqueFilename);
        int counter = 0;
        while (file.exists()) {
            counter++;
            uniqueFilename = filename + counter + extension;
            file = new File(path, uniqueFilename);
        }
        // Only checks for existence; the file is created later by the caller.
        return "file://" + path + File.separator + uniqueFilename;
    }

    /**
     * Three outcomes. If the permission is already granted, the current page is applied at once.
     * If a rationale is due, a dialog appears and OK starts the request. Otherwise the request
     * starts straight away. A granted request comes back through onRequestPermissionsResult with
     * code 2.
     */
    private void checkWallpaperPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener also serves the Cancel button, so only the positive
                        // button may start the request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220347_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                        }
                    }
                });
            } else {
                // The literal 2 is the same value just stored in permissionRequestCode.
                ActivityCompat.requestPermissions(Gallery220347_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
            }

        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Indices outside the adapter's range, such as -1 or count, are ignored. instantiateItem
     * returns the fragment the adapter already holds for that index or creates one, and the
     * override below also refreshes its weak reference.
     */
    private void updateFragmentCaption(int index, boolean captionsShown, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (frag != null) {
                frag.setCaptionsVisible(captionsShown, animate);
            }
        }
    }

    /**
     * Copies the asset through 8 KB buffered streams. I/O errors are printed and rethrown to the
     * caller, and the finally block closes both streams whether or not the copy succeeded.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        InputStream source = null;
        OutputStream target = null;
        try {
            byte[] buffer = new byte[8192];
            source = new BufferedInputStream(afd.createInputStream());
            target = new BufferedOutputStream(new FileOutputStream(file));
            int numRead;
            // read returns -1 only at end of stream; a shorter read writes just numRead bytes.
            while ((numRead = source.read(buffer)) != -1) {
                target.write(buffer, 0, numRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (target != null) {
                    target.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Cancel and OK share one listener, so callers must check the button id passed to onClick.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's private files directory and shares it through a content URI
     * from FileProviderWrapper, with a read grant for the receiving app. Returns null when sharing
     * is off, the path is empty or any step throws.
     */
    private Intent createShareIntent(int photoIndex) {
        Intent result = null;
        if (shareEnabled) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            String path = getPhotoPath(photoIndex);
            if (path != "") {
                String extension = path.substring(path.lastIndexOf("."));
                // A millisecond timestamp as the name keeps repeated shares apart: ".jpg" at time
                // 12345 gives "12345.jpg".
                String newFilename = (System.currentTimeMillis()) + extension;
                File outputFile = new File(getFilesDir(), newFilename);
                try {
                    InputStream inputStream = getAssets().open(path);
                    byte[] buffer = new byte[1024];
                    FileOutputStream output = new FileOutputStream(outputFile);

                    int size = 0;
                    while ((size = inputStream.read(buffer, 0, 1024)) > 0) {
                        output.write(buffer, 0, size);
                    }
                    output.close();
                    inputStream.close();

                    // The authority is the package name followed by ".provider", which has to
                    // match the provider the app declares.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    result = share;
                } catch (Exception e) {}
            }
        }
        return result;
    }

    /**
     * Wraps the share intent in a chooser with a localized title. It is null whenever
     * createShareIntent returns null.
     */
    private Intent createShareChooser(int photoIndex) {
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(photoIndex);
            if (shareIntent != null) {
                result = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return result;
    }

    /**
     * The array is re-read from resources on each call. An index outside it gives "". Index 0 with
     * entry "a.jpg" gives "Gallery220347/gallery_12/a.jpg", the same prefix the adapter uses.
     */
    private String getPhotoPath(int index) {
        String[] photos = getResources().getStringArray(R.array.Gallery220347_photo_files);
        String path = "";
        if (index >= 0 && index < photos.length && photos[index] != "") {
            path = "Gallery220347/gallery_12/" + photos[index];
        }
        return path;
    }

    /**
     * Applies the photo we want to set as the wallpaper. On old devices that can't use the "Set as" chooser it is applied
     * programmatically; otherwise it is offered via intent.
     * @param photoIndex The index of the photo in the gallery.
     */
    private void applyWallpaper(int photoIndex) {
        if (wallpaperEnabled) {
            // The direct apply is used only below Gingerbread and when
            // PermissionHelper.prefersChooser() is false; every other case goes through the
            // chooser.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.prefersChooser()) {
                String path = getPhotoPath(photoIndex);
                if (path != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast that
                        // follows finds it true and shows the success toast; an IOException clears
                        // it again.
                        wallpaperSetPending = true;
                        InputStream photoStream = getResources().getAssets().open(path);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(photoStream);
                        photoStream.close();

                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperViaIntent(photoIndex);
            }
        }
    }

    /**
     * Exports the photo and offers it to a "Set as" chooser. If no app can handle the chooser, the wallpaper is
     * applied programmatically.
     * @param photoIndex The index of the photo in the gallery.
     */
    private void setWallpaperViaIntent(int photoIndex) {
        // Inside this check wallpaperEnabled is true, so the export below always uses the
        // "wallpaper" file name.
        if (wallpaperEnabled) {
            String path = getPhotoPath(photoIndex);
            if (path != "") {
                Uri exportedUri = exportPhotoToPictures(photoIndex, wallpaperEnabled);
                File exportedFile = new File(exportedUri.getPath());
                // The chooser gets the MediaStore content URI rather than the file URI, so the
                // grant flags below apply to something receiving apps can open.
                Uri mediaStoredUri = findMediaStoreUri(this, exportedFile);
                if (mediaStoredUri != null) {
                    String intentAction = Intent.ACTION_ATTACH_DATA;
                    Intent wallpaperIntent = new Intent(intentAction);
                    wallpaperIntent.setDataAndType(mediaStoredUri, "image/*");
                    // Supplies the MIME type as an extra as well as the intent type, for receivers
                    // that read the extra.
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    String setAsText = getString(R.string.set_as_chooser_title);
                    Intent wallpaperChooser = Intent.createChooser(wallpaperIntent, setAsText);
                    // NEW_TASK lets the chooser start as its own task.
                    wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(wallpaperChooser);
                    } catch (ActivityNotFoundException e) {
                        // When nothing handles the chooser, PermissionHelper's fallback is shown
                        // if it has one. Otherwise the asset is applied directly, as in
                        // applyWallpaper's old-device branch.
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                            return;
                        }
                        // nothing handles the chooser, so the asset is applied directly
                        try {
                            if (path != "") {
                                try {
                                    wallpaperSetPending = true;
                                    InputStream photoStream = getResources().getAssets().open(path);
                                    WallpaperManager.getInstance(this).setStream(photoStream);
                                    photoStream.close();
                                    getActivityTitleForAnalytics();
                                } catch (IOException ioException) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException nullPointerException) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed with no action and is not added by this class.
        boolean result = false;
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1: // set as wallpaper
                if (wallpaperEnabled) {
                    checkWallpaperPermission();
                }
                result = true;
                break;
            case 2:
                result = true;
                break;
            case 3: // share
                if (shareEnabled) {
                    Intent sharedIntent = createShareChooser(position);
                    if (sharedIntent != null) {
                        startActivity(sharedIntent);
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
        // Caption state and viewerSettings must be set before the adapter exists, because getItem
        // passes both into each new fragment.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220347_activity_title);

        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabledByDefault;
        }
        viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp converted to pixels for the current screen; at density 2.0 that is 32 px between
        // pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16.0F, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // The launching intent may name a start page in "index_position"; without it the pager
        // stays on page 0. Passing false jumps there without animation.
        if (restorePositionEnabled) {
            Bundle extras = getIntent().getExtras();
            int position = -1;
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }
        // onDelayedAdLoad repeats the same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
            checkWallpaperPermission();
            result = true;
            break;
        case R.id.captions:
            // The current page is updated with animation. Other pages still referenced by the
            // adapter are updated without it. Destroyed or collected pages are skipped, and pages
            // built later read captionsShown in getItem.
            captionsShown = !captionsShown;
            int position = pager.getCurrentItem();
            // update the current fragment, with animation
            updateFragmentCaption(position, captionsShown, true);
            // update the other fragments that are still alive
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment fragment = null;
                WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                if (ref != null) {
                    fragment = ref.get();
                }
                PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                if (i != position && f != null) {
                    f.setCaptionsVisible(captionsShown, false);
                }
            }
            result = true;
            break;
        case R.id.share:
            Intent sharedIntent = createShareChooser(pager.getCurrentItem());
            if (sharedIntent != null) {
                startActivity(sharedIntent);
            }
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // keep the caption state of the current page and the next one in sync while scrolling
        updateFragmentCaption(position, captionsShown, false);
        // On the last page position + 1 equals the count, which the bounds check in
        // updateFragmentCaption ignores.
        updateFragmentCaption(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page's caption is synced.
        pager.activeView = null;
        updateFragmentCaption(position, captionsShown, false);
    }

    /**
     * Returns the same string resource used for the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220347_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts; any other style id is
        // returned unchanged.
        int resId = super.getDetailOverridesResId();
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        boolean parentReachable;
        // test reachability
        parentReachable = helper.isParentReachable(this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 2 is handled here, the code checkWallpaperPermission requests with. An empty
    // grantResults, which a cancelled request can give, applies nothing.
    switch (requestCode) {
        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing "CaptionState" key falls back to showing captions.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // "CaptionState" is the key read back in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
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
     * Receives the wallpaper-changed broadcasts registered in onCreate. Changes made while no
     * direct apply is pending are ignored.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen pages and keeps only their saved state.
     * fragmentRefs therefore records the last fragment instantiated for each position, so the
     * caption toggle can reach the pages that are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keep the map from holding destroyed fragments in memory. Entries are
         * cleared but never removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the caption loop in onOptionsItemSelected skip this
            // page until it is instantiated again.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // The count comes from the file array alone. getItem indexes the titles and captions
            // arrays with the same position, so those arrays must be at least as long.
            Resources res = getResources();
            String[] images = res.getStringArray(R.array.Gallery220347_photo_files);
            return images.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            Resources res = getResources();
            if (res != null) {
                String[] images = res.getStringArray(R.array.Gallery220347_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery220347_photo_titles);
                String[] descriptions = res.getStringArray(R.array.Gallery220347_photo_captions);
                if (images != null && titles != null && descriptions != null) {
                    String imagePath = "Gallery220347/gallery_12/" + images[position];
                    // The fragment takes captionsShown as it is at creation time, so pages rebuilt
                    // after a toggle start in the current state.
                    result = PhotoViewerFragment.newInstance(imagePath, titles[position],
                            descriptions[position], captionsShown, viewerSettings);
                }
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;
                // Any older reference for this position is cleared and replaced, so the map holds
                // at most one fragment per position.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }

    }
}
