/*
 * Shows a swipeable set of images bundled as app assets and lets the user toggle captions, share
 * the current image, or set it as wallpaper. The activity builds a fragment pager whose pages come
 * from three parallel string arrays. One activity-wide captionState flag is pushed into pages as
 * they scroll, when they are selected and when captions are toggled from the menu. Wallpaper
 * requests go through a storage-permission check, then either write the asset straight to
 * WallpaperManager or copy it into public Pictures, register it in MediaStore and offer an
 * ACTION_ATTACH_DATA chooser. Sharing copies the asset into private storage and hands it out
 * through a FileProvider URI. A receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast when a wallpaper change this activity started arrives.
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
 * Acts as its own page-change listener, so caption visibility follows whichever pages the pager is
 * currently showing or dragging in.
 */
public class Gallery220356_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedPosition = -1;

    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent
     * instead of the first page.
     */
    private boolean useIntentIndex = true;

    /**
     * Evaluated once, when the activity is constructed; it gates the wallpaper menu entries, the
     * context-menu entry and both wallpaper methods.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * Set to 2 before a permission request; onRequestPermissionsResult only resumes the wallpaper
     * flow for case 2, so the two must stay equal.
     */
    private int permissionRequestCode;
    /**
     * The same receiver instance is registered in onCreate and unregistered in onDestroy;
     * replacing it would make the unregister call refer to an unregistered object.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperReceiver();
    /**
     * True between a direct WallpaperManager write and the matching change broadcast, so the
     * success toast appears only for changes this activity started; an IO failure resets it.
     */
    private boolean wallpaperPending = false;

    /** Display captions state.  Global for the entire activity. */
    private boolean captionState = captionsEnabled; // start visible

    /**
     * Filled in onCreate before the adapter exists and passed to every fragment from getItem, so
     * getItem depends on onCreate having run first.
     */
    private ViewerSettings viewerSettings = null;

    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private Uri saveImageToPictures(final int position, final boolean forWallpaper) {
        Uri saved = null;

        final String assetPath = assetPathForPosition(position);

        // An empty path marks a position without an asset; nothing is written and null is
        // returned.
        if (assetPath != "") {
            final Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                final String assetFileName = assetUri.getLastPathSegment();
                String oFileBase = assetFileName;
                String oFileExt = assetFileName.substring(assetFileName.lastIndexOf("."));

                // Wallpaper copies keep the asset's extension but use the base name "wallpaper".
                // For example, "owl.png" becomes wallpaper.png, or wallpaper1.png if that already
                // exists. Ordinary saves keep the asset's own name.
                if (forWallpaper) {
                    if (assetFileName != null && !"".equals(assetFileName)) {
                        oFileExt = assetFileName.substring(assetFileName.lastIndexOf("."));
                        oFileBase = "wallpaper";
                    } else {
                        oFileBase = "wallpaper";
                        oFileExt = ".jpg";
                    }
                } else {
                    if (assetFileName == null || "".equals(assetFileName)) {
                        oFileBase = "image";
                        oFileExt = ".jpg";
                    }
                }

                File saveDir = null;
                // getExternalStoragePublicDirectory exists from API 8 (FROYO); older systems get
                // the same Pictures path built by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDir = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "How to Draw Pokemons");
                } else {
                    saveDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator
                            + "How to Draw Pokemons");
                }

                // Creates the folder and any missing parents on the first save.
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                final String outputFileUriStr = uniqueFileUri(
                        saveDir.getAbsolutePath(),
                        oFileBase, oFileExt);

                File outputFile = null;
                if (outputFileUriStr != null) {
                    saved = Uri.parse(outputFileUriStr);
                    if (saved != null) {
                        outputFile = new File(saved.getPath());
                    }
                }

                if (outputFile != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the APK; otherwise
                        // it throws, which lands in the catch below and skips the scan broadcast.
                        final AssetFileDescriptor assetFd =
                                getResources().getAssets().openFd(assetPath);

                        copyAssetToFile(assetFd, outputFile);

                        // The scan broadcast makes the new file visible to gallery apps and lets
                        // the MediaStore lookup in insertImageIntoMediaStore find a row for it.
                        final Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saved);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return saved;
    }

    private static Uri insertImageIntoMediaStore(final Context context, final File file) {
        final String imagePath = file.getAbsolutePath();

        Uri uri = null;
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { imagePath },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            // The row id is appended to the images collection Uri to form the per-image content
            // Uri.
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(contentUri, String.valueOf(id));
        }
        else {
            // add image to system
            if(file.exists()) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // Closes the cursor in both branches; the insert does not use it.
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Streams the asset into the destination file through buffered streams, 8 KB at a time. Errors
     * are printed and rethrown so the caller skips its follow-up steps, and the finally block
     * closes whichever streams were opened.
     */
    private static void copyAssetToFile(final AssetFileDescriptor src, final File dstFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            final byte[] buf = new byte[8192];
            int len;

            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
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

    private static String uniqueFileUri(final String baseDirectory,
                                        final String baseFileName, final String extension) {
        String oName = null;

        String fileName = baseFileName + extension;

        File oFile = new File(baseDirectory, fileName);
        int counter = 0;

        while (oFile.exists()) {
            counter++;
            fileName = baseFileName + counter + extension;
            oFile = new File(baseDirectory, fileName);
        }

        oName = "file://" + baseDirectory + File.separator + fileName;

        return oName;
    }

    /**
     * Wallpaper setting writes into public Pictures, so WRITE_EXTERNAL_STORAGE is checked first.
     * If it is already granted, the wallpaper is set at once. Otherwise the system result arrives
     * later in onRequestPermissionsResult with request code 2, which resumes with the current
     * page.
     */
    private void requestWallpaperPermission() {
        this.permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation; the permission is requested once the user confirms.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both dialog buttons; only OK continues
                                // to the system request, and Cancel ends the flow.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery220356_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Permission is already held, so no callback will come; proceed directly with the page
            // on screen.
            setWallpaper(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Sets caption visibility on the fragment at a position. instantiateItem returns the fragment
     * the adapter already holds there, or builds one through getItem. The bounds check skips
     * indexes such as position+1 on the last page.
     */
    private void applyCaptionState(final int position, final boolean newState,
                                   final boolean animate) {

        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter
                    .instantiateItem(this.viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(newState, animate);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220356_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps an unpinned detail style from the superclass for its pinned counterpart. For example,
     * UnpinnedNoImage becomes PinnedNoImage; any other id is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();

        final int replaceResId[][] = {
                { R.style.DetailOverrides_UnpinnedWithBackgroundImage, R.style.DetailOverrides_PinnedWithBackgroundImage },
                { R.style.DetailOverrides_UnpinnedNoImage, R.style.DetailOverrides_PinnedNoImage }};

        for (int i = 0; i < replaceResId.length; i++) {
            if (resId == replaceResId[i][0]) {
                resId = replaceResId[i][1];
                break;
            }
        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /** Keeps the caption state of the current and the following page in sync. */
    @Override
    public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
        // During a drag the outgoing page is at position and the incoming one at position+1. Both
        // get the current state without animation, so the incoming page already matches when it
        // slides in.
        applyCaptionState(position, captionState, false);
        applyCaptionState(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(final int position) {
        // Clears the pager's activeView before the newly selected page gets its caption state.
        viewPager.activeView = null;
        applyCaptionState(position, captionState, false);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Dispatches on the group id set in onCreateContextMenu: 1 sets the wallpaper, 3 shares,
        // and 2 is consumed with no action. Anything else goes to the superclass.
        final int position = this.viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // wallpaper
                    if (this.wallpaperEnabled) {
                        requestWallpaperPermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3: // share
                    if (shareEnabled) {
                        final Intent shareChooser = createShareChooser(position);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // captionState and viewerSettings are set before the adapter is created, because the
        // adapter's first getItem calls read both.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery220356_activity_title);

        // After recreation the saved flag wins, defaulting to true if the key is missing; a fresh
        // start uses captionsEnabled.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean(
                "CaptionState", true) : captionsEnabled;

        viewerSettings = ViewerSettings.getInstance(this);

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());

        this.viewPager = (PhotoViewPager) this.findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages; for example, at density 2.0 this
        // gives 32 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(pageMargin);

        this.viewPager.setAdapter(this.pagerAdapter);

        this.viewPager.setOnPageChangeListener(this);

        // -1 stands for "no extra". setCurrentItem is called without animation, so the activity
        // opens directly on the requested image.
        if (useIntentIndex) {
            final Bundle extras = this.getIntent().getExtras();
            int position = -1;
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                this.viewPager.setCurrentItem(position, false);
            }
        }

        // The same ad load is repeated from onDelayedAdLoad.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /**
     * Group ids 1 and 3 must match the cases in onContextItemSelected; disabled features get no
     * entry.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aMenu) {

        // The inflated menu holds every entry; entries for disabled features are removed
        // afterwards.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, aMenu);

        // remove the captions and/or wallpaper entry if not enabled
        if (aMenu != null) {
            if (!captionsEnabled) {
                aMenu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                aMenu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // add share shortcut if enabled
        if (shareEnabled) {

            // Added in code with the R.id.share id, so onOptionsItemSelected handles it in its
            // share case and it shows as a toolbar action.
            final MenuItem shareItem = aMenu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(aMenu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Flips the shared flag. The visible page animates its change, and other live pages
            // switch without animation. Pages that do not exist yet read captionState when getItem
            // builds them.
            case R.id.captions: {
                final int position = viewPager.getCurrentItem();

                captionState = !captionState;
                applyCaptionState(position, captionState, true);

                // Notify all open PhotoViewerFragment objects of the new
                // captionState value
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment openFragment = null;
                    // Missing keys or cleared weak references yield null, and those positions are
                    // skipped.
                    final WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        openFragment = fragmentRef.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) openFragment;
                    if (i != position && fragment != null) {
                        fragment.setCaptionsVisible(captionState, false);
                    }
                }

                return true;
            }
            // Same permission-first path as the wallpaper context-menu entry.
            case R.id.set_as_wallpaper: {
                requestWallpaperPermission();
                return true;
            }
            case R.id.share: {
                final Intent shareChooser = createShareChooser(this.viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            // Request code 2 is the wallpaper permission request; empty result arrays mean the
            // request was cancelled, and nothing is done.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(this.viewPager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Uses the same "CaptionState" key and default of true as onCreate.
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Stores the caption flag under "CaptionState", the key read back by onCreate and
        // onRestoreInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionState);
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
     * Builds an OK/Cancel dialog that passes both buttons to one listener; the listener tells them
     * apart by the which argument.
     */
    private void showPermissionRationale(final String aMessage,
                                         final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files directory under a millisecond-timestamp name
     * that keeps the extension. For example, ".../owl.png" at 12345 ms becomes "12345.png". The
     * copy is exposed as a content Uri with a read grant. It returns null when sharing is off, the
     * position has no asset, or any step throws.
     */
    private Intent buildShareIntent(final int position) {
        Intent share = null;

        if (shareEnabled) {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            final String assetPath = assetPathForPosition(position);

            if (assetPath != "") {
                final int dotPos = assetPath.lastIndexOf(".");
                final String oFileExt = assetPath.substring(dotPos);
                // The timestamp base gives each share its own file name, so a new copy does not
                // overwrite an earlier one.
                final String oFileBase = String.valueOf(System.currentTimeMillis());

                final String sourceFileName = oFileBase + oFileExt;
                final File imageFile = new File(this.getFilesDir(), sourceFileName);

                final Uri shareUri;
                try {
                    final InputStream in = this.getAssets().open(assetPath);
                    final byte[] buff = new byte[1024];
                    int read = 0;
                    final FileOutputStream out = new FileOutputStream(imageFile);
                    while ((read = in.read(buff, 0, 1024)) > 0) {
                        out.write(buff, 0, read);
                    }
                    out.close();
                    in.close();

                    // The authority is the package name plus ".provider"; FileProvider resolves it
                    // against a provider registered under exactly that authority.
                    shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", imageFile);

                    // The read grant lets the receiving app open the content Uri without holding
                    // any storage permission itself.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, shareUri);

                } catch (final Exception e) {
                    share = null;
                }
            } else {
                share = null;
            }
        }

        return share;
    }

    /**
     * Wraps the share intent in a chooser titled from share_using. It returns null when sharing is
     * off or the intent could not be built, which both callers check before starting it.
     */
    private Intent createShareChooser(final int position) {

        Intent chooser = null;

        if (shareEnabled) {
            final Intent share = buildShareIntent(position);

            if (share != null) {
                chooser = Intent.createChooser(share, this.getString(R.string.share_using));
            }
        }

        return chooser;
    }

    /**
     * Maps a page index to its asset path under "Gallery220356/gallery_19/", re-reading the file
     * array on each call. Out-of-range indexes give "". getItem builds the same prefix, so the two
     * must change together.
     */
    private String assetPathForPosition(int position) {
        final String[] photoFiles =
                this.getResources().getStringArray(R.array.Gallery220356_photo_files);
        String assetPath = "";

        if (position >= 0 && position < photoFiles.length && photoFiles[position] != "") {

            assetPath = "Gallery220356/gallery_19/" + photoFiles[position];
        }

        return assetPath;
    }

    /**
     * Saves a copy of the asset into Pictures and looks up or creates its MediaStore Uri. It then
     * offers a chooser of apps that accept ACTION_ATTACH_DATA, with read and write grants. If no
     * app can handle it, it shows the PermissionHelper fallback when one exists, otherwise it
     * writes the asset straight to WallpaperManager.
     */
    private void attachImageAsWallpaper(final int position) {
        if (this.wallpaperEnabled) {
            final String assetPath = assetPathForPosition(position);

            if (assetPath != "") {
                final Uri imageUri = saveImageToPictures(position, wallpaperEnabled);

                final Uri wallpaperUri = insertImageIntoMediaStore(this, new File(imageUri.getPath()));
                if (wallpaperUri != null) {
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(wallpaperUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooser = Intent.createChooser(intent,
                            this.getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app run in its own task rather than inside this
                    // activity's back stack.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooser);
                    } catch (final ActivityNotFoundException e) {
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                        } else {
                            // fall back to setting the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        // Set before the write so the WALLPAPER_CHANGED broadcast
                                        // it triggers produces the success toast.
                                        this.wallpaperPending = true;

                                        final InputStream imageIn = this.getResources().getAssets()
                                                .open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(imageIn);
                                        imageIn.close();

                                        getActivityTitleForAnalytics();
                                    } catch (final IOException ioException) {
                                        this.wallpaperPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (final NullPointerException nullPointerException) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the asset directly through WallpaperManager only below API 9 (GINGERBREAD), and only
     * when PermissionHelper does not prefer the chooser. On API 9 and above, or when the chooser
     * is preferred, it uses attachImageAsWallpaper.
     */
    private void setWallpaper(final int position) {
        if (this.wallpaperEnabled) {
            // set the wallpaper directly from the asset
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !PermissionHelper.prefersChooser()) {

                final String assetPath = assetPathForPosition(position);

                if (assetPath != "") {
                    try {
                        // Marks the change as ours before writing, so the receiver reports
                        // success; the catch clears it again.
                        this.wallpaperPending = true;

                        final InputStream imageIn = this.getResources().getAssets()
                                .open(assetPath);
                        WallpaperManager.getInstance(this).setStream(imageIn);
                        imageIn.close();

                        getActivityTitleForAnalytics();
                    } catch (final IOException e) {
                        this.wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // let the user pick the app that sets the wallpaper
                attachImageAsWallpaper(position);
            }
        }
    }

    /**
     * Inner receiver that reads and clears the activity's wallpaperPending flag. Every wallpaper
     * change reaches it, but the toast appears only when this activity started the change.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }

    /**
     * Pages through the photo arrays and keeps a weak reference to each live fragment by position.
     * This lets the caption toggle reach open pages without keeping destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position; destroyed pages keep their key with a cleared reference, so
         * get() returns null for them.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Clears the reference without removing the key, so the caption loop sees null for
            // pages the pager has destroyed.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The page count comes from the file array; the title and caption arrays are indexed
            // with the same positions, so they must be at least as long.
            return getResources().getStringArray(R.array.Gallery220356_photo_files).length;
        }

        /** Create the fragment for the given position. */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            final Resources r = getResources();
            if (r != null) {
                final String[] photoFiles = r.getStringArray(R.array.Gallery220356_photo_files);
                final String[] photoTitles = r.getStringArray(R.array.Gallery220356_photo_titles);
                final String[] photoCaptions = r.getStringArray(R.array.Gallery220356_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Builds the same asset path as assetPathForPosition and passes the current
                    // captionState, so pages created later match the toggle state.
                    fragment = PhotoViewerFragment.newInstance("Gallery220356/gallery"
                                    + "_19/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position], captionState,
                            viewerSettings);
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every new or reused fragment replaces the old reference for its position, so the map
            // always points at the fragment currently in use.
            Object obj = super.instantiateItem(container, position);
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
}
