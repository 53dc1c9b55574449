/*
 * Shows a swipeable pager of bundled photo assets with titles and captions, and lets the user
 * toggle captions, share the current photo or set it as wallpaper. The pager adapter builds one
 * viewer fragment per entry of the photo file array and keeps weak references to created
 * fragments, so the caption toggle can reach pages that are not on screen. Sharing copies the
 * asset into internal storage and sends a file provider URI through a chooser. Setting a wallpaper
 * first passes a storage permission check, then either streams the asset to WallpaperManager or
 * copies it into the public Pictures folder and offers an attach-data chooser on its media store
 * URI. A receiver registered in onCreate and unregistered in onDestroy shows a success toast after
 * a direct set, and caption visibility survives recreation under the "CaptionState" key.
 */
package com.mivorio.dev612866.app1032344;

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

public class Gallery220359_Content
        extends
            MivorioActivity
        implements
            ViewPager.OnPageChangeListener
{
    /**
     * Created in onCreate before the pager gets it; the caption helpers and the options menu read
     * its page count and fragment map.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedIndex = -1;
    /**
     * Always true here, so onCreate always honours the "index_position" extra from the launching
     * intent.
     */
    private boolean restoreInitialIndex = true;
    /**
     * Read once when the activity is constructed; it decides whether the wallpaper menu entries
     * appear and whether either wallpaper path does anything.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to true only just before a direct WallpaperManager.setStream call and reset when that
     * call fails, so the receiver reacts only to wallpaper changes this activity started.
     */
    private boolean wallpaperPending = false;

    /**
     * Field initializers run in declaration order, so captionsEnabled already holds true here;
     * onCreate and onRestoreInstanceState overwrite this with the saved value.
     */
    private boolean captionsVisible = captionsEnabled;
    private ViewerSettings captionSettings = null;
    /**
     * Set to 2 by setWallpaperWithPermission; onRequestPermissionsResult matches the same value in
     * its case 2.
     */
    private int permissionRequestCode;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Listens for ACTION_WALLPAPER_CHANGED, which the system sends for any wallpaper change,
     * including changes made by other apps.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The pending flag keeps changes from other apps from showing the toast, and clearing
            // it means one direct set gives at most one toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter
            extends
                FragmentStatePagerAdapter
    {

        /**
         * Keyed by page position; the references are weak so this map never keeps a fragment alive
         * after the fragment manager has let it go. Entries are never removed, only cleared.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(final FragmentManager fm) {
                super(fm);
        }

        /**
         * Reads three parallel resource arrays and uses the same position in each, so the title
         * and caption arrays must be at least as long as the file array that sets getCount.
         * Returns null only when resources are unavailable or an array is null.
         */
        @Override
        public final Fragment getItem(final int position) {
            final Resources res = getResources();
            Fragment fragment = null;
            if (res != null) {
                final String[] filenames = res.getStringArray(R.array.Gallery220359_photo_files);
                final String[] titles = res.getStringArray(R.array.Gallery220359_photo_titles);
                final String[] captions = res.getStringArray(R.array.Gallery220359_photo_captions);
                if ((filenames != null) && (titles != null) && (captions != null)) {
                    // Caption visibility and settings are captured at creation; later toggles
                    // reach an existing fragment through setCaptionsVisible instead.
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery220359/gallery_22/" + filenames[position],
                            titles[position],
                            captions[position],
                            captionsVisible, captionSettings);
                }
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array, read again from resources on every
            // call.
            return getResources().getStringArray(R.array.Gallery220359_photo_files).length;
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            // After the superclass removes the fragment, its weak reference is cleared so the
            // caption toggle finds null for this position.
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> fRef = fragments.get(Integer.valueOf(position));
            if (fRef != null) {
                fRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass returns the fragment already held for this position or creates one
            // through getItem; the cast assumes getItem always yields a PhotoViewerFragment.
            final Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                final PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                final WeakReference<Fragment> fRef = fragments.get(Integer.valueOf(position));
                if (fRef != null) {
                    fRef.clear();
                }
                // Replaces any earlier reference for the position, so the map holds at most one
                // fragment per page.
                fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
            }

            return obj;
        }
    }

    private final Uri copyPhotoToPictures(
            final int position,
            final boolean forWallpapers
    ) {
        Uri local = null;

        final String relative = getPhotoPath(position);
        if (relative != ""){
            final Uri src = Uri.parse(relative);
            if (src != null){
                final String lastSeg = src.getLastPathSegment();
                // The extension runs from the last dot onward, so "cat.png" gives ".png".
                String fileType = lastSeg.substring(lastSeg.lastIndexOf("."));
                String baseName = null;
                // For wallpapers the base name is fixed, so copies come out as wallpaper.png,
                // wallpaper1.png and so on.
                if (forWallpapers){
                    if ((lastSeg != null) && (!"".equals(lastSeg))) {
                        fileType = lastSeg.substring(lastSeg.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        fileType = ".jpg";
                    }
                } else {
                    if ((lastSeg != null) && (!"".equals(lastSeg))) {
                       baseName = lastSeg;
                    } else {
                        baseName = "image";
                        fileType = ".jpg";
                    }
                }

                if (baseName != null){
                    File storageDir = null;
                    // getExternalStoragePublicDirectory exists from API level 8; older builds
                    // assemble the same Pictures path by hand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        storageDir = new File(
                                Environment.
                                        getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                File.separator + "How to Draw Pokemons");
                    } else {
                        storageDir = new File(
                                Environment.getExternalStorageDirectory() + File.separator +
                                        "Pictures" + File.separator + "How to Draw Pokemons");
                    }

                    // Creates the target folder on first use, before buildUniqueUri checks names
                    // inside it.
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    final String storage = storageDir.getAbsolutePath();
                    String uniqueUri = null;
                    if (storage != null){
                        uniqueUri = buildUniqueUri(storage, baseName, fileType);
                    }

                    File localFile = null;
                    if (uniqueUri != null){
                        local = Uri.parse(uniqueUri);
                        if (local != null){
                            localFile = new File(local.getPath());
                        }
                    }

                    if (localFile != null){
                        try {
                            // openFd works only for assets stored uncompressed in the package; a
                            // compressed asset makes it throw an IOException, which the catch
                            // below logs.
                            final AssetFileDescriptor afd = getResources().getAssets().openFd(relative);
                            copyAssetToFile(afd, localFile);
                            // The scan broadcast asks the media scanner to index the new file so
                            // gallery apps and the media store can see it.
                            final Intent mediaScannerIntent = new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, local);
                            sendBroadcast(mediaScannerIntent);
                        } catch (final IOException ioEx){
                            ioEx.printStackTrace();
                        }
                    }
                }
            }
        }

        return local;
    }

    private static Uri findOrInsertMediaUri(final Context context, final File file) {
        final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String filePath = file.getAbsolutePath();

        final Cursor cursor = context.getContentResolver().query(
                imagesUri, new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {filePath}, null
        );

        Uri mediaUri = null;

        if ((cursor != null) && (cursor.moveToFirst())) {
            // _ID is the only column projected, so this index is 0.
            final int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int id = cursor.getInt(dataColumnIndex);
            final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mediaUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else if (file.exists()) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            mediaUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }


        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    private static String buildUniqueUri(final String storage, final String baseName, final String ext) {
        String fileName = baseName + ext;
        File file = new File(storage, fileName);
        int index = 0;
        while (file.exists()) {
            index++;
            fileName = baseName + String.valueOf(index) + ext;
            file =  new File(storage, fileName);
        }

        return "file://" + storage + File.separator + fileName;
    }

    /**
     * Sets the wallpaper at once when write storage permission is held; otherwise it asks for
     * permission, with a rationale dialog first when the system says one should be shown. A grant
     * comes back through onRequestPermissionsResult case 2, which repeats the set for the page
     * current at that time.
     */
    private void setWallpaperWithPermission(){
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The same listener serves both dialog buttons, so only the
                                // positive button leads to the request; cancel just closes the
                                // dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE){
                                    ActivityCompat.requestPermissions(
                                            Gallery220359_Content.this,
                                            new String[]
                                                    {
                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                            permissionRequestCode);
                                }
                            }
                        }
                );
            } else {
                // The literal 2 matches the value stored in permissionRequestCode and the case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for the position, creating it
     * if needed. The bounds check lets callers pass position + 1 past the last page without error.
     */
    private void updateFragmentCaptions(final int position, final boolean visible, final boolean animated){
        if ((position >= 0) && (position < pagerAdapter.getCount())){
            final PhotoViewerFragment fragment =
                    (PhotoViewerFragment)pagerAdapter.
                            instantiateItem(viewPager, position);
            if (fragment != null){
                fragment.setCaptionsVisible(visible, animated);
            }
        }
    }

    // Page scroll state changed
    @Override
    public void onPageScrollStateChanged(final int state)
    {
        // Not used
    }

    // Page scrolled
    @Override
    public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels)
    {
        // While dragging, both the page on the left and the page coming in on the right get the
        // current state without animation, so the incoming page already matches when it appears.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    // Page selected
    @Override
    public void onPageSelected(final int position)
    {
        viewPager.activeView = null;
        // Applied without animation because the page has already settled into view.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    setWallpaper(viewPager.getCurrentItem());
                }
                break;
            }

            default:{
                // Request codes other than 2 go to the superclass.
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
    }

    /**
     * Streams the asset into the file through an 8 KB buffer until read returns -1. Errors are
     * logged and rethrown to the caller, and both streams are closed in the finally block, input
     * first.
     */
    private static void copyAssetToFile(final AssetFileDescriptor afd,final File file) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            final byte[] buf = new byte[8192];
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(file));
            int c;
            while ((c = is.read(buf)) != -1) {
                os.write(buf, 0, c);
            }
        } catch (final IOException ioEx) {
            ioEx.printStackTrace();
            throw ioEx;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (final IOException ioEx) {
                ioEx.printStackTrace();
                throw ioEx;
            } finally {
                is = null;
                os = null;
            }
        }
    }

    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener) {
        // Both buttons get the same listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create().show();
    }

    /**
     * Copies the asset into the app's internal files directory under a name made from the current
     * time in milliseconds plus the asset's extension, for example 12345.png. It then wraps that
     * file in a file provider URI with the authority package name + ".provider". Any exception
     * during the copy or URI lookup gives null, so no share is offered.
     */
    private Intent createShareIntent(final int position) {
        Intent shareIntent = null;
        if (shareEnabled){
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            final String relative = getPhotoPath(position);
            if (relative != "") {
                final String fileType = relative.substring(relative.lastIndexOf("."));
                final String fileName = System.currentTimeMillis() + fileType;
                final File local = new File(getFilesDir(), fileName);
                Uri shareUri = null;
                try {
                    final InputStream in = getAssets().open(relative);
                    final byte[] buffer = new byte[1024];
                    final FileOutputStream out =
                            new FileOutputStream(local);

                    // read returns -1 at the end of the stream, and the count <= 0 test ends the
                    // loop there.
                    while(true) {
                        final int count = in.read(buffer, 0, 1024);
                        if(count <= 0) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    in.close();

                    shareUri = FileProviderWrapper.getUriForFile(
                            getApplicationContext(), getPackageName() + ".provider", local);
                    // The read grant lets the receiving app open the provider URI without holding
                    // its own storage permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } catch (final Exception ex) {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    /**
     * Returns null when sharing is off or the share intent could not be built; both callers check
     * for null before starting it.
     */
    private Intent createShareChooser(final int position) {
        Intent chooser = null;
        if (shareEnabled) {
            final Intent sharer = createShareIntent(position);
            if (sharer != null) {
                final String title = getString(R.string.share_using);
                chooser = Intent.createChooser(sharer, title);
            }
        }
        return chooser;
    }

    private String getPhotoPath(final int position) {
        final String[] fnames = getResources().
                getStringArray(R.array.Gallery220359_photo_files);
        String relative = "";
        if ((position >= 0) && (position < fnames.length) &&
                (fnames[position] != "")){
            relative = "Gallery220359" + "/" +
                    "gallery_" + String.valueOf(22) +
                    "/" + fnames[position];
        }

        return relative;
    }

    /**
     * Streams the asset straight to WallpaperManager only below Gingerbread and when
     * PermissionHelper does not prefer a chooser; every other case goes through
     * setWallpaperViaIntent.
     */
    private void setWallpaper(final int position){
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!PermissionHelper.prefersChooser())) {
                final String relative = getPhotoPath(position);
                if (relative != "") {
                    // The flag is raised before setStream so the wallpaper-changed broadcast that
                    // follows finds it set.
                    wallpaperPending = true;
                    try {
                        final InputStream data = getResources().getAssets().open(relative);
                        WallpaperManager.getInstance(Gallery220359_Content.this).setStream(data);
                        data.close();
                        getActivityTitleForAnalytics();
                    } catch (final IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery220359_Content.this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperViaIntent(position);
            }
        }
    }

    /**
     * Copies the photo into Pictures, resolves a media store URI for the copy and offers an
     * ACTION_ATTACH_DATA chooser so the user can pick the app that sets it. If no activity can
     * handle the chooser, it shows PermissionHelper's fallback when one exists, otherwise it
     * streams the asset to WallpaperManager as setWallpaper does.
     */
    private void setWallpaperViaIntent(final int position){
        if (wallpaperEnabled) {
            final String relative = getPhotoPath(position);
            if (relative != "") {
                final Uri local = copyPhotoToPictures(position, wallpaperEnabled);
                final Uri fileUri = findOrInsertMediaUri(this, new File(local.getPath()));
                if (fileUri != null){
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(fileUri, "image/*");
                    // The "mimeType" extra repeats the type set on the data for handlers that read
                    // it from the extras.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooser = Intent.createChooser(
                            intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser's target start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try{
                        startActivity(chooser);
                    } catch (final ActivityNotFoundException e){
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            try {
                                if (relative != "") {
                                    wallpaperPending = true;
                                    try {
                                        final InputStream data = getResources().getAssets().open(relative);
                                        WallpaperManager.getInstance(Gallery220359_Content.this).setStream(data);
                                        data.close();
                                        getActivityTitleForAnalytics();
                                    } catch (final IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(Gallery220359_Content.this,
                                                R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (final NullPointerException ex){
                                // ignored
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220359_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, so the unpinned style with a
     * background image becomes the pinned style with a background image. Any other style id passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        // If the activity is not pinned ...
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage){
            // ... change it to be the pinned version
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage){
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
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
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220359_activity_title);

        // A saved state wins, defaulting to true if the key is missing; a fresh start uses
        // captionsEnabled.
        captionsVisible = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) :
                captionsEnabled;
        captionSettings = ViewerSettings.getInstance(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);

        // 16 dp converted to pixels for the gap between pages, which at a display density of 2.0
        // gives 32 px.
        final int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16 /* width */,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // A missing extra or -1 leaves the pager on its first page; passing false jumps to the
        // page without a scroll animation.
        if (restoreInitialIndex) {
            final Bundle extras = getIntent().getExtras();
            final int position = extras != null ?
                    extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }

        // Loads an ad for the content placement into the layout's ad frame.
        final LinearLayout adFrame =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adFrame, AdPlacements.CONTENT);
    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Written under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, and runs before the superclass restores
            // the rest of the state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Item ids are all 0, so the group id (1 wallpaper, 3 share) is what
            // onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int currentItem = viewPager.getCurrentItem();
        // A current item of -1 leaves the choice to the superclass.
        if (currentItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    setWallpaperWithPermission();
                }
                return true;
            // Group 2 is never added by onCreateContextMenu but is still consumed here.
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    final Intent chooser = createShareChooser(currentItem);
                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Entries for features turned off are removed from the inflated menu, so the item
            // handlers run only for enabled features.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled){
            // The share entry is added in code rather than from the menu resource, with the
            // R.id.share id that onOptionsItemSelected matches.
            final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                final Intent chooser = createShareChooser(viewPager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
                return true;
            }
            // Flips the state, animates the change on the current page and applies it without
            // animation to other cached fragments. Cleared references are skipped, and pages
            // created later pick up the new value in getItem.
            case R.id.captions: {
                captionsVisible = !captionsVisible;
                final int currentPosition = viewPager.getCurrentItem();
                updateFragmentCaptions(currentPosition, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    final WeakReference<Fragment> fRef = pagerAdapter.fragments.get(Integer.valueOf(i));
                    if (fRef != null) {
                        cached = fRef.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if ((i != currentPosition) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false /* animated */);
                    }
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content placement ad into the same frame that onCreate filled.
        final LinearLayout adFrame =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adFrame, AdPlacements.CONTENT);
    }
}
