/*
 * Shows a swipeable viewer over a fixed list of photos bundled as app assets, where the page count
 * and each page's file, title and caption come from parallel string arrays. The pager adapter
 * builds one viewer fragment per page and keeps weak references to them, so the activity-wide
 * caption flag can be pushed to every live page; that flag survives recreation through the saved
 * state. Set-wallpaper and share actions come from the options menu or a context menu and act on
 * the current page. Sharing copies the asset into private files and sends it through a file
 * provider. Setting wallpaper first asks for storage-write permission, then either exports the
 * image to the public Pictures folder and hands its media-store URI to a system chooser, or
 * streams the asset straight into the wallpaper manager. A wallpaper-changed receiver is
 * registered in onCreate and unregistered in onDestroy, and it shows a success toast only after a
 * direct set.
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
import android.support.v4.view.ViewPager;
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

public class Gallery220364_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Key under which captionState is saved in onSaveInstanceState. Both onCreate and
     * onRestoreInstanceState read it back and fall back to true when it is absent.
     */
    private static final String CaptionStateKey = "CaptionState";
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    /**
     * Set to 2 in setWallpaperWithPermission. onRequestPermissionsResult matches the literal 2
     * rather than this field, so the two values have to stay equal.
     */
    private int storagePermissionRequestCode;
    PhotoViewPager viewPager;
    int currentIndex = -1;

    /**
     * When true, onCreate opens the pager at the page given by the launching intent's
     * "index_position" extra.
     */
    private boolean useIntentIndex = true;
    /**
     * Gates the wallpaper menu items and both wallpaper paths. Read once, when the activity object
     * is built.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * True only from the start of a direct WallpaperManager set until the next wallpaper-changed
     * broadcast or an IO failure. The receiver uses it to stay silent for wallpaper changes this
     * screen did not make directly, including those made through the chooser.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts equal to captionsEnabledByDefault. onCreate then overwrites it with the saved value
     * when there is one.
     */
    private boolean captionState = captionsEnabledByDefault;

    /**
     * Fetched in onCreate and handed to every fragment that getItem builds.
     */
    private ViewerSettings captionManager = null;

    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Broadcasts that arrive while no direct set is in progress are ignored.
            if (!wallpaperPending)
                return;

            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            // Cleared after the toast so that one set produces at most one toast.
            wallpaperPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned styles chosen by the base class for their pinned counterparts.
        // Any other style id passes through unchanged.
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
        String appTheme = "material";
        return navigationHelper.isParentReachable(this, appTheme);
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
     * Out-of-range indexes are ignored, so callers may pass i + 1 past the last page. Going
     * through the adapter's instantiateItem also refreshes the weak reference it keeps for that
     * position.
     */
    private void refreshPhotoFragment(int index, boolean captionsEnabled, boolean animateCaptionUpdate) {
        if (index < 0 || index >= pagerAdapter.getCount())
            return;
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
        if (fragment != null)
            fragment.setCaptionsVisible(captionsEnabled, animateCaptionUpdate);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int photoIndex = viewPager.getCurrentItem();
        if (photoIndex == -1)
            return super.onContextItemSelected(item);

        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed without doing anything, and any other group falls through to the base
        // class.
        switch (item.getGroupId()) {
            case 1:  // Set wallpaper menu item group:
            {
                // The wallpaper path goes through the permission check rather than setting
                // directly; the actual set may finish later in onRequestPermissionsResult.
                if (wallpaperEnabled)
                    setWallpaperWithPermission();
                break;
            }

            case 2:
                break;

            case 3:  // Share menu item group:
            {
                if (shareEnabled) {
                    final Intent shareChooser = createShareChooser(photoIndex);
                    // A null chooser means copying the asset failed or sharing is off, so nothing
                    // is started.
                    if (shareChooser != null)
                        startActivity(shareChooser);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220364_activity_title);

        // Restores the caption toggle across recreation. Without saved state the default applies;
        // a saved bundle missing the key yields true.
        this.captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean(CaptionStateKey, true) : captionsEnabledByDefault;
        this.captionManager = ViewerSettings.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's lifetime and paired with the unregister in onDestroy;
        // removing either side breaks the pairing.
        registerReceiver(this.wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        float density = getResources().getDisplayMetrics().density;
        // Converts 16 dp to pixels, truncating the result. For example, density 1.5 gives 24 px
        // and density 2.0 gives 32 px.
        int pageMargin = (int) (density * 16);
        viewPager.setPageMargin(pageMargin);

        viewPager.setAdapter(pagerAdapter);
        // The activity itself receives scroll and selection callbacks, which keep caption
        // visibility in step as pages come into view.
        viewPager.setOnPageChangeListener(this);

        if( useIntentIndex ) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 stands for "no extra given", and in that case the pager stays on its first
                // page.
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                // Jumps without animation so the requested photo is shown straight away, with no
                // visible scroll from page 0.
                viewPager.setCurrentItem(index, false);
            }
        }

	    // The same ad load runs again from onDelayedAdLoad.
	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle( R.string.photo_context_menu_title );

        // The group id given here is what onContextItemSelected switches on.
        if( wallpaperEnabled )
            menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );

        if( shareEnabled )
            menu.add( 3, 0, 0, R.string.photo_context_menu_share );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions item exists only when captions are on by default, and the wallpaper
            // item only when wallpaper is enabled.
            if (!captionsEnabledByDefault)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if( shareEnabled ) {
            // The share item is added in code under R.id.share, so onOptionsItemSelected routes it
            // just like the inflated items.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share );
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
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
	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.captions:
                // Flips the shared flag. The current page animates its change, while every other
                // page that still has a live fragment changes without animation. Entries whose
                // fragment was destroyed or collected give null and are skipped. Pages created
                // later pick up the new value through getItem.
                captionState = !captionState;
                int curItem = viewPager.getCurrentItem();
                refreshPhotoFragment(curItem, captionState, true);
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment storedFragment = null;
                    // Positions never instantiated have no map entry and give null here.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(index);
                    if (fragmentRef != null)
                        storedFragment = fragmentRef.get();
                    PhotoViewerFragment fragment = (PhotoViewerFragment) storedFragment;
                    if (index == curItem)
                        continue;
                    if (fragment != null)
                        fragment.setCaptionsVisible(captionState, false);
                }
                return true;
            case R.id.set_as_wallpaper:
                // Runs the same permission check as the context menu, ignoring wallpaperEnabled
                // here; the menu item is removed when wallpaper is disabled, and
                // setWallpaperFromAsset checks the flag again.
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                // Shares whatever page is current when the item is tapped.
                Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float v, int positionOffsetPixels) {
        // During a drag, i is the page on the left and i + 1 the one coming into view, so both are
        // synced without animation. On the last page, i + 1 equals getCount and is ignored.
        refreshPhotoFragment(i, captionState, false);
        refreshPhotoFragment(i + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int i) {
        viewPager.activeView = null;
        // Syncs the newly selected page without animation, in case it was built before the latest
        // caption toggle.
        refreshPhotoFragment(i, captionState, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the storage request made for wallpaper (code 2) is handled here; every other code
        // goes to the base class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        } else {
            // If the permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperFromAsset(viewPager.getCurrentItem());
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            // Same key and default as in onCreate, so the flag stays consistent whichever restore
            // path runs.
            this.captionState = inState.getBoolean(CaptionStateKey, true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written after super so that the base class's state is saved first.
            outState.putBoolean(CaptionStateKey, captionState);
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
     * When storage-write access is already granted, the wallpaper is set at once. Otherwise it is
     * requested, optionally after a rationale dialog, and the work resumes in
     * onRequestPermissionsResult. Both dialog buttons share one listener, and only the positive
     * button sends the request, so cancelling leaves nothing pending.
     */
    private void setWallpaperWithPermission() {

        storagePermissionRequestCode = 2;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Gallery220364_Content.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery220364_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*

                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220364_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storagePermissionRequestCode);
                        }
                    }
                });

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Gallery220364_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }

        } else {
            setWallpaperFromAsset(viewPager.getCurrentItem());

        }

    }

    /**
     * Exports the asset to the public Pictures folder and looks up or inserts its media-store row.
     * It then offers the content URI to any app handling ACTION_ATTACH_DATA through a chooser.
     * Nothing happens when the asset path is empty or no media-store URI can be made.
     */
    private void setWallpaperViaIntent(int currentIndex) {
        if( wallpaperEnabled ) {

            String assetPath = getPhotoAssetPath(currentIndex);
            if (assetPath != "") {

                // Export asset to a file in the Pictures folder:
                Uri fileUrl = exportPhotoToPictures(currentIndex, wallpaperEnabled);

                // Export it to media store:
                Uri contentUrl = getMediaStoreUri(this, new File(fileUrl.getPath()));

                if (contentUrl != null) {

                    // Send to system if we were able to generate the contentUrl:

                    Intent setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setWallpaperIntent.setDataAndType(contentUrl, "image/*");
                    setWallpaperIntent.putExtra("mimeType", "image/*");
                    // Read and write grants let the chosen app open the media-store image.
                    setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(setWallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start as its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        // Primary attempt to fire intent failed, so try other options:
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            try {
                                setWallpaperWithoutIntent(currentIndex);
                            } catch (NullPointerException de) {
                                // Ignored
                            }
                        }
                    }

                }

            }
        }
    }

    private void setWallpaperFromAsset(int currentIndex) {

        if( wallpaperEnabled ) {
            // On Gingerbread and newer the chooser path is always used; on older builds it is used
            // only when PermissionHelper prefers it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
                setWallpaperViaIntent(currentIndex);
            } else {
                setWallpaperWithoutIntent(currentIndex);
            }

        }

    }

    /**
     * Streams the asset straight into WallpaperManager. An empty asset path does nothing.
     */
    private void setWallpaperWithoutIntent(int currentIndex) {
        String assetPath = getPhotoAssetPath(currentIndex);
        if (assetPath != "") {
            try {
                // Set the wallpaper directly from the asset stream:
                wallpaperPending = true;
                InputStream assetInputStream = getResources().getAssets().open(assetPath);

                WallpaperManager wm = WallpaperManager.getInstance(this);
                wm.setStream(assetInputStream);
                assetInputStream.close();

                getActivityTitleForAnalytics();

            } catch( IOException e ) {
                // Cleared on failure so a later, unrelated wallpaper change shows no toast.
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Wraps the share intent in a titled chooser. Returns null whenever createShareIntent does,
     * and both callers check for that.
     */
    private Intent createShareChooser(int index) {
        String title = getString(R.string.share_using);
        Intent shareIntent = createShareIntent(index);
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, title);
        } else {
            return null;
        }
    }

    /**
     * Copies the asset into the app's private files directory and shares that copy through the
     * file provider under the authority packageName + ".provider". Returns null when sharing is
     * off, the path is empty, or any step throws.
     */
    private Intent createShareIntent(int index) {
        if (!shareEnabled)
            return null;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        String assetPath = getPhotoAssetPath(index);
        if (assetPath != "") {

            // Keeps the dot: "photos/a.png" gives ".png".
            String fileExt = assetPath.substring(assetPath.lastIndexOf("."));

            // The file is named after the current time in milliseconds, so each share writes a new
            // file; 123456 ms with ".png" gives "123456.png".
            File shareFile = new File(getFilesDir(), System.currentTimeMillis() + fileExt);

            try {
                // Get the photo asset, copy it to a file, and get a URI for the copy:
                InputStream inputStream = getAssets().open(assetPath);

                byte[] buffer = new byte[1024];
                int length;
                FileOutputStream outputStream = new FileOutputStream(shareFile);
                // Copies in 1 KB chunks and stops when read returns 0 or -1.
                while ((length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
                inputStream.close();

                Uri photoUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), getPackageName() + ".provider", shareFile);

                // Grant read access to the shared copy:
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, photoUri);

                return intent;

            } catch (Exception e) {
                return null;
            }

        }

        return null;

    }

    /**
     * Returns an empty string for an index outside the file array or an empty entry, and callers
     * treat that as "no photo". For example, entry "x.jpg" gives "Gallery220364/gallery_25/x.jpg".
     * getItem builds the same prefix itself.
     */
    private String getPhotoAssetPath(int photoIndex) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery220364_photo_files);
        if (photoIndex<0 || photoIndex >= photoFiles.length || photoFiles[photoIndex] == "")
            return "";

        return "Gallery220364/gallery_25/" + photoFiles[photoIndex];
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // The same listener serves OK and Cancel, which it tells apart by the button value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset through buffered streams in 8 KB chunks until end of stream. The finally
     * block closes both streams whether or not the copy succeeds. An IOException from the copy or
     * from closing is logged and rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] assetCopyBuffer = new byte[8192];
            int read;
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            while ((read = in.read(assetCopyBuffer)) != -1) {
                out.write(assetCopyBuffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    private static String buildUniqueFileUrl(String directory, String baseName, String ext) {
        int dupcount = 0;
        String newFullName = baseName + ext;

        File newFile = new File(directory, newFullName);

        while (newFile.exists()) {
            ++dupcount;
            newFullName = baseName + dupcount + ext;
            newFile = new File(directory, newFullName);
        }

        return "file://" + directory + File.separator + newFullName;
    }
    /**
     * Copies the asset into a fixed subfolder of the public Pictures directory under a name that
     * is not yet taken, then asks the media scanner to index it. Returns the planned file URI
     * whether or not the copy succeeded, since IOExceptions are only logged. Returns null for an
     * empty asset path.
     */
    private Uri exportPhotoToPictures(int currentIndex, boolean useWallpaperName) {
        String assetPath = getPhotoAssetPath(currentIndex);
        if (assetPath != "") {

            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String basename;
                String exten;

                String filename = assetUri.getLastPathSegment();
                exten = filename.substring(filename.lastIndexOf("."));

                // With the wallpaper name the base is "wallpaper" plus the asset's extension, so
                // "x.jpg" becomes "wallpaper.jpg" or a numbered variant of it.
                if (useWallpaperName) {
                    basename = "wallpaper";
                    if (filename != null && !"".equals(filename)) {
                        exten = filename.substring(filename.lastIndexOf("."));
                        basename = "wallpaper";
                    } else {
                        basename = "wallpaper";
                        exten = ".jpg";
                    }
                } else {        // Not using wallpaper name
                    if (filename != null && !"".equals(filename)) {
                        basename = filename;
                    } else {
                        basename = "image";
                        exten = ".jpg";
                    }
                }

                File rootDirFile = null;
                // From Froyo on, the public Pictures directory comes from the platform; on older
                // builds the same path is assembled from the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
                    rootDirFile = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES
                            ),
                            File.separator + "How to Draw Pokemons"
                    );
                else
                    rootDirFile = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons"
                    );

                // Creates the whole folder tree when it is missing, so the first export works on a
                // fresh device.
                if (!rootDirFile.exists())
                    rootDirFile.mkdirs();

                // Get the unique file url:
                String fileUrl = rootDirFile.getAbsolutePath();
                if (fileUrl != null) {
                    fileUrl = buildUniqueFileUrl(fileUrl, basename, exten);
                }

                Uri outputUri = null;
                if (fileUrl != null) {
                    // Copy the file to the destination:
                    outputUri = Uri.parse(fileUrl);
                    File outputFile = null;
                    if (outputUri != null)
                        outputFile = new File(outputUri.getPath());

                    if (outputFile != null ) {
                        try {
                            AssetFileDescriptor inputAssetFD = getResources().getAssets().openFd(assetPath);
                            copyAssetToFile(inputAssetFD, outputFile);

                            // Add the file to the media store:
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                        } catch (IOException e) {
                            // There was a problem writing the file
                            e.printStackTrace();
                        }
                    }

                }

                return outputUri;

            }

        }

        return null;

    }

    /**
     * Finds the media-store row whose DATA column equals the file's absolute path and returns that
     * row's content URI, for example id 42 gives EXTERNAL_CONTENT_URI/42. If there is no row but
     * the file exists, a row holding only DATA is inserted and its URI returned; the scan started
     * during export runs asynchronously, so the row may not exist yet. Otherwise null is returned.
     * The cursor is closed on every path.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        Uri imageUri = null;
        String filePath = imageFile.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }
        return imageUri;
    }

    /**
     * Serves one viewer fragment per photo. Weak references map each position to its latest
     * fragment without keeping destroyed fragments alive, and the caption toggle walks that map.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefs = new HashMap<>();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry is left in place but emptied, so the caption loop sees null for this
            // position.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the array on every call, so the count always equals the number of photo
            // files.
            String[] photoFiles = getResources().getStringArray(R.array.Gallery220364_photo_files);
            return photoFiles.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = Gallery220364_Content.this.getResources();
            if(res!= null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery220364_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery220364_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery220364_photo_captions);
                // The three arrays are indexed in parallel, and only the file array bounds the
                // position, so titles and captions need at least as many entries. Each new page
                // takes the current captionState, so pages built after a toggle match it.
                if (photoFiles != null && photoTitles != null && photoCaptions != null)
                    return PhotoViewerFragment.newInstance("Gallery220364/gallery_25/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionState, captionManager);
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Whether the base class returns an existing fragment or a new one, the map then holds
            // a fresh weak reference to it; any older reference for the position is cleared first.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(fragment));
            }
            return obj;
        }
    }
}
