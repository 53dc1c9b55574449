/*
 * Shows a swipeable viewer over photos packaged as app assets, with captions the user can toggle
 * and menu actions to share a photo or use it as wallpaper. A FragmentStatePagerAdapter builds one
 * viewer fragment per entry of the photo filename array and keeps weak references to the fragments
 * it hands out, so a caption toggle can reach every live page and not only the visible one.
 * Sharing copies the asset into the app's files directory and hands it out through a file provider
 * URI. Setting a wallpaper first checks the external storage write permission, then copies the
 * asset into the public pictures folder, registers it with the media store and offers a "set as"
 * chooser, with WallpaperManager as the direct route. A broadcast receiver registered in onCreate
 * and unregistered in onDestroy shows a toast only when a direct wallpaper set is pending.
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

/**
 * A photo gallery detail screen.
 */
public class Gallery220341_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
  /**
   * Fragment pager adapter that will display the photo viewer.
   * It remembers which fragments have been instantiated so that
   * they can be updated by the activity.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    // Creates a new fragment pager adapter
    public PhotoPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    // The number of photos in the viewer.
    // This is determined by checking the number of filenames
    // listed in the resource.
    @Override
    public int getCount()
    {
      // get id of photo filename array resource and use it to count photos
      return getResources().getStringArray(R.array.Gallery220341_photo_files).length;
    }

    // Return the fragment for this pager position
    @Override
    public Fragment getItem(int position)
    {
      // Builds the page for a position by reading the same index from three parallel string
      // arrays, so the title and caption arrays need at least as many entries as the filename
      // array, which sets getCount; a shorter one throws ArrayIndexOutOfBoundsException.
      final Resources resources = getResources();
      if (resources == null)
        return null;

      final String[] fileNamesArray =
          resources.getStringArray(R.array.Gallery220341_photo_files);
      final String[] titleArray =
          resources.getStringArray(R.array.Gallery220341_photo_titles);
      final String[] captionArray =
          resources.getStringArray(R.array.Gallery220341_photo_captions);

      if ( (fileNamesArray == null) || (titleArray == null) || (captionArray == null) )
        return null;

      // Resource entries are relative names, and prefixing the asset folder gives the path the
      // fragment opens; an entry a.jpg becomes Gallery220341/gallery_6/a.jpg, the same form
      // getPhotoPath builds.
      final String fileName = "Gallery220341/gallery_6/" + fileNamesArray[position];
      final String title = titleArray[position];
      final String caption = captionArray[position];

      // captionState and settings are read when the fragment is built, so a page created after a
      // caption toggle starts in the current state.
      return PhotoViewerFragment.newInstance(fileName, title, caption, captionState, settings);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // The weak reference is cleared but its map key stays, so a later get() on that position
      // returns null, which the caption loop in onOptionsItemSelected treats as no fragment.
      super.destroyItem(container, position, object);

      // Need to remove the reference when the fragment is destroyed
      final WeakReference<Fragment> oldFragmentRef = fragmentRefs.get(position);
      if (oldFragmentRef != null)
        oldFragmentRef.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      // Remember the fragment created for each position so that
      // the activity can reach it later.
      Object obj = super.instantiateItem(container, position);
      // super.instantiateItem returns the fragment the adapter already holds for the position, or
      // builds one through getItem, so updateFragment can call it as a lookup; replacing any old
      // reference keeps one entry per position.
      if (obj != null)
      {
        // Remember what position the fragment is
        PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
        WeakReference<Fragment> oldFragmentRef = fragmentRefs.get(position);
        if (oldFragmentRef != null)
          oldFragmentRef.clear();
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return obj;
    }

    /**
     * Stores references to Fragments
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs =
        new HashMap<Integer, WeakReference<Fragment>>();
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this,
      "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Swaps each unpinned detail style, with or without a background image, for its pinned
   * counterpart; any other style id from the parent is returned unchanged.
   */
  @Override
  protected int getDetailOverridesResId()
  {
    int detailOverridesResId = super.getDetailOverridesResId();
    if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
      detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;

    return detailOverridesResId;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery220341_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.photo_main);

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Caption state is restored here as well as in onCreate, and both default to true when the
    // bundle lacks the CaptionState key.
    if (savedInstanceState != null)
    {
      captionState = savedInstanceState.getBoolean("CaptionState", true);
    }

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The parent state is written first, then the caption flag under the same key that onCreate
    // and onRestoreInstanceState read back.
    super.onSaveInstanceState(outState);
    if (outState != null)
    {
      outState.putBoolean("CaptionState", captionState);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery220341_activity_title);

    // Get the caption state if it was saved
    captionState = savedInstanceState != null ?
        savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

    // settings has to be set before the adapter is attached, because getItem passes it into every
    // fragment the pager builds.
    settings = ViewerSettings.getInstance(this);

    // Registered for the whole activity lifetime and paired with unregisterReceiver in onDestroy.
    registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

    // Create the pager adapter
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    // Set the adapter on the pager view
    viewPager = (PhotoViewPager) findViewById(R.id.pager);

    // 16dp converted to pixels for the gap between pages; at a display density of 2.0 this gives
    // 32 pixels.
    final int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics());
    viewPager.setPageMargin(pageMargin);
    viewPager.setAdapter(pagerAdapter);
    // The activity itself listens, so onPageScrolled and onPageSelected keep the captions of pages
    // coming into view in step with captionState.
    viewPager.setOnPageChangeListener(this);

    // The intent's index_position extra picks the first page without animation; -1, which is also
    // used when the extras bundle or the key is missing, leaves the pager on page 0.
    if (useIntentIndex)
    {
      // Start at the index passed in the intent, if any
      final Bundle extras = getIntent().getExtras();
      int startIndex = -1;
      if (extras != null)
      {
        startIndex = extras.getInt("index_position", -1);
      }
      if (startIndex != -1)
      {
        viewPager.setCurrentItem(startIndex, false);
      }
    }

    // The same placement is loaded again into the same container from onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Matches the registration in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Pushes a caption state to the page at index and ignores indexes outside 0 to count - 1, such
   * as the position + 1 that onPageScrolled passes on the last page; the page is reached through
   * instantiateItem, which returns the existing fragment or builds one.
   */
  private void updateFragment(int index, boolean captionState, boolean animate)
  {
    if ( (index >= 0) && (index < pagerAdapter.getCount()) )
    {
      PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, index);
      if (fragment != null)
        fragment.setCaptionsVisible(captionState, animate);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Group ids carry the action, 1 for wallpaper and 3 for share, because onContextItemSelected
    // switches on getGroupId and every item id here is 0.
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    if (shareEnabled)
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final int currentIndex = viewPager.getCurrentItem();
    if (currentIndex == -1)
      return super.onContextItemSelected(item);

    // Dispatches on group id to match onCreateContextMenu, checking each action's enabled flag
    // again; group 2 is consumed with no action taken.
    switch (item.getGroupId())
    {
    case 1: // set wallpaper
      if (wallpaperEnabled)
        setWallpaperWithPermission();
      break;
    case 2: // Save copy
      break;
    case 3: // share copy
      if (shareEnabled)
      {
        // A null chooser means sharing is off or copying the photo failed, so nothing is started.
        final Intent intent = createShareChooser(currentIndex);
        if (intent != null)
        {
          startActivity(intent);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    // The captions and wallpaper items come from the menu resource and are removed when disabled,
    // while the share item is added in code with id R.id.share so onOptionsItemSelected can handle
    // it.
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null)
    {
      if (!captionsEnabled)
        menu.removeItem(R.id.captions);
      if (!wallpaperEnabled)
        menu.removeItem(R.id.set_as_wallpaper);
    }

    if (shareEnabled)
    {
      final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.captions:
      // Reverse the caption state
      captionState = !captionState;

      // Read after the flip: the visible page is updated with animation first, then the loop below
      // updates every other page whose fragment is still reachable, without animation.
      final int currentItem = viewPager.getCurrentItem();


      // Update captions on the visible fragment
      updateFragment(currentItem, captionState, true);

      // Update captions on all of the remembered fragments
      for (int i = 0; i < pagerAdapter.getCount(); ++i)
      {
        // A position with no entry or a cleared reference yields null and is skipped; that page
        // picks up captionState from getItem when it is rebuilt.
        Fragment storedFragment = null;
        final WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
        if (fragmentRef != null)
          storedFragment = fragmentRef.get();
        PhotoViewerFragment fragment = (PhotoViewerFragment)storedFragment;
        // Do not apply the animation to the visible fragment
        if (i != currentItem && fragment != null)
          fragment.setCaptionsVisible(captionState, false);
      }
      return true;
    case R.id.set_as_wallpaper:
      // Set the image as the wallpaper
      setWallpaperWithPermission();
      return true;
    case R.id.share:
      // Shares the visible page; the asset is copied into the files directory here, on the calling
      // thread, before the chooser opens.
      final Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
      if (shareChooser != null)
        startActivity(shareChooser);
      return true;
    default:
      break;
    }

    return super.onOptionsItemSelected(item);
  }

  // Shows a message once a requested wallpaper change has been applied
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  /**
   * Set only by the direct WallpaperManager paths just before setStream, and cleared on failure or
   * by the receiver, so a wallpaper change made elsewhere or through the chooser shows no toast.
   */
  private boolean wallpaperPending = false;
  final class WallpaperReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (wallpaperPending)
      {
        // The flag is cleared after the toast, so one direct set produces one message.
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Copies the photo at a pager index out of the assets into the public pictures folder and
   * returns the copy's file URI, or null when the index has no photo; non-wallpaper copies keep
   * the asset's name, wallpaper copies are named wallpaper with the asset's extension, and
   * uniqueFileUri adds a counter so existing files stay untouched.
   */
  private Uri resolveWallpaperUri(final int viewPagerIndex, final boolean isWallpaper)
  {
    final String fileName = getPhotoPath(viewPagerIndex);
    if (fileName == "")
      return null;

    final Uri photoUri = Uri.parse(fileName);
    if (photoUri == null)
      return null;

    final String basePhotoName = photoUri.getLastPathSegment();
    // The extension keeps its dot, so a.jpg gives .jpg; a last segment with no dot makes
    // lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
    final String photoExtension = basePhotoName.substring(basePhotoName.lastIndexOf("."));

    final String baseName;
    final String extension;
    if (!isWallpaper)
    {
      if ( (basePhotoName == null) || ("".equals(basePhotoName)) )
      {
        baseName = "image";
        extension = ".jpg";
      }
      else
      {
        baseName = basePhotoName;
        extension = photoExtension;
      }
    }
    else
    {
      if ( (basePhotoName == null) || ("".equals(basePhotoName)) )
      {
        baseName = "wallpaper";
        extension = ".jpg";
      }
      else
      {
        baseName = "wallpaper";
        extension = photoExtension;
      }
    }

    File picturesDir = null;
    // The public pictures directory API exists from API 8; earlier versions build the same
    // Pictures path under the external storage root, and the subfolder is created when missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
    else
      picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
    if (!picturesDir.exists())
      picturesDir.mkdirs();

    String destUri = picturesDir.getAbsolutePath();
    if (destUri != null)
      destUri = uniqueFileUri(destUri, baseName, extension);

    final Uri duri = destUri != null ? Uri.parse(destUri) : null;
    final File dest = duri != null ? new File(duri.getPath()) : null;
    if (dest != null)
    {
      try
      {
        // openFd only works for assets stored uncompressed in the package; an IOException from it
        // or from the copy is printed and swallowed, and the URI is still returned.
        final AssetFileDescriptor afd =
          getResources().getAssets().openFd(fileName);
        Gallery220341_Content.copyAsset(afd, dest);
        // Asks the media scanner to index the new file so gallery apps can see it.
        Gallery220341_Content.this.sendBroadcast(
            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, duri));
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return duri;
  }

  // Copies an asset to the destination file
  private static void copyAsset(final AssetFileDescriptor source, final File dest) throws IOException
  {
    // Copies in 8 KB chunks until read returns -1; errors are printed and rethrown, and both
    // streams are closed in finally, though if closing the input throws, the output is not closed.
    InputStream input = null;
    OutputStream output = null;
    try
    {
      final byte[] buffer = new byte[8192];
      input = new BufferedInputStream(source.createInputStream());
      output = new BufferedOutputStream(new FileOutputStream(dest));
      int readSize;
      while ( (readSize = input.read(buffer)) != -1 )
        output.write(buffer, 0, readSize);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      try
      {
        if (input != null)
          input.close();
        if (output != null)
          output.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Looks the image up in the media store by its absolute path in the DATA column and builds a
   * content URI from its _ID, so _ID 42 gives EXTERNAL_CONTENT_URI/42; with no matching row and an
   * existing file it inserts a row holding only that path, and returns null when neither applies
   * or the insert returns null.
   */
  private static Uri findOrInsertMediaUri(Context context, final File image)
  {
    Uri imageUri = null;
    final String imagePath = image.getAbsolutePath();
    ContentResolver resolver = context.getContentResolver();

    Cursor cursor = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
        MediaStore.Images.Media.DATA + "=? ",
        new String[] { imagePath }, null);

    if ( (cursor != null) && (cursor.moveToFirst()) )
    {
      // Found in media store
      int imageId = cursor.getInt(cursor
        .getColumnIndex(MediaStore.MediaColumns._ID));
      imageUri = Uri.withAppendedPath(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        String.valueOf(imageId));
    }
    else if (image.exists())
    {
      // Add to media store
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, imagePath);
      imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    // The cursor is closed on both branches, after its id has been read.
    if (cursor != null)
    {
      cursor.close();
    }
    return imageUri;
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    // While dragging, position is the page on the left and position + 1 the one coming into view,
    // so both get the current caption state without animation.
    updateFragment(position, captionState, false);
    updateFragment(position + 1, captionState, false);
  }

  @Override
  public void onPageSelected(int position)
  {
    // Resets the pager's activeView, then applies the caption state to the newly selected page
    // without animation.
    viewPager.activeView = null;
    updateFragment(position, captionState, false);
  }

  private static String uniqueFileUri(final String destUri,
      final String filename, final String extension)
  {
    String baseName = filename;
    String fullFilename = baseName + extension;
    File dest = new File(destUri, fullFilename);

    int counter = 0;
    while (dest.exists())
    {
      ++counter;
      fullFilename = baseName + counter + extension;
      dest = new File(destUri, fullFilename);
    }

    return "file://" + destUri + File.separator + fullFilename;
  }

  /**
   * Writing the copy to public external storage needs WRITE_EXTERNAL_STORAGE; when it is granted
   * the wallpaper is set at once, otherwise permission is requested, after a rationale dialog when
   * the platform asks for one, and the result continues in onRequestPermissionsResult.
   */
  private void setWallpaperWithPermission()
  {
    // Set before any request so the result arrives in the case 2 branch of
    // onRequestPermissionsResult.
    permissionRequestCode = 2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery220341_Content.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          Gallery220341_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Both dialog buttons share this listener, and only the positive one makes the
              // request, so cancel drops the action.
              if (which == DialogInterface.BUTTON_POSITIVE)
              {
                ActivityCompat.requestPermissions(Gallery220341_Content.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  permissionRequestCode);
              }
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(Gallery220341_Content.this,
          new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            permissionRequestCode);
      }
    }
    else
    {
      // Permission has already been granted
      setWallpaper(viewPager.getCurrentItem());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
    String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 2:
      // If request is cancelled, the result arrays are empty.
      if ( (grantResults.length > 0) &&
        (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
      {
        // Uses the page that is current when the result arrives, not when the request was made; a
        // denial or a cancelled request with empty arrays does nothing.
        setWallpaper(viewPager.getCurrentItem());
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private int permissionRequestCode;

  /**
   * Both buttons call the same listener, which tells them apart by its which argument.
   */
  private void showPermissionRationale(String prompt, DialogInterface.OnClickListener listener)
  {
    new AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .create()
        .show();
  }

  /**
   * Copies the asset into the app's private files directory under the current time in milliseconds
   * plus the photo's extension, so a time of 123456 gives 123456.jpg, then attaches a file
   * provider content URI under the package name plus .provider and grants the receiver read
   * access; any exception returns null.
   */
  private Intent createShareIntent(final int index)
  {
    if (!shareEnabled)
      return null;

    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/*");
    final String fileName = getPhotoPath(index);
    if (fileName == "")
      return null;

    final String photoExtension = fileName.substring(fileName.lastIndexOf("."));
    final String shareName = System.currentTimeMillis() + photoExtension;
    final File filePath = new File(getFilesDir(), shareName);
    try
    {
      final InputStream input = getAssets().open(fileName);
      final byte[] buffer = new byte[1024];
      final OutputStream output = new FileOutputStream(filePath);
      int readSize = 0;
      // The loop stops at the first read that returns 0 or -1.
      while ( (readSize = input.read(buffer, 0, buffer.length)) > 0 )
        output.write(buffer, 0, readSize);
      output.close();
      input.close();
      // Share the copied file through the app's file provider
      final Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
          getPackageName() + ".provider", filePath);
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
    }
    catch (Exception ex)
    {
      return null;
    }

    return shareIntent;
  }

  /**
   * Wraps the share intent in a system chooser titled from share_using; returns null when sharing
   * is disabled or the intent could not be built.
   */
  private Intent createShareChooser(final int index)
  {
    if (!shareEnabled)
      return null;

    final Intent shareIntent = createShareIntent(index);
    if (shareIntent != null)
    {
      return Intent.createChooser(shareIntent,
        getString(R.string.share_using));
    }

    return null;
  }

  /**
   * Returns the asset path for an index, or an empty string for an out-of-range index or an empty
   * entry; callers test for that empty result before using the path.
   */
  private String getPhotoPath(final int index)
  {
    final String[] fileArray = getResources().getStringArray(R.array.Gallery220341_photo_files);
    if ( (index < 0) || (index >= fileArray.length) )
      return "";

    String fileName = fileArray[index];
    if (fileName == "")
      return "";

    fileName = "Gallery220341/gallery_6/" + fileName;
    return fileName;
  }

  private void setWallpaper(final int viewPagerIndex)
  {
    // Old devices set the wallpaper directly, others use the
    // "set as" chooser.
    if (wallpaperEnabled)
    {
      // On API 9 and later, or when PermissionHelper.prefersChooser returns true, the chooser path
      // is used; older devices stream the asset straight to WallpaperManager, marking
      // wallpaperPending first so the change broadcast shows the success toast.
      if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ||
          (PermissionHelper.prefersChooser()))
      {
        setWallpaperFromUri(viewPagerIndex);
      }
      else
      {
        final String fileName = getPhotoPath(viewPagerIndex);
        if (fileName == "")
          return;

        try
        {
          wallpaperPending = true;
          InputStream is = getResources().getAssets().open(fileName);
          WallpaperManager.getInstance(this).setStream(is);
          is.close();

          final String activityTitle = getActivityTitleForAnalytics();
        }
        catch(IOException e)
        {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  private void setWallpaperFromUri(final int viewPagerIndex)
  {
    if (!wallpaperEnabled)
      return;

    final String fileName = getPhotoPath(viewPagerIndex);
    if (fileName == "")
      return;

    // wallpaperEnabled is true at this point, so the copy is named wallpaper plus the asset's
    // extension; the media store URI for it is what the ACTION_ATTACH_DATA chooser hands to the
    // app the user picks.
    Uri resourceUri = resolveWallpaperUri(viewPagerIndex, wallpaperEnabled);
    final File resourceFile = new File(resourceUri.getPath());
    final Uri fileUri = findOrInsertMediaUri(this, resourceFile);

    // Without a media store entry the action stops with no message.
    if (fileUri == null)
      return;

    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
    intent.setDataAndType(fileUri, "image/*");
    intent.putExtra("mimeType", "image/*");
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

    final Intent chooserIntent = Intent.createChooser(intent,
      getString(R.string.set_as_chooser_title));
    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    getActivityTitleForAnalytics();

    try
    {
      startActivity(chooserIntent);
    }
    catch (ActivityNotFoundException ex)
    {
      // When no activity takes the chooser, a fallback from PermissionHelper is shown if it has
      // one; otherwise the asset is streamed to WallpaperManager as on older devices.
      if (PermissionHelper.hasFallback())
      {
        PermissionHelper.showFallback(this);
        return;
      }

      // No app can handle the chooser, so set the wallpaper directly.
      try
      {
        if (fileName != "")
        {
          try
          {
            wallpaperPending = true;
            InputStream is = getResources().getAssets().open(fileName);
            WallpaperManager.getInstance(this).setStream(is);
            is.close();
            getActivityTitleForAnalytics();
          }
          catch (IOException e)
          {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
      catch (NullPointerException e)
      {
      }
    }
  }

  private PhotoPagerAdapter pagerAdapter;
  private PhotoViewPager viewPager;
  int currentPosition = -1;

  // Whether the start index is taken from the intent
  private boolean useIntentIndex = true;

  /**
   * Read once when the activity is created; it gates the wallpaper options item, the context menu
   * entry and every wallpaper path.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

  private boolean shareEnabled = true;

  private boolean captionsEnabled = true;
  /**
   * Takes captionsEnabled at field initialisation; onCreate then overwrites it from the saved
   * bundle or from captionsEnabled.
   */
  private boolean captionState = captionsEnabled; // default the captions to on

  // Settings shared with the fragments.
  private ViewerSettings settings = null;

  /** The class-wide NavigationHelper instance. */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
}
