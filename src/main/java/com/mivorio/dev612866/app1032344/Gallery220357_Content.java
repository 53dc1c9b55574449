/*
 * Shows a swipeable gallery of photos bundled as app assets, with one page per entry of a
 * string-array resource, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. The pager adapter builds each page from three parallel arrays (files, titles,
 * captions) and keeps weak references to live pages, so the activity can push the shared caption
 * flag to them. Sharing copies the asset into private storage and hands a provider URI to a system
 * chooser. Setting a wallpaper first checks the storage permission, then either streams the asset
 * into WallpaperManager or saves a copy to the public Pictures folder and offers an "attach data"
 * chooser for its media-store URI. A broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, confirms a wallpaper change started here with a toast.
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
 * Detail screen that also acts as the pager's page-change listener, so scrolling and selection
 * events arrive in the methods below.
 */
public class Gallery220357_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each of the two unpinned detail styles for its pinned counterpart and passes any
        // other style from the base class through unchanged.
        int res = super.getDetailOverridesResId();
        if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            res = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
            res = R.style.DetailOverrides_PinnedNoImage;
        }
        return res;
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
        // Delegates to the static helper shared by every instance of this activity, passing the
        // fixed key "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int currentIndex = -1;
    /**
     * When true, onCreate jumps the pager to the "index_position" intent extra. Nothing shown here
     * sets it false.
     */
    private boolean useIntentIndex = true;
    /**
     * Read once, when the instance is built. It gates the wallpaper menu items, the context item,
     * applyWallpaper and setImageAs.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsAvailable = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set true just before a stream is handed to WallpaperManager and cleared by the receiver or
     * on IOException. This way only wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsAvailable. onCreate and onRestoreInstanceState then overwrite it from
     * the saved "CaptionState" key.
     */
    private boolean captionsVisible = captionsAvailable;
    private ViewerSettings viewerSettings = null;
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * An inner class rather than a static one, so it can read and reset the activity's
     * wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        private WallpaperChangeReceiver() {
        }


        public final void onReceive(Context context, Intent intent) {

            // Toasts only for a change this screen started, then resets the flag so later
            // wallpaper changes made elsewhere stay silent.
            if (Gallery220357_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery220357_Content.this.wallpaperPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the pager's current page, not on the view that opened the menu. The local value
        // hides the field of the same name.
        int currentIndex = viewPager.getCurrentItem();
        if(currentIndex != -1) {
            // Group ids must match the ones added in onCreateContextMenu: 1 is wallpaper and 3 is
            // share. Group 2 is consumed without doing anything.
            switch (item.getGroupId()) {
                case 1: {
                    if(wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                }
                break;
                case 2:
                    break;
                case 3: {
                    if(shareEnabled) {
                        Intent chooser = createShareChooser(currentIndex);
                        if(chooser != null) {
                            this.startActivity(chooser);
                        }
                    }
                }
                break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220357_activity_title);
        // Without saved state the flag falls back to captionsAvailable; with saved state a missing
        // key counts as true. It is set before the adapter exists because getItem reads it when
        // building each page.
        this.captionsVisible = savedInstanceState != null?savedInstanceState.getBoolean("CaptionState", true):this.captionsAvailable;
        this.viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        this.registerReceiver(this.wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager);
        // The 16 dp margin scales with the screen. At density 2.0 it becomes 32 px.
        this.viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            Bundle extras;
            // -1 is the sentinel for "no extras" or "no index given". In both cases the pager
            // stays on its default first page.
            int positionFromIntent =
                    (extras = this.getIntent().getExtras()) != null
                            ? extras.getInt("index_position", -1)
                            : -1;
            if (positionFromIntent != -1) {
                // smoothScroll is false, so the pager opens directly on the requested photo
                // without animating through the pages before it.
                this.viewPager.setCurrentItem(positionFromIntent, false);
            }
        }
        // onDelayedAdLoad repeats this call into the same container.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items are added with group ids 1 and 3 and item id 0. onContextItemSelected dispatches
        // on the group id alone, so these ids must stay in step with it.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu and then removes the entries for disabled features. The share
        // item is added at runtime with R.id.share, so onOptionsItemSelected can match it like an
        // inflated item.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if(!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if(shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share,Menu.NONE, R.string.options_menu_share);
            if(item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share as a toolbar icon instead of placing it in the
                // overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int pixelsOffset) {
        // During a drag both the left page (position) and the right page (position + 1) can be on
        // screen, so both get the current caption flag. On the last page updateFragment ignores
        // position + 1 because it is out of range.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        // Refreshes the page that has just become current with the shared caption flag, without
        // animation.
        updateFragment(position, captionsVisible, false);

    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * instantiateItem returns the fragment already held for a position or creates one through
     * getItem. Calling this for an off-screen position can therefore create a page, and the
     * adapter's override records it in fragmentRefs. Out-of-range positions are skipped: with 10
     * photos, position 10 does nothing.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions: {
                // Only the current page animates the change. Other live pages switch silently, and
                // pages built later pick up the flag through getItem.
                captionsVisible = !captionsVisible;
                int position = viewPager.getCurrentItem();
                updateFragment(position, captionsVisible, true);
                // Update other pages in the background, will show new setting when visible
                for(int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // A position may have no entry yet, or an entry whose referent was cleared by
                    // destroyItem or collected. Both cases leave fragment null and the page is
                    // skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if(ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                    if(i != position && f != null) {
                        f.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
                return true;
            }
            case R.id.share: {
                Intent intent = createShareChooser(viewPager.getCurrentItem());
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            // Code 2 is the one setWallpaperWithPermission requests with. The wallpaper goes to
            // the page that is current when the result arrives.
            case 2:
            {
                // Only one permission is requested, so only the first result is checked. The
                // arrays are empty when the request was interrupted, which counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyWallpaper(viewPager.getCurrentItem());
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes, with true as the default. This
            // runs after onCreate, so it sets again the value onCreate already read.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // The caption flag is the only state this screen saves itself. Both onCreate and
            // onRestoreInstanceState read it back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Holds the code the rationale dialog's listener uses when it requests the permission. It is
     * set just before the dialog is shown.
     */
    private int permissionRequestCode;

    /**
     * Applies the wallpaper at once if storage write permission is already granted. Otherwise it
     * shows a rationale dialog when the system asks for one, or requests the permission directly.
     * The result comes back to onRequestPermissionsResult under code 2.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener. Only the positive button
                        // requests the permission; cancel just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220357_Content.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    private void showRationale(String message, DialogInterface.OnClickListener listener) {
        // The same listener is attached to both buttons, and the caller tells them apart by the
        // which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    private Intent createShareChooser(int position) {
        // Returns null when sharing is disabled or the asset copy failed. Both callers skip
        // startActivity in that case.
        Intent chooser = null;
        if(shareEnabled) {
            Intent sendIntent = createShareIntent(position);
            if(sendIntent != null) {
                chooser = Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }
        return chooser;
    }

    /**
     * Copies the asset into the app's private files directory, because assets have no file of
     * their own to share. The copy is then exposed through the provider with authority package
     * name plus ".provider". The read-grant flag lets the app the user picks open that URI.
     */
    private Intent createShareIntent(int position) {
        if(shareEnabled) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            String path = getPhotoPath(position);
            if(path != "") {
                // The extension keeps its dot and is taken after the last dot. For example,
                // ".../a.b.png" gives ".png".
                String ext = path.substring(path.lastIndexOf("."));
                // The current time in milliseconds keeps names apart between shares. At time 12345
                // the file becomes "12345.png".
                String name = "" + System.currentTimeMillis() + ext;
                File file = new File(getFilesDir(), name);
                try {
                    InputStream src = getAssets().open(path);
                    byte[] buffer = new byte[1024];
                    int length;
                    FileOutputStream dst = new FileOutputStream(file);
                    // Copies in 1 KB chunks until read returns -1 at the end of the asset.
                    while ((length = src.read(buffer, 0, buffer.length)) > 0) {
                        dst.write(buffer, 0, length);
                    }
                    dst.close();
                    src.close();
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return sendIntent;
                } catch (Exception e) {
                    // Sharing is skipped when the asset cannot be copied
                }
            }
        }
        return null;
    }

    /**
     * Maps a pager position to its asset path, "Gallery220357/gallery_20/" plus the array entry.
     * For example, position 0 with entry "x.jpg" gives "Gallery220357/gallery_20/x.jpg". An
     * out-of-range position or an empty entry returns an empty string, which callers check before
     * going on.
     */
    private String getPhotoPath(int position) {
        String[] paths = this.getResources().getStringArray(R.array.Gallery220357_photo_files);
        if (position >= 0 && position < paths.length && paths[position] != "") {
            return "Gallery220357" + "/" + "gallery_20" + "/" + paths[position];
        }
        return "";
    }

    private void applyWallpaper(int position) {
        if(wallpaperEnabled) {
            // Below Gingerbread, and unless PermissionHelper.prefersChooser() says otherwise, the
            // asset stream goes straight to WallpaperManager. In every other case the user picks
            // an app through setImageAs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.prefersChooser()) {
                String path = getPhotoPath(position);
                if (path != "") {
                    InputStream in;
                    try {
                        // The flag is raised before setStream, so the wallpaper-changed broadcast
                        // finds it set and shows the success toast.
                        wallpaperPending = true;
                        in = this.getResources().getAssets().open(path);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(in);
                        in.close();
                        getActivityTitleForAnalytics();
                        return;
                    } catch(IOException e) {
                        // On failure the flag is cleared, so a later wallpaper change made
                        // elsewhere shows no success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setImageAs(position);
            }
        }
    }

    /**
     * Copies an asset into a file through buffered streams in 8 KB chunks until read returns -1.
     * The streams are closed in finally, input before output. IOExceptions are printed and
     * rethrown, so the caller sees the failure.
     */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            byte[] buf = new byte[8192];
            while(true) {
                int len = in.read(buf);
                if(len == -1) {
                    break;
                } else {
                    out.write(buf, 0, len);
                }
            }

        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }

            if(out != null) {
                try {
                    out.close();
                } catch(IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }

        }
    }

    private Uri saveToPictures(int position, boolean isWallpaper) {
        Uri result = null;
        String path = getPhotoPath(position);
        if(path != "") {
            Uri uri = Uri.parse(path);
            if(uri != null) {
                // The asset path is parsed as a relative URI only to get its last segment. For
                // example, ".../x.jpg" gives "x.jpg".
                String filename = uri.getLastPathSegment();
                String ext = filename.substring(filename.lastIndexOf("."));
                // In wallpaper mode the file is named "wallpaper" and keeps the original
                // extension, so "x.png" becomes "wallpaper.png". uniqueFileName may then turn it
                // into "wallpaper1.png".
                if(isWallpaper) {
                    if(filename != null && !"".equals(filename)) {
                        ext = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        ext = ".jpg";
                    }
                } else if(filename == null || "".equals(filename)) {
                    filename = "image";
                    ext = ".jpg";
                }

                File picturesFolder;
                // From Froyo on the public Pictures directory comes from the platform API. Older
                // builds put together the same location by hand under external storage.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }
                if(!picturesFolder.exists()) {
                    // mkdirs creates any missing parent folders as well.
                    picturesFolder.mkdirs();
                }

                String folderPath = picturesFolder.getAbsolutePath();
                String nextPath;
                if(folderPath != null) {
                    nextPath = uniqueFileName(folderPath, filename, ext);
                } else {
                    nextPath = null;
                }

                Uri mediaUri = nextPath != null?Uri.parse(nextPath):null;
                File file = mediaUri != null?new File(mediaUri.getPath()):null;
                if(file != null) {
                    try {
                        AssetFileDescriptor assetFileDescriptor = this.getResources().getAssets().openFd(path);
                        copyAsset(assetFileDescriptor, file);
                        // The scan request asks the media store to index the new image.
                        // findMediaUri also inserts a row itself when none is found.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return mediaUri;
            }
        }
        return result;
    }

    /**
     * Looks up the images table for a row whose DATA column equals the file's absolute path and
     * returns its content URI. For example, row id 42 gives EXTERNAL_CONTENT_URI + "/42". If no
     * row exists and the file is present, it inserts a row holding just the path and returns the
     * new URI; if the file is missing it returns null. The cursor is closed on both branches.
     */
    private static Uri findMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        String FIELD_FILE_PATH = MediaStore.MediaColumns.DATA;
        String FIELD_ID = MediaStore.MediaColumns._ID;
        Cursor cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{FIELD_ID}, FIELD_FILE_PATH + "=? ", new String[]{path}, null);
        if(cur != null && cur.moveToFirst()) {
            int id = cur.getInt(cur.getColumnIndex(FIELD_ID));
            cur.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cur != null) {
                cur.close();
            }
            if(file.exists()) {
                ContentValues values = new ContentValues();
                values.put(FIELD_FILE_PATH, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Saves the photo to Pictures, resolves its media-store URI and opens a system chooser for
     * ACTION_ATTACH_DATA, so the user picks the app that sets the image. If no activity can handle
     * the intent, it uses PermissionHelper's fallback when there is one, and otherwise streams the
     * asset straight to WallpaperManager as applyWallpaper does.
     */
    private void setImageAs(int position) {
        if(wallpaperEnabled) {
            String path = getPhotoPath(position);
            if(path != "") {
                // wallpaperEnabled is always true inside this branch, so the saved copy is named
                // "wallpaper" plus the original extension.
                Uri mediaUri = saveToPictures(position, wallpaperEnabled);
                File applyToFile = new File(mediaUri.getPath());
                Uri applyToUri = findMediaUri(this, applyToFile);
                if(applyToUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(applyToUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The receiving app gets both read and write access to the media URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent systemChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in a task of its own.
                    systemChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(systemChooser);
                    } catch(ActivityNotFoundException notFound) {
                        if(PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                            return;
                        } else {
                            try {
                                if (path != "") {
                                    InputStream in;
                                    try {
                                        // Raised before setStream, for the same reason as in
                                        // applyWallpaper, so the change broadcast shows the
                                        // success toast.
                                        wallpaperPending = true;
                                        in = this.getResources().getAssets().open(path);
                                        WallpaperManager manager = WallpaperManager.getInstance(this);
                                        manager.setStream(in);
                                        in.close();
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch(IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                                return;
                            } catch (NullPointerException ne) {}
                        }
                    }
                }
            }

        }
    }

    private static String uniqueFileName(String folder, String filename, String ext) {
        String testFileName = filename + ext;
        File test = new File(folder, testFileName);

        for(int suffix = 0; test.exists(); test = new File(folder, testFileName)) {
            ++suffix;
            testFileName = filename + suffix + ext;
        }

        return "file://" + folder + File.separator + testFileName;
    }

    /**
     * A FragmentStatePagerAdapter saves the state of off-screen pages and destroys their
     * fragments. fragmentRefs maps each position to a weak reference to its last instantiated
     * fragment, so the activity can reach live pages without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the map entry stays. Later lookups get null from
            // ref.get() and skip the page.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if(ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count always equals the length of the files array, which is read again on every
            // call.
            String[] files = Gallery220357_Content.this.getResources().getStringArray(R.array.Gallery220357_photo_files);
            return files.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources;
            Fragment result = null;
            if ((resources = Gallery220357_Content.this.getResources()) != null) {
                // Pages are built from same-index entries of three arrays, so the titles and
                // captions arrays must be at least as long as files. The current caption flag and
                // viewer settings are passed in when each page is created.
                String[] files = resources.getStringArray(R.array.Gallery220357_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery220357_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery220357_photo_captions);
                if (files != null && titles != null && captions != null) {
                    result = PhotoViewerFragment.newInstance("Gallery220357" + "/" + "gallery_20" + "/" + files[position], titles[position], captions[position], Gallery220357_Content.this.captionsVisible, Gallery220357_Content.this.viewerSettings);
                }
            }
            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            // Called both by the pager and by updateFragment. Any older reference for the position
            // is cleared before the fragment returned here is recorded.
            Object result = super.instantiateItem(container, position);
            if(result != null) {
                PhotoViewerFragment f = (PhotoViewerFragment)result;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if(ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return result;
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }
}
