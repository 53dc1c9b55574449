/*
 * Shows the gallery's photos, stored as app assets, in a swipeable pager with one fragment per
 * entry of a string-array resource, and lets the user toggle captions, share the current photo or
 * set it as wallpaper. Each asset path is a fixed folder prefix plus the resource entry. Sharing
 * copies the asset into private app storage and exposes it through a file provider. Setting a
 * wallpaper first checks storage permission, then either copies the asset into the public Pictures
 * folder, registers it with the media store and opens a "set as" chooser, or streams it straight
 * into WallpaperManager. Caption visibility is one activity field that is saved across recreation
 * and pushed to the current and cached fragments. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only while a direct wallpaper set is pending.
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
 * Contains content from Gallery220337 activity type.
 */
public class Gallery220337_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static helper shared by all instances of this activity; used here only by isParentReachable.
     */
    private static NavigationHelper activityHelper = new NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    int selectedPosition = -1;

    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean useIntentPosition = true;
    /**
     * Evaluated once per instance; it gates the wallpaper menu entries, the context menu entry and
     * both wallpaper code paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;

    /**
     * Sets the caption state used when there is no saved state; when false, onCreateOptionsMenu
     * also removes the captions toggle.
     */
    private boolean captionsByDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager write and cleared by the receiver or on
     * failure, so the receiver toasts only for changes this activity started.
     */
    private boolean wallpaperPending = false;
    private boolean captionsVisible = captionsByDefault;

    /**
     * Loaded in onCreate before the adapter exists; getItem hands it to every new fragment.
     */
    private ViewerSettings viewerSettings = null;

    /**
     * Set to 2 before each request, and onRequestPermissionsResult matches the literal 2.
     */
    private int writePermissionRequestCode;

    private Uri saveImageToPictures(final int position, final boolean forWallpaper) {
        String originalFileName = "";
        Uri resultUri = null;
        File saveFile = null;

        String photoFileName = getPhotoPath(position);
        if (photoFileName != "") {
            Uri wallpaperUri = Uri.parse(photoFileName);
            if (wallpaperUri != null) {
                // Get the last segment of the wallpaper file
                String wallpaperFileName = wallpaperUri.getLastPathSegment();
                String wallpaperExtension = wallpaperFileName.substring(wallpaperFileName.lastIndexOf("."));
                if (forWallpaper) {
                    if (wallpaperFileName == null || "".equals(wallpaperFileName)) {
                        wallpaperFileName = "wallpaper";
                        wallpaperExtension = ".jpg";
                    } else {
                        wallpaperExtension = wallpaperFileName.substring(wallpaperFileName.lastIndexOf("."));
                        wallpaperFileName = "wallpaper";
                    }
                } else {
                    if (wallpaperFileName == null || "".equals(wallpaperFileName)) {
                        wallpaperFileName = "image";
                        wallpaperExtension = ".jpg";
                    }
                }

                File appPhotoDirectory;
                // From Froyo on, the public Pictures directory comes from the platform API; older
                // builds assemble the same path by hand from the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    appPhotoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                }
                else {
                    File sdCard = Environment.getExternalStorageDirectory();
                    appPhotoDirectory = new File(sdCard + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }

                // Creates the folder tree on first use so the uniqueness check and the
                // FileOutputStream have a parent directory.
                if (!appPhotoDirectory.exists()) {
                    appPhotoDirectory.mkdirs();
                }

                originalFileName = appPhotoDirectory.getAbsolutePath();
                if (originalFileName != null) {
                    originalFileName = buildUniqueFileUri(originalFileName, wallpaperFileName, wallpaperExtension);
                }

                if (originalFileName != null) {
                    resultUri = Uri.parse(originalFileName);
                    if (resultUri != null) {
                        saveFile = new File(resultUri.getPath());
                    }
                }

                // Copy the file from assets to our new location
                if (saveFile != null) {
                    try {
                        // openFd throws an IOException for an asset stored compressed in the
                        // package, and that exception lands in the catch below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoFileName);
                        copyAssetToFile(afd, saveFile);
                        // Tells the media scanner about the new file so gallery apps can list it;
                        // the scan runs asynchronously.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return resultUri;
    }

    /**
     * Streams the asset into targetFile in 8 KB chunks and closes both streams in the finally
     * block; any IOException is printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            int read;
            // read returns -1 at end of stream; only the bytes actually read are written, because
            // the last chunk is usually partial.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content Uri, for example EXTERNAL_CONTENT_URI/42 for _ID 42. If no row exists yet but
     * the file does, which is possible because the scan broadcast is asynchronous, it inserts a
     * row holding only DATA and returns the new Uri. Otherwise it returns null. Every branch
     * closes the cursor.
     */
    private static Uri findMediaUri(Context c, File f){
        String path = f.getAbsolutePath();
        ContentResolver resolver = c.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] { path }, null);
        // Only the first matching row is used.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (f.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            return c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private static String buildUniqueFileUri(String path, String uniqueFilename, String extension) {
        String originalFileName = uniqueFilename + extension;
        int count = 0;
        File file = new File(path, originalFileName);
        // Loop to generate unique filename
        while (file.exists()) {
            count++;
            originalFileName = uniqueFilename + count + extension;
            file = new File(path, originalFileName);
        }

        return "file://" + path + File.separator + originalFileName;
    }

    /**
     * If write-storage permission is already granted, it goes straight to setAsWallpaper for the
     * current page. Otherwise it requests the permission, first showing a rationale dialog when
     * the system asks for one. onRequestPermissionsResult then continues with whatever page is
     * current at that moment.
     */
    private void setWallpaperWithPermission() {
        writePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // OK and Cancel share this listener; only OK leads to a request,
                                // and Cancel ends the flow without setting a wallpaper.
                                if (button == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery220337_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            writePermissionRequestCode);
                                }
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        writePermissionRequestCode);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions are ignored. The adapter's instantiateItem returns the fragment for
     * that page, or creates one, and also refreshes the adapter's weak-reference cache for the
     * slot.
     */
    private void updateFragmentState(final int position, final boolean showTitle, final boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment f = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (f != null) {
                f.setCaptionsVisible(showTitle, animate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While the user drags, the page at position and the next page can both be on screen, so
        // both get the current caption state without animation.
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // The newly selected page is synced immediately so that captions toggled while it was
        // offscreen are correct.
        updateFragmentState(position, captionsVisible, false);
    }

    /**
     * Builds one PhotoViewerFragment per entry of the photo_files array. It also keeps a
     * position-to-weak-reference map, so the captions toggle can reach live fragments without
     * keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is kept but its referent is cleared, so a later get() returns null and
            // the captions loop skips it.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragments.get(position);
            if (null != ref) {
                ref.clear();
            }
            ref = null;
        }

        @Override
        public final int getCount() {
            // The count is read from resources on each call. The titles and captions arrays are
            // indexed by the same position, so each needs at least this many entries.
            return getResources().getStringArray(R.array.Gallery220337_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Get the photo path string and caption from strings.xml
            Resources res = getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery220337_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery220337_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery220337_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The current captionsVisible is passed in so that pages created later start
                    // in the state the user last chose.
                    return PhotoViewerFragment.newInstance("Gallery220337/gallery_2/" + files[position],
                            titles[position], captions[position], captionsVisible, viewerSettings);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already attached for this position or a new one from
            // getItem; any earlier weak reference for the slot is cleared and replaced.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = this.fragments.get(position);
                if (null != ref) {
                    ref.clear();
                }
                ref = null;
                this.fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return obj;
        }
    }

    /**
     * Gets every ACTION_WALLPAPER_CHANGED broadcast, whatever its source; it toasts only while a
     * direct set is pending and then clears the flag, so each such set gives one toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * The same listener is attached to OK and Cancel; callers tell them apart by the button code.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create().show();
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * millisecond count plus the asset's extension, then wraps that file in a content Uri from
     * FileProviderWrapper with authority packageName + ".provider", and grants read access. Any
     * exception, or sharing being disabled, returns null, and callers then start nothing.
     */
    private Intent createShareIntent(int photoToShare) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String photoFileName = getPhotoPath(photoToShare);
            if (photoFileName != "") {

                //copy file
                String fileExtension = photoFileName.substring(photoFileName.lastIndexOf("."));
                String copyPath = System.currentTimeMillis() + fileExtension;

                File outPutFile = new File(getFilesDir(), copyPath);

                try {
                    InputStream in = getAssets().open(photoFileName);
                    byte[] buffer = new byte[1024];
                    int read;

                    FileOutputStream out = new FileOutputStream(outPutFile);

                    // The loop stops when read returns 0 or -1.
                    while ((read = in.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, read);
                    }

                    out.close();
                    in.close();

                    Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outPutFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    return shareIntent;

                } catch (Exception e) {
                    // Do nothing and return null
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled share_using; it returns null when sharing
     * is off or the intent could not be built.
     */
    private Intent createShareChooser(int photoToShare) {
        if (shareEnabled) {
            Intent shareIntent = null;

            shareIntent = createShareIntent(photoToShare);
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }

            return shareIntent;
        }

        return null;
    }

    /**
     * Maps a page index to its asset path by prefixing the fixed gallery folder; for example,
     * entry "a.jpg" becomes "Gallery220337/gallery_2/a.jpg". An out-of-range index returns "",
     * which callers test for.
     */
    private String getPhotoPath(final int index) {
        String[] photos = getResources().getStringArray(R.array.Gallery220337_photo_files);
        String result = "";
        if (index >= 0 && index < photos.length) {
            String photoPath = photos[index];
            if (photoPath != "") {
                result = "Gallery220337/gallery_2/" + photoPath;
            }
        }

        return result;
    }

    /**
     * On Gingerbread and later, or when PermissionHelper.prefersChooser() is true, it hands off to
     * launchSetAsWallpaper. Otherwise it streams the asset directly into WallpaperManager, setting
     * wallpaperPending first so the receiver shows the success toast. An IOException clears the
     * flag and shows a failure toast.
     */
    private void setAsWallpaper(final int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
                launchSetAsWallpaper(position);
            } else {
                String wallpaperSourceFileName = getPhotoPath(position);

                if (wallpaperSourceFileName != "") {
                    try {
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(wallpaperSourceFileName);
                        WallpaperManager wpMgr = WallpaperManager.getInstance(this);

                        wpMgr.setStream(is);
                        is.close();
                        // Let Analytics know that we've set this to the Wallpaper
                        getActivityTitleForAnalytics();
                    } catch (IOException exp) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy of the photo to Pictures, resolves its MediaStore Uri and sends
     * ACTION_ATTACH_DATA through a chooser, with read and write grants and a "mimeType" extra, so
     * the user picks the app that applies it. If no activity handles the chooser, it shows
     * PermissionHelper's fallback when one exists; otherwise it streams the asset into
     * WallpaperManager the same way setAsWallpaper does.
     */
    private void launchSetAsWallpaper(final int index) {
        if (wallpaperEnabled) {
            String wallpaperSourceFileName = getPhotoPath(index);
            if (wallpaperSourceFileName != "") {
                // wallpaperEnabled is always true inside this branch, so the copy is always named
                // wallpaper, wallpaper1 and so on.
                Uri wallpaperUri = saveImageToPictures(index, wallpaperEnabled);
                Uri mediaUri = findMediaUri(this, new File(wallpaperUri.getPath()));
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent attachWallpaper = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start as its own task.
                    attachWallpaper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Let Analytics know that we've set this to the Wallpaper
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(attachWallpaper);
                    } catch (ActivityNotFoundException e) {
                        if (PermissionHelper.hasFallback())
                        {
                            PermissionHelper.showFallback(this);
                        } else {
                            try {
                                if (wallpaperSourceFileName != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(wallpaperSourceFileName);
                                        WallpaperManager wpMgr = WallpaperManager.getInstance(this);

                                        wpMgr.setStream(is);
                                        is.close();
                                        // Let Analytics know that we've set this to the Wallpaper
                                        getActivityTitleForAnalytics();
                                    } catch (IOException exp) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int id = super.getDetailOverridesResId();

        // Make this Detail activity pinned even if the settings say unpinned
        if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }
        // Make this Detail activity pinned even if the settings say unpinned
        else if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }

        return id;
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
    protected boolean isDetailActivity(){

        return true;
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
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
     * The group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
     * 2 is consumed with no action, and onCreateContextMenu adds no entry with group 2. Other
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    consumed = true;
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    consumed = true;
                    break;
                case 3:
                    consumed = true;
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
            }
        }

        return consumed ? consumed : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220337_activity_title);

        // "CaptionState" is the key shared with onSaveInstanceState and onRestoreInstanceState; a
        // missing key defaults to visible.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsByDefault;

        viewerSettings = ViewerSettings.getInstance(this);

        // Listen for Wallpaper notifications
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with the unregister call in onDestroy, so each activity
        // instance registers the receiver once.
        this.registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the current display density; at a density of 2.0 this gives
        // 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        viewPager.setAdapter(pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);

        if (useIntentPosition) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // -1 stands for "no extra", and the pager then stays on its first page.
            int position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }

        // Now that all other controls have been created, load the ad content
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The ad is loaded last because it needs contentAdLayout from the layout that is already
        // inflated.
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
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
        // Inflated entries are removed according to the feature flags; the share item is not in
        // the menu resource and is added in code as an always-visible action with an icon.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

        }

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.add(Menu.NONE,
                R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads an ad into the same contentAdLayout that onCreate uses.
        super.onDelayedAdLoad();

        // Now that all other controls have been created, load the ad content
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop listening for Android Notifications
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                consumed = true;
                setWallpaperWithPermission();
                break;

            case R.id.share:
                consumed = true;
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                break;

            case R.id.captions:
                consumed = true;
                // The current page's captions change with animation. Other cached fragments that
                // are still alive change without animation, and pages whose fragments were
                // destroyed pick up the new state from getItem when they are recreated.
                captionsVisible = !captionsVisible;
                int position = viewPager.getCurrentItem();
                updateFragmentState(position, captionsVisible, true);

                // Set all other fragments as well
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment cached = null;
                    // Entries that are missing or whose referent has been collected give null and
                    // are skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
                    if (i != position && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
        }

        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 2 is the code setWallpaperWithPermission stores in writePermissionRequestCode.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // "Do" the action we needed the permission for
                    setAsWallpaper(viewPager.getCurrentItem());
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This reads the same key onCreate already read, so both paths agree on the restored
        // caption state.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Chain restore state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The caption flag is written after super so it sits in the same bundle that onCreate and
        // onRestoreInstanceState read.
        super.onSaveInstanceState(outState);
        if (outState != null) {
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
        // photo_main must contain a PhotoViewPager with id pager and a LinearLayout with id
        // contentAdLayout, because onCreate casts both.
        this.setContentView(R.layout.photo_main);
    }

}
