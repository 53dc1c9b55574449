/*
 * Shows a set of bundled image assets, listed in a string array resource, as a swipeable
 * full-screen viewer with captions that can be toggled, and actions to share an image or set it as
 * wallpaper. The pager adapter creates one viewer fragment per array entry and keeps weak
 * references to them by position, so the activity can push caption visibility to pages that
 * already exist; the page-change callbacks keep the pages being dragged in step. Setting a
 * wallpaper first passes a storage-permission check using request code 2. On older platform levels
 * the asset stream is written directly through WallpaperManager; otherwise the image is copied
 * into the public Pictures folder, registered with MediaStore and offered through an
 * ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast when a wallpaper change arrives while wallpaperPending is set. Sharing
 * copies the asset into private storage and exposes it through a FileProvider URI.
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
 * Implements the pager's page-change listener itself, so scroll and selection callbacks arrive
 * here and drive caption updates.
 */
public class Gallery220352_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;

    int selectedPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean restoreIndexFromExtras = true;
    /**
     * Read once when the instance is created; it gates the wallpaper menu items and both wallpaper
     * paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle; it is also the start state when
     * there is no saved instance state.
     */
    private boolean defaultCaptionsVisible = true;
    /**
     * Set to 2 in checkStoragePermission and matched by case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * Current caption state, toggled from the options menu and saved under the "CaptionState" key.
     */
    private boolean captionsVisible = defaultCaptionsVisible;
    /**
     * Obtained in onCreate and handed to each fragment the adapter creates.
     */
    private ViewerSettings captionHelper = null;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager write. It is cleared when that write fails, or by
     * the receiver once it has shown its success toast.
     */
    private boolean wallpaperPending = false;

    private Uri saveImageToGallery(int index, boolean attachAsWallpaper) {
        Uri uri = null;
        File file = null;

        String sourceFile = getPhotoAssetPath(index);
        if (sourceFile != "") {
            uri = Uri.parse(sourceFile);
            if (uri != null) {
                String lastPathSegment = uri.getLastPathSegment();

                // The extension runs from the last dot, e.g. ".png" for "cat.png"; the segment is
                // expected to contain a dot.
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                String baseName = lastPathSegment;
                if (attachAsWallpaper) {
                    if ((lastPathSegment != null) && (!"".equals(lastPathSegment))) {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if ((lastPathSegment != null) && (!"".equals(lastPathSegment))) {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                    } else {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }

                File path;
                // From Froyo on, the public Pictures directory is asked for; older builds assemble
                // the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    path = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");

                    // Make sure the target directory exists.
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                } else {
                    path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                }

                String destination = path.getAbsolutePath();
                if (destination != null) {
                    destination = buildUniqueFileUri(destination, baseName, extension);
                }

                if (destination != null) {
                    uri = Uri.parse(destination);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    } else {
                        uri = null;
                    }
                } else {
                    uri = null;
                }

                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; an
                        // IOException is printed and the destination Uri is still returned.
                        copyAssetToFile(getResources().getAssets().openFd(sourceFile), file);
                        // The scanner broadcast lets MediaStore index the copy, which
                        // findOrInsertMediaUri later looks up.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return uri;
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns
     * its content URI. For example, id 42 gives the images content URI with "/42" appended. With
     * no matching row it inserts one if the file exists, and returns null if the file does not
     * exist.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        String[] projection = new String[]{MediaStore.Images.Media._ID};

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            // The cursor is closed on both the found and not-found paths before returning.
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }

        if (cursor != null) {
            cursor.close();
        }
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);

            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    private static String buildUniqueFileUri(String parent, String baseName, String extension) {
        int appendix = 0;
        String fileName = baseName + extension;
        File newFile = new File(parent, fileName);
        while (newFile.exists()) {
            appendix++;
            fileName = baseName + appendix + extension;
            newFile = new File(parent, fileName);
        }
        return "file://" + parent + File.separator + fileName;
    }

    /**
     * Entry point for both wallpaper actions. If storage permission is already granted it sets the
     * current page as wallpaper at once; otherwise it requests the permission, and the rest
     * continues in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;

        int permissionCheck = ContextCompat.checkSelfPermission(Gallery220352_Content.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to use the storage, display the permission rationale
            // and request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery220352_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission explanation dialog...
                String permissionString = getString(R.string.file_save_permission_request);

                // The same listener serves both buttons, so it branches on which; Cancel only
                // closes the dialog.
                showPermissionRationale(permissionString, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery220352_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                });

            } else {
                // just request the permission
                ActivityCompat.requestPermissions(Gallery220352_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // permission to use the storage is already available, go ahead and perform the operation
            setWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Ignores indexes outside 0..count-1, which lets onPageScrolled pass position + 1 on the last
     * page. It reaches the fragment through instantiateItem, which also refreshes the weak
     * reference stored for that position.
     */
    private void updateFragmentCaptions(int index, boolean showCaptions, boolean animate) {
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1. Any IOException is printed
     * and rethrown so the caller can handle it, and both streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(assetDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Shows the rationale text with OK and Cancel buttons that both report to the same listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Gallery220352_Content.this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Builds an ACTION_SEND intent for the image at index, or returns null when sharing is off,
     * the index maps to no asset, or any step throws. The asset is copied into the app's private
     * files directory under a millisecond-timestamp name such as 1234567.png. It is then exposed
     * through the provider whose authority is the package name plus ".provider", which the
     * manifest must declare.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            String sourceFile = getPhotoAssetPath(index);
            if (sourceFile != "") {
                // Keeps only the extension, then prefixes the current time so repeated shares
                // write new files.
                String extension = sourceFile.substring(sourceFile.lastIndexOf("."));
                extension = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), extension);

                try {
                    InputStream inputStream = getAssets().open(sourceFile);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fOutputStream = new FileOutputStream(file);

                    int length;
                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                        fOutputStream.write(buffer, 0, length);
                    }

                    fOutputStream.close();
                    inputStream.close();

                    Uri fileUri = FileProviderWrapper.getUriForFile(Gallery220352_Content.this.getApplicationContext(),
                            Gallery220352_Content.this.getPackageName()
                                    + ".provider", file);
                    // Grants the receiving app read access to the content URI attached below.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    return intent;
                } catch (Exception ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; a null share intent gives a
     * null result.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent sendIntent = createShareIntent(index);
            if (sendIntent != null) {
                return Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Maps a page index to its asset path under "Gallery220352/gallery_16/"; an index out of range
     * yields "", which the callers test for.
     */
    private String getPhotoAssetPath(int index) {
        Resources resources = getResources();
        String[] filename = resources.getStringArray(R.array.Gallery220352_photo_files);
        String sourceFile = "";

        if ((index >= 0) && (index < filename.length)) {
            if (filename[index] != "") {
                sourceFile = "Gallery220352/gallery_16/" + filename[index];
            }
        }

        return sourceFile;
    }

    /**
     * Below Gingerbread, unless PermissionHelper asks for the chooser, the asset stream goes
     * straight to WallpaperManager with wallpaperPending set so the receiver can confirm success.
     * Otherwise the work goes to attachAsWallpaper.
     */
    private void setWallpaper(int index) {
        if (wallpaperEnabled) {
            // Before Gingerbread, set the wallpaper directly unless the chooser is required
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !PermissionHelper.prefersChooser()) {
                String sourceFile = getPhotoAssetPath(index);
                if (sourceFile != "") {
                    try {
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(sourceFile);

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(stream);
                        stream.close();

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        // The flag is reset on failure so a later, unrelated wallpaper change does
                        // not show a success toast.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                attachAsWallpaper(index);
            }
        }
    }

    /**
     * Saves a copy of the image, resolves or creates its MediaStore content URI and opens a "set
     * as" chooser for it, granting read and write access on that URI. If no activity can handle
     * the chooser, PermissionHelper's fallback is shown when it has one; otherwise the asset is
     * written straight to WallpaperManager.
     */
    private void attachAsWallpaper(int index) {
        if (wallpaperEnabled) {
            String sourceFile = getPhotoAssetPath(index);
            if (sourceFile != "") {
                // wallpaperEnabled is true at this point, so the copy is named with the
                // "wallpaper" base name.
                Uri assetUri = saveImageToGallery(index, wallpaperEnabled);
                File imageFile = new File(assetUri.getPath());
                Uri attachUri = findOrInsertMediaUri(this, imageFile);
                if (attachUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(attachUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start as its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // When a fallback exists it replaces the direct write entirely.
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            try {
                                if (sourceFile != "") {
                                    try {
                                        wallpaperPending = true;

                                        InputStream stream = getResources().getAssets().open(sourceFile);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(stream);
                                        stream.close();

                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220352_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Turns the unpinned detail styles into their pinned forms, e.g. UnpinnedNoImage becomes
     * PinnedNoImage; any other style is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int styleRes = super.getDetailOverridesResId();

        if (styleRes == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleRes = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleRes == R.style.DetailOverrides_UnpinnedNoImage) {
            styleRes = R.style.DetailOverrides_PinnedNoImage;
        }
        return styleRes;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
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
     * Acts on the context menu groups added in onCreateContextMenu: group 1 starts the wallpaper
     * permission flow and group 3 launches the share chooser for the current page. Unknown groups
     * fall through to the superclass; handled groups return true even when the action is disabled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = photoPager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;

                // Group 2 is consumed with no action.
                case 2:
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(index);
                        if (shareIntent != null) {
                            // Launch chooser
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores the caption state and gets captionHelper before the adapter exists, because the
     * adapter passes both to every fragment it creates. It registers the wallpaper receiver that
     * onDestroy unregisters, then wires up the pager, applies the optional start index and loads
     * the ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220352_activity_title);
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = defaultCaptionsVisible;
        }

        // Must be set before setAdapter, since getItem passes it to each new fragment.
        captionHelper = ViewerSettings.getInstance(this);

        // Register to know when the wallpaper changes
        IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, wallpaperChangeFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager) findViewById(R.id.pager);

        // Set the item spacing (page margin), converting 16dp to pixels
        float pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp are converted to pixels for the current density; at density 2.0 the margin becomes
        // 32 px.
        photoPager.setPageMargin((int) pageMargin);

        // Set the adapter and listen for page changes
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        if (restoreIndexFromExtras) {
            Bundle extras = getIntent()
                    .getExtras();

            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // Jumps without animation; ViewPager clamps an index beyond the last page to the
                // last one.
                photoPager.setCurrentItem(index, false);
            }
        }

        // The layout must contain contentAdLayout as a LinearLayout for this cast.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /**
     * Group ids 1 and 3 are the ones onContextItemSelected dispatches on; each item is added only
     * when its feature is enabled.
     */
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

    /**
     * Inflates the menu and strips the captions toggle and wallpaper item when those features are
     * off. The share item is added in code with id R.id.share, which onOptionsItemSelected
     * handles, and is always shown in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!defaultCaptionsVisible) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container onCreate used.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The captions item flips the state, animates the change on the current page and sets the
     * other live pages without animation. Pages whose fragments are gone take the new state from
     * getItem when they are recreated.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Toggle current caption state
                captionsVisible = !captionsVisible;

                // apply the captions to the current fragment with animation
                int activePage = photoPager.getCurrentItem();
                updateFragmentCaptions(activePage, captionsVisible, true);

                int index = 0;

                while (index < pagerAdapter.getCount()) {
                    Fragment fragment = null;
                    // Positions never instantiated have no entry, and destroyed or collected
                    // fragments leave a cleared reference; both yield null and are skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(index);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (index != activePage) {
                        if (photoFragment != null) {
                            photoFragment.setCaptionsVisible(captionsVisible, false);
                        }
                    }
                    index++;
                }
                return true;

            case R.id.set_as_wallpaper:
                // Goes through the same permission check as the context menu item.
                checkStoragePermission();
                return true;

            case R.id.share:
                // A null chooser, when sharing fails, is silently ignored.
                Intent shareChooser = createShareChooser(photoPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While dragging, the page at position and the one after it can both be on screen, so both get
     * the current caption state.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // reset the pager's state and update the selected page's captions
        photoPager.activeView = null;
        // The newly selected page gets the current caption state without animation.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Code 2 is the storage request from checkStoragePermission; once granted, the wallpaper is
     * set for whichever page is current now. A denial does nothing, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(photoPager.getCurrentItem());
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same key and default as in onCreate, so either restore path gives the same state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Always call through to our superclass.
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
            // Saved under "CaptionState", the key onCreate and onRestoreInstanceState read back.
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
        // The layout must provide the pager view and the contentAdLayout container that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Inner class, so it reads and clears the outer activity's wallpaperPending flag.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a change that follows a write from this activity is announced, and only once,
            // since the flag is cleared right after.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * The state pager adapter keeps only nearby fragments alive. The map holds weak references by
     * position so the activity can reach live fragments without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragment = this.fragments.get(position);
            if (fragment != null) {
                fragment.clear();
            }

        }

        @Override
        public final int getCount() {
            // The page count is re-read from the file array on each call, so titles and captions
            // must have at least as many entries.
            return Gallery220352_Content.this.getResources().getStringArray(R.array.Gallery220352_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            Resources resources = Gallery220352_Content.this.getResources();
            if (resources != null) {
                String[] filenames = resources.getStringArray(R.array.Gallery220352_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery220352_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery220352_photo_captions);
                if ((filenames != null) && (titles != null) && (captions != null)) {
                    return PhotoViewerFragment.newInstance("Gallery220352/gallery_16/" + filenames[index], titles[index], captions[index], captionsVisible, captionHelper);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) o;
                WeakReference<Fragment> weakRef = this.fragments.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }

                this.fragments.put(position, new WeakReference<>(fragment));
            }

            return o;
        }
    }
}
