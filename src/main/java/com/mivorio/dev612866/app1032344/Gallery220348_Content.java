/*
 * Shows a swipeable, full-screen viewer for the images listed in the Gallery220348_photo_files
 * string array, whose files are read from the app's assets. Each page is a PhotoViewerFragment
 * built by PhotoPagerAdapter, and the activity keeps one caption-visibility flag that it pushes
 * into pages as they scroll, are selected or are toggled from the menu. The share and
 * set-as-wallpaper actions, reachable from both the options menu and the context menu, resolve a
 * page index to an asset path through getPhotoPath. Share copies the asset into internal storage
 * and exposes it through a file provider. Wallpaper first passes a storage-permission check, then
 * either writes the asset straight to WallpaperManager or copies it to the public Pictures folder,
 * registers it with MediaStore and offers a "set as" chooser; a broadcast receiver confirms direct
 * writes with a toast.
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

public class Gallery220348_Content extends MivorioActivity
implements ViewPager.OnPageChangeListener {
  private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager viewPager;
  private int permissionRequestCode;
  int pendingPosition = -1;
  private boolean useIntentPosition = true;
  /**
   * Initialized as the inverse of WallpaperSupport.isDisabled(). When false, the wallpaper menu
   * entries are never shown and both setWallpaper and setWallpaperViaChooser return at once.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  private boolean shareEnabled = true;
  private boolean captionsEnabled = true;
  /**
   * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
   * exists.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
  /**
   * Set to true just before a direct WallpaperManager write. It goes back to false either when the
   * receiver has shown its success toast or when the write throws, so wallpaper changes made
   * elsewhere produce no toast.
   */
  private boolean wallpaperPending = false;
  /**
   * This initializer only gives a starting value; onCreate and onRestoreInstanceState overwrite it
   * from the saved "CaptionState" entry when there is one.
   */
  private boolean captionsVisible = this.captionsEnabled;
  /**
   * Obtained in onCreate and handed to every fragment created in getItem, so it has to be set
   * before the adapter builds any page.
   */
  private ViewerSettings captionLoader = null;
  
  private Uri saveImage(int position, boolean asWallpaper) {
    String pathToCopy = getPhotoPath(position);
    File imageFile = null;
    if (pathToCopy != "") {
            Uri sourceUri = Uri.parse(pathToCopy);
            if (sourceUri != null) {
                String fileNameWithExt = sourceUri.getLastPathSegment();
                // The extension is taken from the last dot onward, so "cat.png" gives ".png" and
                // the base name stays "cat.png" unless one of the branches below replaces it.
                String ext = fileNameWithExt.substring(fileNameWithExt.lastIndexOf("."));
                String fileName = fileNameWithExt;
                // A wallpaper copy is always given the base name "wallpaper" and keeps the source
                // extension, so "cat.png" becomes "wallpaper.png", or "wallpaper1.png" if that
                // file already exists.
                if (asWallpaper) {
                    if ((fileNameWithExt != null) && (!"".equals(fileNameWithExt))) {
                        ext = fileNameWithExt.substring(fileNameWithExt.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else if ((fileNameWithExt == null) || ("".equals(fileNameWithExt))) {
                    fileName = "image";
                    ext = ".jpg";
                }
                File photoFolder;
                // From API 8 the shared Pictures directory is resolved by the platform. Older
                // releases build the same "Pictures" path under the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "How to Draw Pokemons");
                } else {
                    photoFolder = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
                }
                // The result of mkdirs is not checked. If the folder cannot be created, the later
                // FileOutputStream fails, and the catch below logs the error.
                if (!photoFolder.exists()) {
                    photoFolder.mkdirs();
                }
                String folderPath = photoFolder.getAbsolutePath();
                String uniqueFullFileUri = null;
                if (folderPath != null) {
                        uniqueFullFileUri = uniqueFileUri(folderPath, fileName, ext);
                }
                Uri result = null;
                if (uniqueFullFileUri != null) {
                        result = Uri.parse(uniqueFullFileUri);
                        if (result != null) {
                                imageFile = new File(result.getPath());
                        }
                }
                if (imageFile != null)
                        try {
                                // openFd works only on assets stored without compression. A
                                // compressed asset throws an IOException here, which is logged,
                                // and nothing is copied.
                                AssetFileDescriptor sourceAssetDescriptor = getResources().getAssets().openFd(pathToCopy);
                                copyAsset(sourceAssetDescriptor,imageFile);
                                // Asks the media scanner to index the new file so that gallery
                                // apps can see it.
                                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                                sendBroadcast(scanIntent);
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                return result;
        }
    }
    return null;
  }

  
  /**
   * Finds the MediaStore images row whose _data column equals the file's absolute path and returns
   * its content Uri. For example, row id 42 gives EXTERNAL_CONTENT_URI followed by "/42". If there
   * is no row but the file exists, a new row holding only the path is inserted. Otherwise the
   * result is null.
   */
  private static Uri getMediaUri(Context context, File sourceFile) {
    String absolutePath = sourceFile.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
      new String[] { "_id" }, 
      "_data=? ", 
      new String[] { absolutePath },
      null);
    Uri result = null;
    if ((cursor != null) && (cursor.moveToFirst())) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (sourceFile.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        // The cursor is closed on every path, including when no row matched.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
          
          /**
           * Tries "name+ext" first and then appends 1, 2, 3 and so on until no file exists. With
           * "wallpaper.jpg" and "wallpaper1.jpg" already present, the result ends in
           * "wallpaper2.jpg". Because only existence is checked, two callers running at the same
           * time could pick the same name.
           */
          private static String uniqueFileUri(String fileFolder, String fileName, String fileExt) {
    String uniqueFileName = fileName + fileExt;
    int i = 0;
    boolean isUnique = false;
    File file = new File(fileFolder, uniqueFileName);
    while (!isUnique) {
                if (file.exists()) {
                        i++;
                        uniqueFileName = fileName + i + fileExt;
                        file = new File(fileFolder, uniqueFileName);
                } else {
                        isUnique = true;
                }
        }
        return "file://" + fileFolder + File.separator + uniqueFileName;
  }
  
  private void ensureStoragePermission() {
    // Stored in a field so that the dialog listener below can reuse it. onRequestPermissionsResult
    // only recognizes request code 2.
    permissionRequestCode = 2;
    // Sets the wallpaper at once when write access is already granted. Otherwise the work
    // continues in onRequestPermissionsResult after the user answers.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and the request is only made if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                              // The same listener handles both OK and Cancel, so only the positive
                              // button starts the request.
                              if (which == DialogInterface.BUTTON_POSITIVE) {
                                      ActivityCompat.requestPermissions(Gallery220348_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                              }
                      }
                    });
            } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
    } else {
            setWallpaper(viewPager.getCurrentItem());
    }
  }
  
  /**
   * instantiateItem returns the fragment the pager already holds for that index, or creates one.
   * The bounds check lets callers pass position + 1 on the last page without harm.
   */
  private void updatePageFragment(int pageIndex, boolean captionsVisible, boolean animateChange) {
    if ((pageIndex >= 0) && (pageIndex < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, pageIndex);
            if (fragment != null) {
                    fragment.setCaptionsVisible(captionsVisible, animateChange);
            }
    }
  }
  
  /**
   * Streams an asset into a file in 8 KB chunks and overwrites any existing content. Errors are
   * logged and rethrown, so the caller decides what to do with them.
   */
  private static void copyAsset(AssetFileDescriptor assetFd, final File destinationFile)
    throws IOException {
    BufferedInputStream sourceStream = null;
    OutputStream destinationStream = null;
    try {
      final int BUFFER_SIZE = 8192;
      byte[] buffer = new byte[BUFFER_SIZE];
      sourceStream = new BufferedInputStream(assetFd.createInputStream());
      destinationStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
      while (true) {
        int len = sourceStream.read(buffer);
        if (len == -1) {
          break;
        }
        destinationStream.write(buffer, 0, len);
      }
      return;
    } catch (IOException exception) {
      exception.printStackTrace();
      throw exception;
    } finally {
      try {
        if (sourceStream != null) sourceStream.close();
        if (destinationStream != null) destinationStream.close();
      } catch (IOException exception) {
        exception.printStackTrace();
        throw exception;
      }
    }
  }
  
  /**
   * Builds an OK/Cancel dialog and gives the same listener to both buttons, which is why the
   * callers check the button index.
   */
  private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
    
    alertBuilder
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .create()
      .show();
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Copies the asset into the app's private files directory and wraps it in a content Uri for an
   * ACTION_SEND intent. It returns null when sharing is disabled, when the page has no path, or
   * when any step throws.
   */
  private Intent buildShareIntent(int pagerPosition) {
    if (!shareEnabled)
      return null;
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/*");
    
    String assetPath = getPhotoPath(pagerPosition);
    if (assetPath != "") {
                String fileExt = assetPath.substring(assetPath.lastIndexOf("."));
                // The copy is named with the current time in milliseconds plus the asset
                // extension, so repeated shares of one image make separate files. None of them are
                // deleted here.
                File localFile = new File(getFilesDir(), System.currentTimeMillis() + fileExt);
                try {
                        InputStream is = getAssets().open(assetPath);
                        byte[] buffer = new byte[1024];
                        FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
                        while (true) {
                                int len = is.read(buffer, 0, 1024);
                                if (len <= 0) {
                                        break;
                                }
                                localFileOutputStream.write(buffer, 0, len);
                        }
                        localFileOutputStream.close();
                        is.close();
                        // This authority must match the file provider declared for the app, or
                        // getUriForFile will not resolve the file.
                        String authority = getPackageName() + ".provider";
                        Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, localFile);
                        // Lets the receiving app read the content Uri.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        return shareIntent;
                } catch (Exception e) {
                        return null;
                }
    }
    return null;
  }
  
  private Intent createShareChooser(int pagerPosition) {
    if (shareEnabled) {
            Intent shareIntent = buildShareIntent(pagerPosition);
            if (shareIntent != null) {
                    String title = getString(R.string.share_using);
                    // The chooser title comes from resources. The chooser is built around the send
                    // intent, which still carries the read-grant flag.
                    return Intent.createChooser(shareIntent, title);
            }
    }
    return null;
    }
          
    @Override
    protected int getDetailOverridesResId() {
        // This viewer always uses the pinned variant of the detail style. Unpinned styles are
        // mapped to their pinned counterparts, and any other style is passed through unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
                resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
                resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // Reloads the content ad into the same container that onCreate already filled.
    AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery220348_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Returns "Gallery220348/gallery_13/" plus the array entry, for example
   * "Gallery220348/gallery_13/a.jpg" for an entry "a.jpg". An index outside the array gives the
   * empty string, and the callers test for that.
   */
  private String getPhotoPath(int index) {
    Resources assetResources = getResources();
    String path = "";
    String[] paths = assetResources.getStringArray(R.array.Gallery220348_photo_files);
    if ((index >= 0) && (index < paths.length) && (paths[index] != "")) {
                path = "Gallery220348/gallery_13/" + paths[index];
    }
    return path;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return true;
  }
  
  @Override
  protected boolean isParentReachable() {
    return themeHelper.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The group id tells the menu entries apart, matching the groups used in onCreateContextMenu:
    // 1 is wallpaper and 3 is share. Group 2 is consumed without any action.
    int photoIndex = viewPager.getCurrentItem();
    
    if (photoIndex != -1)
    {
      int id = item.getGroupId();
      switch (id) {
      case 1: 
        if (wallpaperEnabled) {
                        ensureStoragePermission();
                }
        break;
      case 2: 
        break;
      case 3: 
        if (shareEnabled) {
                        Intent shareChooser = createShareChooser(photoIndex);
                        if (shareChooser != null) {
                                startActivity(shareChooser);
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
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery220348_activity_title);
    
    if (savedInstanceState != null) {
      // Uses the caption state saved before re-creation, with true as the default. A fresh launch
      // uses captionsEnabled instead.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsEnabled;
    }
    captionLoader = ViewerSettings.getInstance(this);
    
    // The receiver must be registered before any wallpaper action can set wallpaperPending, or the
    // success toast would be missed.
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, filter);
    
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    
    viewPager = ((PhotoViewPager)findViewById(R.id.pager));
    // A 16 dp margin on a density-2.0 screen becomes 32 px.
    viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
    
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    // The caller may pass "index_position" to open a particular photo. Without it, or with -1, the
    // pager stays on page 0. The jump is not animated.
    if (useIntentPosition) {
                int position = -1;
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                        position = extras.getInt("index_position", -1);
                }
                if (position != -1) {
                        viewPager.setCurrentItem(position, false);
                }
    }
    
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
            // Both entries use item id 0, so onContextItemSelected can only tell them apart by
            // group id.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
    
    // Entries for disabled features are removed from the inflated menu. Share is added in code
    // instead of being inflated.
    if (menu != null) {
      if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareEnabled) {
                MenuItem shareMenu = menu.add(0, R.id.share, 0, R.string.options_menu_share);
                if (shareMenu != null) {
                        // Keeps share in the toolbar.
                        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if (shareMenu != null) {
                                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                        }
                }
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate. Without it the receiver would leak after the
    // activity is destroyed.
    unregisterReceiver(wallpaperReceiver);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.captions: 
      // The current page animates its caption change. Every other page still cached in
      // fragmentRefs switches at once, so pages already built next to it match when the user
      // swipes to them.
      captionsVisible = (!captionsVisible);
      int pageIndex = viewPager.getCurrentItem();
      updatePageFragment(pageIndex, captionsVisible, true);
      for (int i = 0; i < pagerAdapter.getCount(); i++)
      {
        // Only fragments that are still alive are updated
        Fragment cachedFragment = null;
        WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
        if (ref != null) {
                        cachedFragment = ref.get();
                }
        PhotoViewerFragment fragment = (PhotoViewerFragment)cachedFragment;
        if ((i != pageIndex) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                }
      }
      return true;
    case R.id.set_as_wallpaper: 
      ensureStoragePermission();
      
      return true;
    case R.id.share: 
      Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
      if (shareIntent != null) {
          startActivity(shareIntent);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public final void onPageScrollStateChanged(int state) {}
  
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // While the user drags, both the current page and the one coming into view get the current
    // caption state, so the page being revealed already matches.
    updatePageFragment(position, captionsVisible, false);
    updatePageFragment(position + 1, captionsVisible, false);
  }
  
  @Override
  public final void onPageSelected(int position) {
    // Clears the pager's activeView field before the selected page gets the caption state.
    viewPager.activeView = null;
    updatePageFragment(position, captionsVisible, false);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 2, the storage request, is handled here. A denial or an empty result does
    // nothing.
    if (requestCode != 2) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      setWallpaper(viewPager.getCurrentItem());
    }
  }
  
  /**
   * Reads the flag again in case onCreate did not receive the bundle. The key and the default of
   * true are the same as in onCreate.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
      // Saves the flag that onCreate and onRestoreInstanceState read back after re-creation.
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
   * Adds weak references to the pages it creates. This lets the activity reach live fragments to
   * toggle captions without keeping pages the pager has released.
   */
  public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter
  {
    /**
     * The map is keyed by page index. A missing key or a cleared reference means that page
     * currently has no fragment.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
    
    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }
    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      
      // Clearing the reference here ensures that a destroyed fragment is no longer returned by the
      // caption loop, even before garbage collection runs.
      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null) {
                ref.clear();
      }
    }
    
    @Override
    public final int getCount() {
      Resources resources = getResources();
      // The array is read again on every call, so the page count always equals the number of file
      // entries.
      return resources.getStringArray(R.array.Gallery220348_photo_files).length;
    }
    
    @Override
    public final Fragment getItem(int position) {
      Resources assetResources = getResources();
      if (assetResources != null) {
                String[] files = assetResources.getStringArray(R.array.Gallery220348_photo_files);
                String[] titles = assetResources.getStringArray(R.array.Gallery220348_photo_titles);
                String[] captions = assetResources.getStringArray(R.array.Gallery220348_photo_captions);
                if ((files != null) && (titles != null) && (captions != null)) {
                        String photoFile = "Gallery220348/gallery_13/" + files[position];
                        String photoTitle = titles[position];
                        String photoCaption = captions[position];
                        
                        // Each new page starts with the activity's current caption flag, so pages
                        // created after a toggle already follow it.
                        return PhotoViewerFragment.newInstance(photoFile, photoTitle, photoCaption, captionsVisible, captionLoader);
                }
      }
      
      return null;
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // The superclass either returns a fragment restored from saved state or calls getItem. In
      // both cases the reference for this index is replaced, and the old one is cleared first.
      Object obj = super.instantiateItem(container, position);
      if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                        ref.clear();
                }
                ref = new WeakReference<>(fragment);
                fragmentRefs.put(position, ref);
      }
      return obj;
    }
  }
  
  final class WallpaperChangedReceiver extends BroadcastReceiver {
    private WallpaperChangedReceiver() {}
    
    /**
     * Runs for every wallpaper change while the activity is alive. It only shows a toast when this
     * activity started the change.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            wallpaperPending = false;
      }
    }
  }
  
  private void setWallpaper(int pagerPosition) {
    if (!wallpaperEnabled) {
            return;
    }
    // Below API 9, and only when PermissionHelper does not prefer the chooser, the asset is
    // streamed straight into WallpaperManager. Every other case goes through the "set as" chooser.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!PermissionHelper.prefersChooser())) {
      String pathToCopy = getPhotoPath(pagerPosition);
      if (pathToCopy != "") {
                try {
                        // The flag is raised before the write so that the ACTION_WALLPAPER_CHANGED
                        // broadcast triggered by the write finds it set.
                        wallpaperPending = true;
                        
                        InputStream imageStream = getResources().getAssets().open(pathToCopy);
                        WallpaperManager.getInstance(this).setStream(imageStream);
                        imageStream.close();
                        
                        String title = getActivityTitleForAnalytics();
                } catch (IOException e) {
                        
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
      }
    } else {
            setWallpaperViaChooser(pagerPosition);
    }
  }
  
  /**
   * Copies the image to shared storage, gets its MediaStore Uri and offers ACTION_ATTACH_DATA so
   * the user can choose an app to apply it. If the file cannot be found or registered, nothing
   * happens.
   */
  private void setWallpaperViaChooser(int pagerPosition) {
          if (!wallpaperEnabled) {
            return;
          }
          String pathToCopy = getPhotoPath(pagerPosition);
          if (pathToCopy != "") {
            
            // wallpaperEnabled is true once the check above has passed, so the copy is always
            // given the "wallpaper" base name.
            Uri imageUri = saveImage(pagerPosition, wallpaperEnabled);
            Uri pictureUri = getMediaUri(this,new File(imageUri.getPath()));
            if (pictureUri != null) {
                      Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                      intent.setDataAndType(pictureUri, "image/*");
                      intent.putExtra("mimeType", "image/*");
                      // Read and write grants let the chosen app open the MediaStore Uri.
                      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                      Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                      // NEW_TASK makes the chooser start in its own task instead of this
                      // activity's task.
                      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      
                      String title = getActivityTitleForAnalytics();
                      try {
                              startActivity(chooser);
                              return;
                      }
                      catch (ActivityNotFoundException e) {
                              // When no app can handle the chooser, PermissionHelper's fallback is
                              // used if it has one. Otherwise the asset is written directly,
                              // following the same steps as the old-platform branch of
                              // setWallpaper.
                              if (PermissionHelper.hasFallback()) {
                                      PermissionHelper.showFallback(this);
                                      return;
                              }
                              try {
                                      // No chooser target: set the wallpaper directly
                                      if (pathToCopy != "") {
                                              try {
                                                      wallpaperPending = true;
                                                      
                                                      InputStream imageStream = getResources().getAssets().open(pathToCopy);
                                                      WallpaperManager.getInstance(this).setStream(imageStream);
                                                      imageStream.close();
                                                      
                                                      getActivityTitleForAnalytics();
                                                      return;
                                              }
                                              catch (IOException ioe) {
                                                      
                                                      wallpaperPending = false;
                                                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                              }
                                      }
                              }
                              catch (NullPointerException npe) {}
                      }
            }
          }
  }
}
