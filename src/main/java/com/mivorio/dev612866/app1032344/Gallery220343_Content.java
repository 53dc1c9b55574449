/*
 * Shows a swipeable pager of photos that are bundled as assets and listed in a string-array
 * resource, with a caption overlay on each page that the options menu toggles and that survives
 * recreation through saved state. The pager adapter builds one viewer fragment per array entry and
 * keeps weak references to live fragments, so a caption change can reach pages that already exist.
 * The menus lead to sharing, which copies the asset into app-private storage and sends it through
 * a file provider URI, and to setting a wallpaper. Setting a wallpaper first checks write-storage
 * permission, then either streams the asset into WallpaperManager or copies it to public Pictures,
 * registers it in MediaStore and opens a "set as" chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast when a wallpaper change arrives while
 * wallpaperPending is set.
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

public class Gallery220343_Content extends MivorioActivity
        implements ViewPager.OnPageChangeListener {

    PhotoViewPager pager;

    PhotoPagerAdapter pagerAdapter;

    int selectedIndex = -1;
    /**
     * When true, onCreate moves the pager to the page given by the "index_position" intent extra.
     */
    private boolean applyIndexFromIntent = true;
    /**
     * Fixed at construction, so a change in WallpaperSupport.isDisabled() takes effect only in a
     * new activity.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Gates the share options item, the share context entry and the building of share intents.
     */
    private boolean shareEnabled = true;
    /**
     * Starting caption state when there is no saved state; when false, onCreateOptionsMenu also
     * removes the captions toggle.
     */
    private boolean captionsDefault = true;
    /**
     * Set to 2 by setWallpaperWithPermission and read by the rationale dialog's listener;
     * onRequestPermissionsResult matches the literal 2.
     */
    private int requestCode;
    /**
     * Final, so the same instance is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or once the receiver
     * has shown its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state; onCreate and onRestoreInstanceState overwrite it from the
     * "CaptionState" key.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Null until onCreate fills it; the adapter passes it to every fragment it creates.
     */
    private ViewerSettings settings = null;
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Copies all bytes of the asset behind afd into target; an IOException is printed and rethrown
     * to the caller, and the finally block closes the input stream and then the output stream.
     */
    private static void copyAsset(AssetFileDescriptor afd, File target) throws IOException{
        InputStream inStream = null;
        OutputStream outStream = null;

        try{
            byte[] buffer = new byte[8192];

            inStream = new BufferedInputStream(afd.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(target));

            // Only the n bytes read are written, so a short last chunk is copied exactly; a
            // 20000-byte asset goes out as 8192, 8192 and 3616 bytes.
            for (int n=inStream.read(buffer); n != -1; n = inStream.read(buffer)){
                outStream.write(buffer, 0, n);
            }

        }catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inStream != null){
                    inStream.close();
                }
                if (outStream != null){
                    outStream.close();
                }
            } catch (IOException e){
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a pager position to an asset path by prefixing "Gallery220343/gallery_8/" to that entry
     * of the photo_files array, so an entry "a.jpg" gives "Gallery220343/gallery_8/a.jpg". A
     * position outside the array gives the empty string, which callers test before using the path.
     */
    private String getPhotoPath(int position) {
        String[] fileNames = getResources().getStringArray(R.array.Gallery220343_photo_files);
        String filePath = "";
        if ((position >= 0) && (position < fileNames.length)) {
            String fileName = fileNames[position];
            if (fileName != "") {
                filePath = "Gallery220343/gallery_8/" + fileName;
            }
        }
        return filePath;
    }

    private Uri getSharedImageUri(int position, boolean isWallpaper) {
        final String photoPath = getPhotoPath(position);
        File file = null;
        Uri uri = null;
        if (photoPath != "") {
            uri = Uri.parse(photoPath);

            if (uri != null) {
                // The last path segment is the asset file name; the extension keeps its dot, so
                // "cat.png" gives ".png".
                String copyFileName = uri.getLastPathSegment();
                String copyFileExt = copyFileName.substring(copyFileName.lastIndexOf("."));

                // Wallpaper copies are named "wallpaper" plus the original extension, other copies
                // keep their name, and ".jpg" is used when no name is available.
                if (isWallpaper) {
                    if (copyFileName != null && !"".equals(copyFileName)) {
                        copyFileExt = copyFileName.substring(copyFileName.lastIndexOf("."));
                        copyFileName = "wallpaper";
                    } else {
                        copyFileExt = ".jpg";
                        copyFileName = "wallpaper";
                    }
                } else {
                    if (copyFileName == null || "".equals(copyFileName)) {
                        copyFileExt = ".jpg";
                        copyFileName = "image";
                    }
                }

                File f;
                // API 8 and later ask for the public Pictures directory; older builds put the same
                // folder together from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
                } else {
                    f = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }
                // mkdirs also creates any missing parent folders.
                if (!f.exists()) {
                    f.mkdirs();
                }
                String imagesFolderLocation = f.getAbsolutePath();

                String fileUri = null;
                if (imagesFolderLocation != null) {
                    fileUri = uniqueFileUri(imagesFolderLocation, copyFileName, copyFileExt);
                }

                if (fileUri != null) {
                    uri = Uri.parse(fileUri);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (file != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(photoPath), file);
                        // The scan broadcast gets the new file added to the media store, where
                        // galleries and getMediaUri can find it.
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
     * Looks up the MediaStore images row whose DATA column equals the file's absolute path and
     * returns the content URI with that row's id, so id 42 gives EXTERNAL_CONTENT_URI plus "/42".
     * With no row but an existing file, a row holding only DATA is inserted and its URI returned;
     * otherwise null. Each branch closes the cursor.
     */
    private static Uri getMediaUri(Context context, File file) {
        final String path = file.getAbsolutePath();
          Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { path }, null);
          if (cursor != null && cursor.moveToFirst()) {
          int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
          cursor.close();
          Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          return Uri.withAppendedPath(baseUri, "" + id);
          } else if (file.exists()) {
              if (cursor != null) {
                  cursor.close();
              }
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, path);
              return context.getContentResolver().insert(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          } else {
              if (cursor != null) {
                  cursor.close();
              }
              return null;
          }
    }

    private static String uniqueFileUri(String folderPath, String randomName, String extension) {
        String uriPath = randomName + extension;
        File f = new File(folderPath,uriPath);
        int i=0;

        // Append an increasing number until the name is free
        while (f.exists()) {
            uriPath = randomName + ++i + extension;
            f = new File(folderPath,uriPath);
        }

        return "file://" + folderPath + File.separator + uriPath;
    }

    /**
     * Applies the wallpaper for the current page at once when write-storage permission is granted.
     * Otherwise permission is requested with code 2 and onRequestPermissionsResult applies the
     * wallpaper on a grant. When the system asks for a rationale, the dialog comes first and only
     * OK sends the request; Cancel does nothing.
     */
    private void setWallpaperWithPermission() {
        final int PHOTOS_WALLPAPER = 2;
        requestCode = PHOTOS_WALLPAPER;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery220343_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PHOTOS_WALLPAPER);
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * instantiateItem returns the adapter's fragment for the position, creating it through getItem
     * when there is none, and records it in the weak map. Out-of-range positions are ignored, so
     * asking for position + 1 on the last page does nothing.
     */
    private void updateFragmentCaptions(int position, boolean showCaptions, boolean animate) {
        int count = pagerAdapter.getCount();
        if (position >= 0 && position < count) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by whichButton.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        alertDialog.show();
    }

    private Intent createShareIntent(int position) {
        if (shareEnabled)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String path = getPhotoPath(position);
            if (path != "") {
                int dot = path.lastIndexOf(".");
                String fileExt = path.substring(dot);

                String copyFileName = System.currentTimeMillis() + fileExt;

                File file = new File(getFilesDir(), copyFileName);
                try {
                    InputStream is = getAssets().open(path);
                    int size = 0;
                    byte buf[] = new byte[1024];
                    FileOutputStream output = new FileOutputStream(file);
                    // Copies in 1024-byte chunks until read returns 0 or less.
                    while ( (size = is.read(buf, 0, 1024)) > 0 ) {
                        output.write(buf, 0, size);
                    }
                    output.close();
                    is.close();

                    Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in the system chooser titled by share_using; null when sharing is off
     * or no intent could be built, and callers start nothing then.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled)
        {
            Intent shareIntent = createShareIntent(position);

            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Does nothing when wallpapers are disabled. On the direct path the flag is set before
     * setStream so the change broadcast produces the success toast; an IOException clears it and
     * shows the failure toast instead.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            // Below API 9, unless PermissionHelper.prefersChooser() is true, the asset is
            // streamed straight into WallpaperManager. Every other case goes through the "set as"
            // chooser.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !PermissionHelper.prefersChooser()) {

                final String photoPath = getPhotoPath(position);

                if (photoPath != "") {
                    try {
                        wallpaperPending = true;
                        final InputStream istr = getResources().getAssets().open(photoPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(istr);
                        istr.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperWithChooser(position);
            }
        }
    }

    /**
     * Copies the asset to public Pictures as "wallpaper" with a free number, resolves the copy to
     * a MediaStore content URI and offers it through an ACTION_ATTACH_DATA ("set as") chooser with
     * read and write grants. wallpaperEnabled is passed as the isWallpaper flag and is always true
     * inside this check. Nothing is started when no media URI is found.
     */
    private void setWallpaperWithChooser(int position) {
        if (wallpaperEnabled) {
            final String photoPath = getPhotoPath(position);

            if (photoPath != "") {
                Uri wallpaperUri = getSharedImageUri(position, wallpaperEnabled);
                Uri imageUri = getMediaUri(this, new File(wallpaperUri.getPath()));

                if (imageUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(imageUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent wallpaperChooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(wallpaperChooser);
                    } catch (ActivityNotFoundException exception) {
                        // No activity can handle the chooser: set the wallpaper directly instead
                        if (PermissionHelper.hasFallback()) {
                            PermissionHelper.showFallback(this);
                            return;
                        }
                        try {
                            if (photoPath != "") {
                                try {
                                    wallpaperPending = true;
                                    final InputStream istr = getResources().getAssets().open(photoPath);
                                    WallpaperManager.getInstance(this).setStream(istr);
                                    istr.close();
                                    getActivityTitleForAnalytics();
                                } catch (IOException e) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e) {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe both the page at position and the next one are visible, so both get the
     * current caption state, without animation.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // activeView is cleared on every call before the caption refresh.
        pager.activeView = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; any other style id is returned
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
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
        // Decided by the shared helper with the "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares
     * the current page. Group 2 is consumed without any action, and other groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(pos);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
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
     * Caption state is settled before the adapter exists, so the first fragments start with the
     * restored value. The receiver registered here is removed in onDestroy. The adapter is
     * attached before setCurrentItem, and an "index_position" of -1 or a missing extra leaves the
     * pager on its default page. Finally an ad is loaded into contentAdLayout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220343_activity_title);
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        settings = ViewerSettings.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels; at density 2.0 this gives 32.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (applyIndexFromIntent) {
            Bundle intentExtras = getIntent().getExtras();

            int newIndex = -1;
            if (intentExtras != null) {
                newIndex = intentExtras.getInt("index_position", -1);
            }

            if (newIndex != -1) {
                pager.setCurrentItem(newIndex, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /**
     * Entries carry group ids 1 and 3 and item id 0, so onContextItemSelected dispatches on the
     * group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the captions toggle when captionsDefault is false and the wallpaper item when
     * wallpapers are disabled, then adds a share action with id R.id.share that is always shown in
     * the bar with the share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsDefault) {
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
        // Reloads the same ad placement into the same layout as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Captions Menu Item Click
            case R.id.captions:
                // The page being viewed gets an animated change, and the other live cached
                // fragments change without animation. Fragments whose references were cleared or
                // never made pick up captionsVisible when getItem creates them.
                captionsVisible = !captionsVisible;
                int currentIndex = pager.getCurrentItem();

                updateFragmentCaptions(currentIndex, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != currentIndex && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here; a grant applies the wallpaper to
        // whatever page is current now, and a denial does nothing.
        if (code != 2) {
            super.onRequestPermissionsResult(code, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Falls back to showing captions when the key is absent.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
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
            // The same key is read in onCreate and onRestoreInstanceState.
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Page count is the length of the photo_files array. Because FragmentStatePagerAdapter can
     * destroy fragments that are off screen, the map holds only weak references, keyed by
     * position, for the caption toggle to walk.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            final String[] filePaths = getResources().getStringArray(R.array.Gallery220343_photo_files);
            return filePaths.length;
        }

        /**
         * The titles and captions arrays are indexed by the same position, so they need at least
         * as many entries as photo_files or indexing throws. The fragment gets the full asset path
         * plus the caption state and settings current at creation.
         */
        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null)
            {
                final String[] filePaths = resources.getStringArray(R.array.Gallery220343_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery220343_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery220343_photo_captions);

                if (filePaths != null && photoTitles != null && photoCaptions != null)
                {
                    final String assetFile = "Gallery220343/gallery_8/" + filePaths[position];
                    final String photoTitle = photoTitles[position];
                    final String photoCaption = photoCaptions[position];

                    // Captions start in the state current at creation time. Later toggles reach
                    // the fragment through updateFragmentCaptions.
                    return PhotoViewerFragment.newInstance(assetFile, photoTitle, photoCaption, captionsVisible, settings);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment for the position or a new one from
            // getItem; any earlier reference is cleared and replaced by one to this fragment.
            Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {
                PhotoViewerFragment fragmentToAttach = (PhotoViewerFragment) fragment;

                WeakReference<Fragment> ref = fragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragmentToAttach));
            }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays after the clear, so later lookups find a reference whose get()
            // returns null.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

    /**
     * Responds to ACTION_WALLPAPER_CHANGED by showing the success toast only while
     * wallpaperPending is set, then clears it. Only the direct WallpaperManager writes set the
     * flag, so a change made through the chooser or elsewhere shows nothing.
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
}
