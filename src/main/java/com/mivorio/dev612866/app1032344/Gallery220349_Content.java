/*
 * Shows a swipeable pager of photos bundled as app assets, and lets the user share the current
 * photo, set it as wallpaper or toggle its captions. Asset names come from a string-array resource
 * and get a fixed asset folder prefix. The pager adapter builds one viewer fragment per index and
 * keeps weak references to them, so a caption change can reach pages that are already alive.
 * Menu-driven wallpaper requests first check the external-storage write permission. They then
 * either copy the asset to the public pictures folder and offer an attach-data chooser through its
 * media store URI, or stream the asset straight to WallpaperManager. A receiver registered in
 * onCreate and unregistered in onDestroy shows a toast once the system reports a wallpaper change
 * after a direct stream.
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

public class Gallery220349_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; in this class it is used only
     * by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Fixed when the instance is created; when false, the wallpaper menu and context items are not
     * offered and both wallpaper methods do nothing.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean captionsAllowed = true;
    /**
     * Assigned in onCreate along with viewPager; the menu, page and permission callbacks
     * dereference both and rely on onCreate having run first.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Kept as a single instance so onDestroy can unregister the same object that onCreate
     * registered.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before a direct stream to WallpaperManager and cleared by the receiver or on
     * IOException, so a wallpaper-changed broadcast with no direct stream pending shows nothing.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so captionsAllowed already holds its value
     * here; onCreate overwrites this from saved state when there is any.
     */
    private boolean captionsVisible = captionsAllowed;
    int selectedIndex = -1;
    /**
     * Stays true, so onCreate always looks for a starting page in the launch intent.
     */
    private boolean restorePosition = true;
    /**
     * Set to 2 in checkWallpaperPermission and matched by case 2 in onRequestPermissionsResult;
     * the two values must stay equal or a granted permission will not set the wallpaper.
     */
    private int permissionRequestCode;
    /**
     * Created in onCreate and handed to every fragment built in getItem, so pages created before
     * onCreate finishes would receive null.
     */
    private ViewerSettings captionHelper = null;

    /**
     * Copies the asset at index into a subfolder of the public pictures directory under a name
     * that is free at that moment, asks the media scanner to index the copy and returns its file
     * URI. It returns null when the asset path lookup yields "" or the parse gives null. The URI
     * is returned even if the copy throws, because the IOException is only printed.
     */
    private Uri resolveImageUri(int index, boolean isWallpaper) {
        String path = getPhotoPath(index);
        String fileExt;
        String fileBase;
        if (path != "") {
            Uri assetUri = Uri.parse(path);
            if (assetUri != null) {
                // fileExt holds the last path segment, the asset file name, and fileBase holds the
                // text from its last dot onward, so "cat.png" gives ".png".
                fileExt = assetUri.getLastPathSegment();
                fileBase = fileExt.substring(fileExt.lastIndexOf("."));
                // For a wallpaper the name stem becomes "wallpaper" and the original extension is
                // kept, so "cat.png" ends up as stem "wallpaper" with ".png". An empty name falls
                // back to "wallpaper" with ".jpg".
                if (isWallpaper) {
                    if (fileExt == null || "".equals(fileExt)) {
                        fileExt = "wallpaper";
                        fileBase = ".jpg";
                    } else {
                        fileBase = fileExt.substring(fileExt.lastIndexOf("."));
                        fileExt = "wallpaper";
                    }
                } else if (fileExt == null || "".equals(fileExt)) {
                    fileExt = "image";
                    fileBase = ".jpg";
                }

                File storageDir;
                // API level 8 and above ask the platform for the public pictures directory; older
                // builds assemble the equivalent path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }

                // Creates the folder and any missing parents the first time anything is saved
                // there.
                if (!storageDir.exists()){
                    storageDir.mkdirs();
                }

                Uri fileUri;
                String fileUrl = storageDir.getAbsolutePath();
                if (fileUrl != null) {
                    // fileExt is passed as the name stem and fileBase as the extension, which is
                    // the argument order buildUniqueFileUrl expects.
                    fileUrl = buildUniqueFileUrl(fileUrl, fileExt, fileBase);
                }
                if (fileUrl != null) {
                    fileUri = Uri.parse(fileUrl);
                } else {
                    fileUri = null;
                }
                File filePath = null;
                if (fileUri != null) {
                    filePath = new File(fileUri.getPath());
                }
                if (filePath != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; otherwise it throws, which lands in the catch below and skips
                        // the scan.
                        copyAssetToFile(getResources().getAssets().openFd(path), filePath);
                        // The scan broadcast asks the media scanner to index the new file, which
                        // findMediaStoreUri then looks up by path.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Turns a file into a media store content URI. It first queries for a row whose DATA column
     * equals the absolute path and appends that row's _ID to the images URI. If no row exists but
     * the file does, it inserts a row holding only the path and returns the insert result. If
     * neither holds, it returns null. The cursor is closed on every branch.
     */
    private static Uri findMediaStoreUri(Context context, File imageFile)
    {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row is used; several rows with the same path would still
            // yield one URI.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (imageFile.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            // The insert covers the case where the scanner has not yet added the copied file.
            return context.getContentResolver().insert(MediaStore. Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private static String buildUniqueFileUrl(String dirName, String fileNameBase, String fileNameExt) {
        String fileName = fileNameBase+fileNameExt;
        File file = new File(dirName, fileName);
        int n = 0;
        while (file.exists()) {
            fileName = fileNameBase + ++n + fileNameExt;
            file = new File(dirName, fileName);
        }
        return "file://"+dirName+File.separator+fileName;
    }

    @SuppressWarnings("deprecation")
    private void checkWallpaperPermission()
    {
        // Set before either branch so the rationale dialog's callback and the direct request both
        // use the code that onRequestPermissionsResult matches.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both dialog buttons share this handler; only the positive button requests the
                // permission, so cancelling leaves the wallpaper unchanged with no further
                // message.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220349_Content.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // With the permission already held, the wallpaper is set for the page showing now,
            // without going through the permission callback.
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Applies a caption state to the fragment at index. Indices outside the adapter range are
     * ignored. instantiateItem returns the fragment already held for that position or creates one
     * through getItem, and in both cases records it in fragmentRefs.
     */
    private void setFragmentCaptions(int index, boolean captionHidden, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment viewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (viewerFragment != null) {
                viewerFragment.setCaptionsVisible(captionHidden, animate);
            }
        }
    }

    /**
     * Listens for the system wallpaper-changed broadcast and shows the success toast only while a
     * direct stream is pending, then clears the flag so one change yields one toast.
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
     * Streams an asset descriptor into a file through an 8 KB buffer until read returns -1. Any
     * IOException is printed and rethrown to the caller. The finally block closes input then
     * output, and closing the buffered output also flushes its remaining bytes to the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor srcFile, File dstFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(srcFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            while(true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw (e);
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
                throw (e);
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so the handler must check which button was pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension, for example 1234567890.png. It then wraps
     * that file in a content URI from the "<package>.provider" authority with a read grant. Any
     * exception returns null, as does disabled sharing or an asset path of "".
     */
    private Intent buildShareIntent(int index) {
        if (canShare) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            String assetPath = getPhotoPath(index);
            if (assetPath != "") {
                String fileExtension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis()+ fileExtension;
                File cacheFile = new File(this.getFilesDir(), fileName);
                try
                {
                    InputStream stream = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    int len;
                    OutputStream out = new FileOutputStream(cacheFile);

                    // The loop ends when read returns 0 or -1; each chunk is at most 1024 bytes.
                    while ((len = stream.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, len);
                    }

                    out.close();
                    stream.close();

                    Uri image = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", cacheFile);

                    //noinspection ResourceType
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, image);
                    return share;
                }
                catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; callers must handle null, which
     * comes back when sharing is off or the share intent could not be built.
     */
    private Intent createShareChooser(int index) {
        if (canShare) {
            Intent share = buildShareIntent(index);
            if (share != null)
                return Intent.createChooser(share, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Reads the file-name array on every call and prefixes the asset folder, so index 0 with entry
     * "a.jpg" gives "Gallery220349/gallery_14/a.jpg". An index outside the array gives "".
     */
    private String getPhotoPath(int index) {
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery220349_photo_files);
        if (index >= 0 && index < photoFiles.length) {
            if (photoFiles[index] != "") {
                return "Gallery220349/"+"gallery_14/"+photoFiles[index];
            }
        }
        return "";
    }

    private void setWallpaper(int index) {
        if (canSetWallpaper) {
            // The chooser is used on API level 9 and above, or whenever PermissionHelper prefers
            // it. Only below that is the asset streamed directly to WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser())
            {
                applyWallpaperViaChooser(index);
            }
            else {
                // Direct path: the asset stream goes straight to WallpaperManager with no copy to
                // storage.
                String path = getPhotoPath(index);
                if (path != "") {
                    try {
                        // Raised before setStream so the receiver treats the resulting
                        // wallpaper-changed broadcast as a success; the catch lowers it again so a
                        // failed attempt is not later reported as a success.
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(path);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(in);
                        in.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void applyWallpaperViaChooser(int index)
    {
        if (canSetWallpaper) {
            String photoFileName = getPhotoPath(index);
            if (photoFileName != "") {
                Uri imageUri = resolveImageUri(index, canSetWallpaper);
                Uri mediaUri = findMediaStoreUri(this, new File(imageUri.getPath()));
                if (mediaUri != null) {
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    // The "mimeType" extra repeats the image type next to setDataAndType for
                    // receivers that read it from the extras.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooserIntent = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch(ActivityNotFoundException ex) {
                        // With no app able to take ACTION_ATTACH_DATA, the asset is streamed
                        // straight to WallpaperManager. The exception is a device for which
                        // PermissionHelper has a fallback.
                        if (!PermissionHelper.hasFallback()) {
                            try {
                                String path = photoFileName;
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream in = getResources().getAssets().open(path);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(in);
                                        in.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                                // ignore
                            }
                        }
                        else {
                            PermissionHelper.showFallback(this);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * During a swipe both visible pages, position and position+1, get the current caption state
     * without animation. On the last page position+1 equals the count and is rejected by the range
     * check.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        setFragmentCaptions(position, captionsVisible, false);
        setFragmentCaptions(position+1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int index) {
        viewPager.activeView = null;
        // A newly selected page gets the current caption state without animation, covering pages
        // created while captions were toggled.
        setFragmentCaptions(index, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220349_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart, so this screen always uses a
     * pinned layout; any other style comes back unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
            resId = R.style.DetailOverrides_PinnedNoImage;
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
        // Delegates to the shared static helper with the "material" key.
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
        int pos = viewPager.getCurrentItem();
        if (pos != -1) {
            // Group ids match those added in onCreateContextMenu: 1 starts the wallpaper flow and
            // 3 shares the current page. Group 2 is consumed without action, and any other group
            // falls through to super.
            switch(item.getGroupId())
            {
                case 1:
                    if (canSetWallpaper) {
                        checkWallpaperPermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareChooser(pos);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220349_activity_title);
        // A saved value wins, defaulting to true if the key is missing; a fresh start uses
        // captionsAllowed.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;
        captionHelper = ViewerSettings.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; without that, the receiver would outlive
        // the activity.
        this.registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 that is 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The launch intent may carry "index_position"; -1 means absent and leaves the pager on
        // its first page. The jump is not animated.
        if (restorePosition) {
            int position = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                position = extras.getInt("index_position", position);
            }
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }
        // The same content ad placement is loaded again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the captions and wallpaper items, which are removed when their
        // feature is off; share is added in code and pinned to the action bar.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            int menuItemId = R.id.share;
            final MenuItem item = menu.add(0, menuItemId, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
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
        // Unregisters the receiver registered in onCreate; calling this without that registration
        // would throw.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.set_as_wallpaper:
                checkWallpaperPermission();
                return true;
            case R.id.share:
            {
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            case R.id.captions:
            {
                // The current page animates its change. Every other page still reachable through a
                // weak reference is updated without animation, and references cleared by
                // destroyItem or by garbage collection are skipped.
                captionsVisible = !captionsVisible;
                // Refresh captions
                int currentIndex = viewPager.getCurrentItem();
                setFragmentCaptions(currentIndex, captionsVisible, true);
                for (int fragIndex = 0; fragIndex < pagerAdapter.getCount(); ++fragIndex) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(fragIndex);
                    if (fragRef != null) {
                        fragment = fragRef.get();
                    }
                    PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
                    if (fragIndex != currentIndex && viewerFragment != null) {
                        viewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode; only a grant sets the wallpaper for the page showing
            // now, and a denial does nothing.
            case 2/* set wallpaper */: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Restored before super so the value is in place while the framework restores fragment
            // state.
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            bundle.putBoolean("CaptionState", captionsVisible);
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
     * Creates viewer fragments from three parallel resource arrays and keeps a
     * position-to-weak-reference map. instantiateItem refreshes an entry and destroyItem clears
     * its reference but leaves the key, so lookups must check both the entry and the referent for
     * null.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public int getCount() {
            // Re-read on each call; the titles and captions arrays must be at least this long,
            // since getItem indexes them with the same position.
            Resources res = getResources();
            String[] photoFiles = res.getStringArray(R.array.Gallery220349_photo_files);
            return photoFiles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery220349_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery220349_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery220349_photo_captions);
                if (photoFiles != null && titles != null && captions != null) {
                    String path = "Gallery220349/gallery_14/" + photoFiles[position];
                    // Each new fragment receives the caption state current at its creation, plus
                    // the shared captionHelper.
                    return PhotoViewerFragment.newInstance(path, titles[position], captions[position], captionsVisible, captionHelper);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
                // Clears any earlier reference for this position before storing the one just
                // returned.
                if (fragRef != null) {
                    fragRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(viewerFragment));
            }
            return fragment;
        }
    }
}
