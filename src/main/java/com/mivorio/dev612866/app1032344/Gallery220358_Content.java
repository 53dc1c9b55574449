/*
 * Shows a swipeable gallery of photos bundled as assets, each with a title and caption, and offers
 * menu actions to toggle captions, share the current photo, or set it as wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per entry of the photo file array and keeps
 * weak references to live fragments by position, so the caption toggle can reach them. The
 * captionsShown flag is read by the adapter, the page listener and the menu handlers, and it is
 * saved across recreation. Sharing copies the asset into app-private storage and exposes it
 * through a file provider URI. Setting a wallpaper first checks the storage write permission, then
 * either copies the asset into public Pictures and offers an attach-data chooser, or streams it
 * straight to WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy
 * confirms a pending direct wallpaper set.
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

public class Gallery220358_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int currentIndex = -1;
    /**
     * When true, onCreate jumps the pager to the page named by the launching intent's
     * "index_position" extra.
     */
    private boolean restorePosition = true;
    /**
     * Evaluated once per instance at construction. It gates the context menu entry, the options
     * menu entry and both wallpaper paths.
     */
    private boolean wallpaperAllowed = !WallpaperSupport.isDisabled();
    private boolean shareAllowed = true;
    /**
     * Caption state used when there is no saved state. When it is false, onCreateOptionsMenu
     * removes the captions toggle entirely.
     */
    private boolean captionsDefault = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before a direct WallpaperManager.setStream call and reset by the receiver or
     * on IOException. Only a wallpaper-changed broadcast that arrives while it is set produces the
     * success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility. It is toggled by the captions menu item, saved under
     * "CaptionState", and passed into every fragment the adapter creates.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Loaded in onCreate before the adapter is attached, so the first fragments built by getItem
     * receive the loaded instance rather than null.
     */
    private ViewerSettings viewerSettings = null;

    /**
     * Reacts to the system wallpaper-changed broadcast that onCreate registers it for.
     */
    final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Wallpaper changes made by other apps, or by the chooser path, leave the flag false
            // and are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

        private WallpaperReceiver() {
        }
    }

    /**
     * Supplies one PhotoViewerFragment per photo and tracks the fragments currently alive so that
     * caption changes can be pushed to them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Position mapped to a weak reference to that page's fragment. Entries are overwritten or
         * cleared but never removed, so a lookup may yield null or a cleared reference, and
         * readers must check for both.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Clears the reference once the page is torn down, so the caption loop in
            // onOptionsItemSelected skips this destroyed fragment.
            WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // Read from resources on each call. The titles and captions arrays need at least this
            // many entries, because getItem indexes all three with the same position.
            return getResources().getStringArray(R.array.Gallery220358_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery220358_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery220358_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery220358_photo_captions);

                if (files != null && titles != null && captions != null) {
                    // The asset path is the fixed gallery folder plus the file name, so a files
                    // entry "a.jpg" becomes "Gallery220358/gallery_21/a.jpg", the same form
                    // getPhotoAssetPath produces.
                    return PhotoViewerFragment.newInstance("Gallery220358/gallery_21" + "/" + files[position],
                            titles[position], captions[position], captionsShown, viewerSettings);
                }
            }
            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // Super returns the already-created fragment for this position or calls getItem to
            // build one. The cast relies on getItem producing only PhotoViewerFragment instances.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                // Any older reference for the slot is cleared before being replaced, so the map
                // holds at most one entry per position.
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    /**
     * Resolves a file to a MediaStore images content URI. It first looks up a row whose _data
     * column equals the absolute path; if one is found it returns the base URI with that row id
     * appended, for example id 42 gives ".../images/media/42". Otherwise, if the file exists, it
     * inserts a row with only DATA set and returns the new row's URI. It returns null when neither
     * applies.
     */
    private static Uri getMediaStoreUri(Context context, File file)
    {
        int id;
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=? ",
                new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The cursor is closed on both the found and not-found paths before the method
            // returns.
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }

        if (cursor != null) {
            cursor.close();
        }
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. The return inside the loop still runs
     * the finally block, which closes both streams and thereby flushes the buffered output. Any
     * IOException is printed and rethrown, and a failure while closing replaces an earlier
     * exception.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File destFile) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;

        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(asset.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            while (true) {
                int r = is.read(buffer);
                if (r == -1) {
                    return;
                }
                os.write(buffer, 0, r);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a pager position to its asset path. It returns an empty string for an out-of-range
     * position or a blank entry, and callers compare against that empty result before opening the
     * asset.
     */
    private String getPhotoAssetPath(int position)
    {
        String[] files = getResources().getStringArray(R.array.Gallery220358_photo_files);
        if (position >= 0 && position < files.length) {
            String file = files[position];
            if (file != "") {
                return "Gallery220358/gallery_21" + "/" + file;
            }
        }

        return "";
    }

    private static String buildUniqueFilePath(String prefix, String basename, String extension)
    {
        String filename = basename + extension;
        File destFile = new File(prefix, filename);
        int index = 0;

        while (destFile.exists()) {
            index++;
            filename = basename + index + extension;
            destFile = new File(prefix, filename);
        }

        return "file://" + prefix + File.separator + filename;
    }

    private Uri copyPhotoToPictures(int position, boolean wallpaper)
    {
        Uri uri = null;
        File destFile = null;
        String assetPath = getPhotoAssetPath(position);

        if (assetPath != "") {
            uri = Uri.parse(assetPath);
            if (uri != null) {
                String extension;
                String filename;
                filename = uri.getLastPathSegment();
                // The extension keeps its dot and starts at the last "." in the final path
                // segment, so "cat.png" gives ".png".
                extension = filename.substring(filename.lastIndexOf("."));
                String basename;
                // Wallpaper copies are always named "wallpaper" with the original extension, so
                // repeated sets produce wallpaper.png, wallpaper1.png, and so on, rather than
                // overwriting.
                if (wallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        basename = "wallpaper";
                    } else {
                        basename = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (filename != null && !"".equals(filename)) {
                    // In non-wallpaper mode the basename is the whole file name, extension
                    // included, and the extension is then appended again, so "cat.png" is saved as
                    // "cat.png.png".
                    basename = filename;
                } else {
                    basename = "image";
                    extension = ".jpg";
                }

                File path;
                // From API level 8 the public Pictures directory comes from the platform call;
                // older builds assemble the same location from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    path = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }

                // Creates any missing parent folders so that the FileOutputStream in
                // copyAssetToFile can open the target.
                if (!path.exists()) {
                    path.mkdirs();
                }

                String folderPath = path.getAbsolutePath();
                String uniquePath = null;
                if (folderPath != null) {
                    uniquePath = buildUniqueFilePath(folderPath, basename, extension);
                }

                Uri mediaUri;
                if (uniquePath != null) {
                    mediaUri = Uri.parse(uniquePath);
                    if (mediaUri != null) {
                        destFile = new File(mediaUri.getPath());
                    } else {
                        destFile = null;
                    }
                } else {
                    mediaUri = null;
                }

                if (destFile != null) {
                    try {
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(assetFd, destFile);
                        // The scan broadcast makes the new file visible to MediaStore and gallery
                        // apps, which the chooser path relies on when it looks the file up
                        // afterwards.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                uri = mediaUri;
            }
        }
        return uri;
    }

    /**
     * One listener serves both buttons, so the listener itself must check which button was
     * pressed.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Set to 2 before any permission request. The rationale dialog's listener reads it later, and
     * onRequestPermissionsResult matches the same value.
     */
    private int storageRequestCode;

    /**
     * Sets the current page as wallpaper at once if WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it shows a rationale dialog or requests the permission directly and returns; after
     * a grant, onRequestPermissionsResult continues with the same page.
     */
    private void setWallpaperWithPermission()
    {
        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        storageRequestCode = 2;
        int permissionVal = android.support.v4.content.ContextCompat.checkSelfPermission(this, storagePermission);
        if (permissionVal != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    storagePermission)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel, or any other button, dismisses the dialog without
                                // requesting, which leaves the wallpaper unset.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery220358_Content.this,
                                            new String[]{storagePermission},
                                            storageRequestCode);
                                }
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{storagePermission}, 2);
            }

            return;
        }

        setWallpaperForPosition(viewPager.getCurrentItem());
    }

    /**
     * Ignores positions outside the adapter range. instantiateItem returns the existing fragment
     * or creates one, and in both cases refreshes its fragmentRefs entry.
     */
    private void updateFragmentState(int position, boolean showCaption, boolean animate)
    {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment f = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (f != null) {
                f.setCaptionsVisible(showCaption, animate);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a swipe the two pages on screen, at position and position + 1, get the current
        // caption state without animation. On the last page, position + 1 fails the bounds check
        // and is skipped.
        updateFragmentState(position, captionsShown, false);
        updateFragmentState(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public final void onPageSelected(int position)
    {
        viewPager.activeView = null;

        // Reapplies the caption state to the newly selected page in case it was built or restored
        // before the last toggle.
        updateFragmentState(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery220358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    /**
     * Maps the unpinned detail styles to their pinned counterparts and leaves any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int res = super.getDetailOverridesResId();
        if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            res = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
            res = R.style.DetailOverrides_PinnedNoImage;
        }

        return res;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The decision is delegated to the shared helper, with this activity and the "material"
        // key.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Copies the photo asset into getFilesDir under a name made of the current milliseconds plus
     * the asset's extension, such as "12345.jpg", then builds a file provider URI for it. Any
     * exception during the copy or URI creation yields null, as does disabled sharing or a
     * position with no asset.
     */
    private Intent createShareIntent(int position)
    {
        if (shareAllowed) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String assetPath = getPhotoAssetPath(position);

            if (assetPath != "") {
                int dotPosition = assetPath.lastIndexOf(".");
                String ext = assetPath.substring(dotPosition);
                String fileName = System.currentTimeMillis() + ext;
                File file = new File(this.getFilesDir(), fileName);

                AssetManager assetManager = this.getAssets();
                InputStream inputStream;
                byte[] buffer;
                try {
                    inputStream = assetManager.open(assetPath);

                    buffer = new byte[1024];
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // Copies up to 1024 bytes per read and stops when read returns 0 or -1.
                    int byteCount = inputStream.read(buffer, 0, 1024);
                    while (byteCount > 0) {
                        outputStream.write(buffer, 0, byteCount);
                        byteCount = inputStream.read(buffer, 0, 1024);
                    }

                    outputStream.close();
                    inputStream.close();
                    // A file provider only serves URIs for an authority it is declared under, so
                    // this value must match the package's provider declaration.
                    String authority = getPackageName() + ".provider";
                    Context context = getApplicationContext();

                    Uri uri = FileProviderWrapper.getUriForFile(context, authority, file);

                    // Lets the receiving app read the provider URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    return null;
                }

                return shareIntent;
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled by share_using. It returns null when sharing is
     * off or createShareIntent failed, so callers start nothing in that case.
     */
    private Intent createShareChooser(int position)
    {
        if (shareAllowed) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id that onCreateContextMenu assigned, because every entry there has
     * item id 0. Group 2 is consumed with no action, and unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = viewPager.getCurrentItem();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: { // set as wallpaper
                    if (wallpaperAllowed) {
                        setWallpaperWithPermission();
                    }
                    break;
                }

                case 2: {
                    break;
                }

                case 3: { // share photo
                    if (shareAllowed) {
                        Intent share = createShareChooser(index);
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: caption state and viewerSettings are set before the adapter is attached,
     * so the first fragments receive them. The receiver registered here is paired with the
     * unregister in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220358_activity_title);

        // A saved "CaptionState" wins and defaults to true if the key is absent. On a fresh start
        // captionsDefault is used.
        captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        viewerSettings = ViewerSettings.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the current display; at density 2.0 this gives a 32px gap
        // between pages.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (restorePosition) {
            int index = -1;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // -1 acts as the "no extra" sentinel, and in that case the pager stays on its
                // first page.
                index = bundle.getInt("index_position", -1);
            }

            if (index != -1) {
                // Jumps without a scroll animation so the requested photo appears directly.
                viewPager.setCurrentItem(index, false);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout from photo_main; onDelayedAdLoad repeats the same
        // call.
        AdLoader.loadAd(this, layout, AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperAllowed) {
            // Group id 1 is what onContextItemSelected treats as the wallpaper action.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            // Group id 3 is what onContextItemSelected treats as the share action.
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the viewer menu, then removes the captions toggle when captions are off by default
     * and the wallpaper item when wallpapers are disallowed. When sharing is allowed it also adds
     * a share item that is always shown in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareAllowed) {
            // Uses R.id.share as the item id so that onOptionsItemSelected routes it to the share
            // chooser.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                // Keeps share visible in the toolbar.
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; it runs on every destroy, including
        // configuration changes.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The captions toggle flips the shared flag, animates the change on the current page, and then
     * applies it without animation to every other live fragment. Cleared references return null
     * and are skipped, and fragments created later read captionsShown in getItem.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.captions: {
                int activeIndex;

                captionsShown = !captionsShown;

                activeIndex = viewPager.getCurrentItem();
                updateFragmentState(activeIndex, captionsShown, true);

                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);
                    if (weakRef != null) {
                        fragment = weakRef.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != activeIndex && photoFragment != null) {
                        photoFragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            }

            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();

                return true;

            case R.id.share: {
                Intent share = createShareChooser(viewPager.getCurrentItem());
                if (share != null) {
                    startActivity(share);
                }
                return true;
            }
            }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the storage request made for wallpaper. A denial or an empty result
        // does nothing, and the method returns without calling super.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperForPosition(viewPager.getCurrentItem());
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the caption flag again with the same true default used in onCreate, before super
     * restores the rest of the state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Saved after super, so it is stored alongside the framework's own state and read back
            // under the same key in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The pager and the ad layout looked up in onCreate come from this layout.
        setContentView(R.layout.photo_main);
    }

    /**
     * On API level 9 and later, or when PermissionHelper.prefersChooser() is true, it hands off to
     * the chooser path. Otherwise it streams the asset straight into WallpaperManager. The pending
     * flag is raised before setStream so the receiver's toast fires; on IOException the flag is
     * reset and a failure toast is shown.
     */
    private void setWallpaperForPosition(int position)
    {
        if (wallpaperAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
                setWallpaperViaChooser(position);
            } else {
                String assetPath = getPhotoAssetPath(position);

                if (assetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(stream);
                        stream.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void setWallpaperViaChooser(int position)
    {
        if (wallpaperAllowed) {
            String assetPath = getPhotoAssetPath(position);

            if (assetPath != "") {
                Uri uri = copyPhotoToPictures(position, wallpaperAllowed);
                Uri mediaUri = getMediaStoreUri(this, new File(uri.getPath()));
                // Nothing is offered when the file can be neither found in nor added to
                // MediaStore.
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // The new-task flag starts the chooser in a separate task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    }
                    catch (ActivityNotFoundException ex) {
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            // no chooser available: set the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(stream);
                                        stream.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ex2) {
                            }
                        }
                    }
                }
            }
        }
    }
}
