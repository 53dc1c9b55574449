/*
 * Shows a swipeable viewer over a fixed set of bundled asset images, whose file names, titles and
 * captions come from three parallel string-array resources indexed by the same pager position. The
 * pager adapter builds one viewer fragment per position and keeps weak references to them, so
 * caption toggles and page-scroll callbacks can push the shared caption state onto pages that
 * already exist. Options and context menus lead to the wallpaper and share actions. Setting a
 * wallpaper first needs the external-storage write permission, then either streams the asset
 * straight to the wallpaper manager or copies it to public storage, registers it with the media
 * store and opens a "set as" chooser. Sharing copies the asset into app-private storage and passes
 * it on through a file provider URI, while a wallpaper-changed receiver reports success only for
 * changes this activity started.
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

public class Gallery220344_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
  /**
   * Request code read by the rationale dialog callback; checkPermissionAndSetWallpaper sets it to
   * 2 so it matches the code that onRequestPermissionsResult checks.
   */
  private int permissionRequestCode;
  
  int currentIndex = -1;
  
  /**
   * Decides whether onCreate opens the page passed in the intent's "index_position" extra.
   */
  private boolean useIntentIndex = true;
  
  PhotoViewPager pager;
  
  PhotoPagerAdapter pagerAdapter;
  
  /**
   * Read once when the activity is constructed; when false, the wallpaper menu entries are left
   * out and both wallpaper methods return at once.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  
  private boolean shareEnabled = true;
  
  /**
   * Sets the starting caption state and also decides whether the Captions menu item is offered at
   * all.
   */
  private boolean captionsDefault = true;
  
  /**
   * Static, so every instance of this activity shares the same helper.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();
  
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  
  /**
   * Set just before this activity writes a wallpaper, and cleared on failure or when the receiver
   * sees the change, so wallpaper changes made elsewhere show no toast.
   */
  private boolean wallpaperPending = false;
  
  /**
   * Caption state shared by all pages; it is saved under "CaptionState" and handed to each
   * fragment that getItem creates.
   */
  private boolean captionsVisible = this.captionsDefault;
  
  private ViewerSettings viewerSettings = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery220344_activity_title);
    // After recreation the saved flag wins, and it defaults to visible when the key is absent.
    if (savedInstanceState != null) {
      this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      this.captionsVisible = this.captionsDefault;
    } 
    this.viewerSettings = ViewerSettings.getInstance(this);
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy, so the receiver stays active for the whole
    // life of the activity, including while it is in the background.
    registerReceiver(this.wallpaperReceiver, intentFilter);
    this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    this.pager = (PhotoViewPager)findViewById(R.id.pager);
    // The gap between pages is 16dp at every screen density.
    this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
    this.pager.setAdapter(this.pagerAdapter);
    this.pager.setOnPageChangeListener(this);
    // The extra is applied only when it is present and not -1; for example, 3 opens the fourth
    // photo at once, with no scroll animation because smoothScroll is false.
    if (this.useIntentIndex) {
      Bundle extras = getIntent().getExtras();
      int index = -1;
      if (extras != null)
        index = extras.getInt("index_position", -1); 
      if (index != -1)
        this.pager.setCurrentItem(index, false); 
    } 
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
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
  protected int getDetailOverridesResId() {
    // Maps each unpinned detail style to its pinned counterpart, with or without a background
    // image; any other style is returned unchanged.
    int detailOverridesResId = super.getDetailOverridesResId();
    if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
      detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
    } 
    return detailOverridesResId;
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    // Parent reachability comes from the shared static helper, queried with the "material" key.
    return navigationHelper.isParentReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  protected boolean isDetailActivity() {
    return true;
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad again into the same container onCreate uses, once the delayed load fires.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem menuItem;
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    // Entries for disabled features are removed from the inflated menu, so the flags decide which
    // actions the user sees.
    if (menu != null) {
      if (!this.captionsDefault)
        menu.removeItem(R.id.captions); 
      if (!this.wallpaperEnabled)
        menu.removeItem(R.id.set_as_wallpaper); 
    } 
    // Share is added in code rather than inflated, under the same R.id.share that
    // onOptionsItemSelected handles.
    if (this.shareEnabled) {
      menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (menuItem != null) {
        // Keeps Share always visible as a toolbar action.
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
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.captions:
        // The current page is updated with animation through updateFragment, which may create its
        // fragment. The other pages are reached only through weak references, so a collected page
        // picks up the new state from captionsVisible when getItem recreates it.
        this.captionsVisible = !this.captionsVisible;
        int currentItem = this.pager.getCurrentItem();
        updateFragment(currentItem, this.captionsVisible, true);
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
          Fragment fragment = null;
          WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentRefs.get(i);
          if (weakReference != null)
            fragment = weakReference.get(); 
          PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
          if (i != currentItem)
            if (photoViewerFragment != null)
              photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);  
        } 
        return true;
      case R.id.set_as_wallpaper:
        checkPermissionAndSetWallpaper();
        return true;
      case R.id.share:
        // createShareChooser returns null when sharing is disabled or the copy fails, and then
        // nothing is started.
        Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
        if (shareChooser != null) {
          startActivity(shareChooser);
        }
        return true;
    } 
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // The group id carries the action (1 wallpaper, 3 share) and every item id is 0, so
    // onContextItemSelected switches on the group id.
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (this.wallpaperEnabled)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); 
    if (this.shareEnabled)
      menu.add(3, 0, 0, R.string.photo_context_menu_share); 
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int currentItem = this.pager.getCurrentItem();
    // The wallpaper and share branches check their feature flag again before acting, because this
    // handler does not depend on which items were added.
    if (currentItem != -1) {
      Intent intent;
      switch (item.getGroupId()) {
        case 1:
          if (this.wallpaperEnabled)
            checkPermissionAndSetWallpaper(); 
          return true;
        case 2:
          return true;
        case 3:
          if (this.shareEnabled) {
            intent = createShareChooser(currentItem);
            if (intent != null)
              startActivity(intent); 
          } 
          return true;
      } 
      return super.onContextItemSelected(item);
    } 
    return super.onContextItemSelected(item);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the caption flag under the same key that onCreate and onRestoreInstanceState read.
    if (outState != null)
      outState.putBoolean("CaptionState", this.captionsVisible); 
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Reads the caption flag before the superclass restores the rest of the state, using the same
    // default as onCreate.
    if (savedInstanceState != null)
      this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true); 
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(this.wallpaperReceiver);
  }
  
  private String getPhotoPath(int index) {
    // Returns the asset path for the index, or "" when the index is out of range or the entry is
    // empty; for example, index 5 with three entries gives "" and callers skip their work. The
    // folder prefix matches the one getItem uses, so the viewer, wallpaper and share all read the
    // same asset.
    String[] photoFiles = getResources().getStringArray(R.array.Gallery220344_photo_files);
    int validIndex = -1;
    if (index >= 0 && index < photoFiles.length && photoFiles[index] != "")
      validIndex = index; 
    return (validIndex != -1) ? ("Gallery220344/gallery_9/" + photoFiles[validIndex]) : "";
  }
  
  private void checkPermissionAndSetWallpaper() {
    // Both request branches use code 2, and onRequestPermissionsResult then resumes with whichever
    // page is current at that moment.
    this.permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale is shown when the system says one is needed, and the request is made only if
      // OK is pressed.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without requesting.
                if (which == DialogInterface.BUTTON_POSITIVE)
                  ActivityCompat.requestPermissions(Gallery220344_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Gallery220344_Content.this.permissionRequestCode); 
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
      } 
    } else {
      // With the permission already held, the wallpaper step runs at once for the page on screen.
      int i = this.pager.getCurrentItem();
      setWallpaperForIndex(i);
    } 
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 2) {
      // Only the first result is checked because only one permission is requested; a denial does
      // nothing, and other request codes go to the superclass.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        requestCode = this.pager.getCurrentItem();
        setWallpaperForIndex(requestCode);
      } 
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } 
  }
  
  private void showRationaleDialog(String message, DialogInterface.OnClickListener listener) {
    (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
  }
  
  private void setWallpaperForIndex(int index) {
    if (!this.wallpaperEnabled)
      return; 
    // The direct stream path is taken only below Gingerbread, and only when the helper does not
    // prefer the chooser; every other case goes through attachAsWallpaper.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.prefersChooser()) {
      String assetPath = getPhotoPath(index);
      if (assetPath != "")
        try {
          // The flag is raised before setStream so the wallpaper-changed broadcast that follows
          // shows the success toast; an IOException lowers it again and shows a failure toast.
          this.wallpaperPending = true;
          InputStream inputStream = getResources().getAssets().open(assetPath);
          WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
          wallpaperManager.setStream(inputStream);
          inputStream.close();
          getActivityTitleForAnalytics();
          return;
        } catch (IOException e) {
          this.wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          return;
        }  
      return;
    } 
    attachAsWallpaper(index);
  }
  
  private void attachAsWallpaper(int index) {
    if (!this.wallpaperEnabled)
      return; 
    String assetPath = getPhotoPath(index);
    if (assetPath == "")
      return; 
    // Copies the asset into public storage under a "wallpaper" name, so the receiving app can read
    // it through the media store URI.
    Uri fileUri = saveImageFile(index, this.wallpaperEnabled);
    Uri mediaUri = getMediaStoreUri(this, new File(fileUri.getPath()));
    if (mediaUri != null) {
      Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
      intent.setDataAndType(mediaUri, "image/*");
      intent.putExtra("mimeType", "image/*");
      // The grant flags let the chosen app read and write the media store entry, and NEW_TASK is
      // set on the chooser intent itself.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivityTitleForAnalytics();
      try {
        startActivity(intent);
        return;
      } catch (ActivityNotFoundException activityNotFoundException) {
        // When no activity handles ATTACH_DATA, either the helper's fallback is shown or the
        // wallpaper is written directly, the same way as on the older path.
        if (PermissionHelper.hasFallback()) {
          PermissionHelper.showFallback(this);
        } else {
          // No "set as" handler: set the wallpaper directly
          try {
            if (assetPath != "") {
              try {
                this.wallpaperPending = true;
                InputStream inputStream = getResources().getAssets().open(assetPath);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setStream(inputStream);
                inputStream.close();
                getActivityTitleForAnalytics();
              } catch (IOException e) {
                this.wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              }
            } 
          } catch (NullPointerException nullPointerException) {}
        } 
      } 
    } 
  }
  
  private Uri saveImageFile(int index, boolean asWallpaper) {
    File directory;
    File targetFile = null;
    String assetPath = getPhotoPath(index);
    if (assetPath != "") {
      Uri assetUri = Uri.parse(assetPath);
      if (assetUri != null) {
        String fileName = assetUri.getLastPathSegment();
        // The extension is taken from the last dot and keeps the dot, for example ".png".
        String extension = fileName.substring(fileName.lastIndexOf("."));
        if (asWallpaper) {
          if (fileName != null && !"".equals(fileName)) {
            extension = fileName.substring(fileName.lastIndexOf("."));
            fileName = "wallpaper";
          } else {
            fileName = "wallpaper";
            extension = ".jpg";
          } 
        } else if (fileName == null || "".equals(fileName)) {
          fileName = "image";
          extension = ".jpg";
        } 
        // From Froyo on, the public Pictures directory comes from the platform API; older builds
        // put together the same location by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
        } else {
          directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
        } 
        if (!directory.exists())
          directory.mkdirs(); 
        String targetPath = directory.getAbsolutePath();
        if (targetPath != null)
          targetPath = buildUniquePath(targetPath, fileName, extension); 
        Uri fileUri;
        if (targetPath != null) {
          fileUri = Uri.parse(targetPath);
          if (fileUri != null)
            targetFile = new File(fileUri.getPath()); 
        } else {
          fileUri = null;
        } 
        if (targetFile != null)
          try {
            AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(assetPath);
            copyAssetToFile(assetFileDescriptor, targetFile);
            // The scan broadcast makes the new file show up in the media store and gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
            sendBroadcast(intent);
          } catch (IOException e) {
            e.printStackTrace();
          }  
        return fileUri;
      } 
    } 
    return null;
  }
  
  private static String buildUniquePath(String directory, String baseName, String extension) {
    int i = 0;
    String fileName = baseName + extension;
    File file = new File(directory, fileName);
    while (file.exists()) {
      i++;
      fileName = baseName + i + extension;
      file = new File(directory, fileName);
    } 
    return "file://" + directory + File.separator + fileName;
  }
  
  private Intent createShareChooser(int index) {
    if (this.shareEnabled) {
      Intent intent = createShareIntent(index);
      return (intent != null) ? Intent.createChooser(intent, getString(R.string.share_using)) : null;
    } 
    return null;
  }
  
  /**
   * Copies the asset into the app's internal files directory under a name made of the current time
   * in milliseconds plus the original extension, then attaches it as EXTRA_STREAM. Any exception
   * during the copy or the URI lookup returns null, so callers start nothing.
   */
  private Intent createShareIntent(int index) {
    if (!this.shareEnabled)
      return null; 
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/*");
    String assetPath = getPhotoPath(index);
    if (assetPath != "") {
      String extension = assetPath.substring(assetPath.lastIndexOf("."));
      String fileName = System.currentTimeMillis() + extension;
      File file = new File(getFilesDir(), fileName);
      try {
        InputStream inputStream = getAssets().open(assetPath);
        // Copies in 1 KB chunks, and the loop ends on the first read that returns 0 or -1.
        byte[] buffer = new byte[1024];
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        while (true) {
          int read = inputStream.read(buffer, 0, buffer.length);
          if (read > 0) {
            fileOutputStream.write(buffer, 0, read);
            continue;
          } 
          break;
        } 
        fileOutputStream.close();
        inputStream.close();
        // The authority is the package name plus ".provider", and the read grant lets the
        // receiving app open the content URI.
        Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
      } catch (Exception exception) {
        return null;
      } 
    } else {
      intent = null;
    } 
    return intent;
  }
  
  private void updateFragment(int index, boolean captionVisible, boolean animate) {
    // Out-of-range indexes are ignored, which matters because onPageScrolled passes position + 1
    // even on the last page.
    if (index < 0 || index >= this.pagerAdapter.getCount())
      return; 
    // instantiateItem returns the existing fragment or creates one, and it also refreshes that
    // position's entry in fragmentRefs.
    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, index);
    if (photoViewerFragment != null)
      photoViewerFragment.setCaptionsVisible(captionVisible, animate); 
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery220344_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }
  
  /**
   * Looks up the media store row whose _data column equals the file's absolute path and returns
   * its content URI by id. If there is no row, it inserts one when the file exists and otherwise
   * returns null; the cursor is closed on both paths.
   */
  private static Uri getMediaStoreUri(Context context, File file) {
    String path = file.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { path }, null);
    if (cursor != null && cursor.moveToFirst()) {
      int i = cursor.getInt(cursor.getColumnIndex("_id"));
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(i));
    } 
    if (cursor != null) {
      cursor.close();
    }
    if (file.exists()) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("_data", path);
      return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    } 
    return null;
  }
  
  @Override
  public final void onPageScrollStateChanged(int position) {}
  
  @Override
  public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
    // During a swipe, both the page being left and the incoming one get the current state without
    // animation, so neither shows an outdated caption state.
    updateFragment(position, this.captionsVisible, false);
    updateFragment(position + 1, this.captionsVisible, false);
  }
  
  @Override
  public final void onPageSelected(int position) {
    // Clears the pager's activeView reference on each page change, before the newly selected page
    // is synced.
    this.pager.activeView = null;
    updateFragment(position, this.captionsVisible, false);
  }
  
  /**
   * Buffered copy in 8 KB blocks until read returns -1. IOExceptions are logged and rethrown so
   * saveImageFile's catch sees them, and the finally block closes the input stream before the
   * output stream.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      byte[] buffer = new byte[8192];
      inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(file));
      while (true) {
        int read = inputStream.read(buffer);
        if (read == -1)
          break; 
        outputStream.write(buffer, 0, read);
      } 
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (inputStream != null)
          inputStream.close(); 
        if (outputStream != null)
          outputStream.close(); 
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      } 
    } 
  }
  
  // Shows a confirmation once the wallpaper set by this activity has been applied
  final class WallpaperChangeReceiver extends BroadcastReceiver {
    /**
     * Private constructor; the only instance is made in the field initializer of the outer
     * activity.
     */
    private WallpaperChangeReceiver() {}
    
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Only a wallpaper this activity marked as pending leads to the toast, and the flag is then
      // lowered so a later outside change stays silent.
      if (Gallery220344_Content.this.wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery220344_Content.this.wallpaperPending = false;
      } 
    }
  }
  
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Weak references keyed by pager position let the captions toggle reach live fragments without
     * keeping them alive; destroyItem clears entries but does not remove them.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
    
    public PhotoPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }
    
    @Override
    public final int getCount() {
      // Read again from the resource on every call, so the page count always equals the number of
      // file entries.
      return Gallery220344_Content.this.getResources().getStringArray(R.array.Gallery220344_photo_files).length;
    }
    
    @Override
    public final Fragment getItem(int position) {
      Resources resources = Gallery220344_Content.this.getResources();
      if (resources != null) {
        String[] photoFiles = resources.getStringArray(R.array.Gallery220344_photo_files);
        String[] photoTitles = resources.getStringArray(R.array.Gallery220344_photo_titles);
        String[] photoCaptions = resources.getStringArray(R.array.Gallery220344_photo_captions);
        if (photoFiles != null && photoTitles != null && photoCaptions != null)
          return PhotoViewerFragment.newInstance("Gallery220344/gallery_9/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery220344_Content.this.captionsVisible, Gallery220344_Content.this.viewerSettings); 
      } 
      return null;
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)object;
        // Any older reference for this position is cleared before it is replaced.
        WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
        if (weakReference != null)
          weakReference.clear(); 
        this.fragmentRefs.put(position, new WeakReference<>(photoViewerFragment));
      } 
      return object;
    }
    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      // Once the superclass has removed the fragment, the reference is cleared so the captions
      // toggle skips this position until it is created again.
      super.destroyItem(container, position, object);
      WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
      if (weakReference != null)
        weakReference.clear(); 
    }
  }
}
