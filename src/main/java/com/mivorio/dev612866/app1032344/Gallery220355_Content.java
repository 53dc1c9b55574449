/*
 * Displays a swipeable photo gallery whose pages come from three parallel string-array resources
 * (files, titles, captions), with file names mapped to asset paths under a fixed folder. It also
 * lets the user toggle captions, share a photo and set a photo as wallpaper. PhotoPagerAdapter
 * builds a PhotoViewerFragment per position and keeps weak references to live pages, so a caption
 * toggle can reach pages that are not on screen. Sharing copies the asset into app-private storage
 * and exposes it through a content URI. Setting a wallpaper first passes the storage-permission
 * check, then either streams the asset to WallpaperManager or saves a copy to the public Pictures
 * folder and offers it through an ACTION_ATTACH_DATA chooser. A receiver registered in onCreate
 * and unregistered in onDestroy shows a success toast after a direct wallpaper set.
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

public class Gallery220355_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Set to 2 in checkStoragePermission before any request is made; onRequestPermissionsResult
	 * acts only on code 2, which also matches the literal used in the no-rationale branch.
	 */
	private int permissionRequestCode;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.NavigationHelper parentResolver = new MivorioActivity.NavigationHelper();

	/**
	 * Obtained in onCreate and passed into every fragment that getItem creates, so it is null
	 * until onCreate has run.
	 */
	ViewerSettings photoHelper;

	/**
	 *	The pager widget, which handles animation and allows swiping horizontally between photos.
	 */
	PhotoViewPager pager;

	/**
	 *	The pager adapter, which provides the pages to the view pager widget.
	 */
	PhotoPagerAdapter pagerAdapter;

	int currentIndex = -1;
	/**
	 * When true, onCreate opens the pager at the "index_position" extra of the launching intent.
	 */
	private boolean restoreIndexFromExtras = true;

	/**
	 * Evaluated once, when the instance is constructed; it gates the context-menu entry, the
	 * options-menu item and both wallpaper paths.
	 */
	private boolean wallpaperEnabled = ! WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;

	private boolean captionsDefault = true;


	/**
	 * Shows a toast only while wallpaperPending is true. Only the direct WallpaperManager paths
	 * set that flag, so wallpaper changes made through the chooser or by other apps show no toast.
	 * Clearing the flag limits each direct set to one toast.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	private boolean wallpaperPending = false;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery220355_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}


	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Maps each position to the last fragment instantiated there. The references are weak so
		 * the map does not keep destroyed pages alive. Entries are cleared but never removed, so
		 * get() on a reference can return null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();


		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Reads all three arrays on every call and indexes them by position. getCount is based on
		 * the files array alone, so the titles and captions arrays need at least as many entries.
		 * The current captionsVisible value is passed in, so a newly created page matches the
		 * current toggle.
		 */
		@Override
		public final Fragment getItem(int position)
		{
			Fragment retVal = null;
			String photoFile;
			String photoTitle;
			String photoCaption;

			Resources resources = getResources();
			if (resources != null)
			{
				String[] photoFiles   = resources.getStringArray(R.array.Gallery220355_photo_files);
				String[] photoTitles  = resources.getStringArray(R.array.Gallery220355_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery220355_photo_captions);

				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
				{
					photoFile   = "Gallery220355/gallery_18/" + photoFiles[position];

					photoTitle  = photoTitles[position];
					photoCaption = photoCaptions[position];
					retVal = PhotoViewerFragment.newInstance(photoFile, photoTitle, photoCaption, captionsVisible, photoHelper);
				}
			}
			return retVal;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// super returns the fragment already attached at this position, or creates one through
			// getItem. setFragmentState also calls this method to reach a page's fragment.
			Object obj = super.instantiateItem(container, position);

			if (obj != null)
			{
				PhotoViewerFragment photoFragment = (PhotoViewerFragment)obj;

				// Clears any older reference before storing the new one, so each position tracks
				// only its latest fragment.
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null)
				{
					ref.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
			}

			return obj;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			// The map key stays in place; only its reference is cleared, so the captions loop then
			// finds a null fragment and skips that position.
			super.destroyItem(container, position, object);

			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
			{
				ref.clear();
			}
		}

		@Override
		public final int getCount()
		{
			// Reloads the resource array on every call, so the count always reflects the files
			// array.
			return getResources().getStringArray(R.array.Gallery220355_photo_files).length;
		}
	}

	private Uri saveImageToPictures(int index, boolean isWallpaper)
	{
		String filePath = getPhotoPath(index);

		if (filePath != "")
		{
			Uri fileUri = Uri.parse(filePath);
			if (fileUri != null)
			{
				Uri savedFileUri = null;

				File sourceFile;

				String fileRoot;
				String fullFileName = fileUri.getLastPathSegment();
				String fileTail = fullFileName.substring(fullFileName.lastIndexOf("."));

				if (isWallpaper)
				{
					if ((fullFileName != null) && (!"".equals(fullFileName)))
					{
						fileTail = fullFileName.substring(fullFileName.lastIndexOf("."));
						fileRoot = "wallpaper";
					}
					else
					{
						fileRoot = "wallpaper";
						fileTail = ".jpg";
					}
				}
				else
				{
					if ((fullFileName != null) && (!"".equals(fullFileName)))
					{
						fileTail = fullFileName.substring(fullFileName.lastIndexOf("."));
						fileRoot = fullFileName;
					}
					else
					{
						fileRoot = "image";
						fileTail = ".jpg";
					}
				}

				File imagePathDir;
				// API 8 and later use the public Pictures directory; older builds compose the same
				// path from the storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					imagePathDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
				}
				else
				{
					imagePathDir = new File(Environment.getExternalStorageDirectory() + File.separator +
							Environment.DIRECTORY_PICTURES + File.separator + "How to Draw Pokemons");
				}

				// Creates the folder on the first save.
				if (!imagePathDir.exists())
				{
					imagePathDir.mkdirs();
				}

				String imagePath = imagePathDir.getAbsolutePath();
				String uriString = null;
				if (imagePath != null)
				{
					uriString = buildUniqueFileUri(imagePath, fileRoot, fileTail);
				}

				if (uriString != null)
				{
					savedFileUri = Uri.parse(uriString);
					if (savedFileUri != null)
					{
						sourceFile = new File(savedFileUri.getPath());
					}
					else
					{
						sourceFile = null;
					}
				}
				else
				{
					sourceFile = null;
				}

				// sourceFile is the destination of the copy, despite its name.
				if (sourceFile != null)
				{
					try
					{
						copyAsset(getResources().getAssets().openFd(filePath), sourceFile);
						// The scan broadcast asks the media store to index the new file, which
						// findMediaUri later queries by path.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedFileUri);
						sendBroadcast(scanIntent);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
				return  savedFileUri;
			}
		}

		return null;
	}

	private static String buildUniqueFileUri(String outputPath, String outputName, String outputExtension)
	{
		String tempName = outputName + outputExtension;
		File tempFile = new File(outputPath, tempName);

		int tempCounter = 0;
		while (tempFile.exists())
		{
			tempCounter++;
			tempName = outputName + tempCounter + outputExtension;
			tempFile = new File(outputPath, tempName);
		}

		return "file://" + outputPath + File.separator + tempName;
	}

	/**
	 * Copies the asset in 8 KB chunks until read returns -1. IO errors are logged and rethrown to
	 * the caller, including errors raised while closing the streams.
	 */
	private static void copyAsset(AssetFileDescriptor assetDescriptor, File destFile) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(assetDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
			int length;
			while ((length = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, length);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}

				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Looks up the media-store _ID whose DATA column equals the file's absolute path and returns
	 * the images content URI with that id appended. If there is no row and the file exists, it
	 * inserts a row holding only the path and returns the inserted URI. If the file is missing, it
	 * returns null. The cursor is closed on each of these paths.
	 */
	private static Uri findMediaUri(Context context, File file)
	{
		String path = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA
						+ "=? ", new String[] { path }, null);

		Uri fileUri;
		if ((cursor != null) && (cursor.moveToFirst()))
		{
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Images.Media._ID));
			fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(id));
		}
		else
		{
			if (file.exists())
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, path);
				fileUri = context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			else
			{
				if (cursor != null)
				{
					cursor.close();
				}
				return null;
			}
		}

		if (cursor != null)
		{
			cursor.close();
		}
		return fileUri;
	}

	/**
	 * If the permission is already granted, this sets the wallpaper for the current page at once.
	 * Otherwise it requests the permission, showing the rationale dialog first when the system
	 * asks for one. The result arrives in onRequestPermissionsResult, which then calls
	 * setWallpaper.
	 */
	private void checkStoragePermission()
	{
		permissionRequestCode = 2;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// The same listener serves both dialog buttons, so only OK leads to a
						// request; Cancel just closes the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Gallery220355_Content.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
		}
		else
		{
			setWallpaper(pager.getCurrentItem());
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).create().show();
	}

	/**
	 * Copies the asset into the app's files directory under a name built from the current time in
	 * milliseconds plus the original extension, then wraps that copy in a content URI. The
	 * authority is the package name plus ".provider". The read-grant flag lets the receiving app
	 * open the URI. Any failure yields null, and callers then start nothing.
	 */
	private Intent createShareIntent(int photoIndex)
	{
		Intent retVal = null;
		if (shareEnabled)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			String photoFile = getPhotoPath(photoIndex);
			if (photoFile != "")
			{
				String photoExtension = photoFile.substring(photoFile.lastIndexOf("."));
				String cachedPhotoName = System.currentTimeMillis() + photoExtension;

				File photoOutputFile = new File(getFilesDir(), cachedPhotoName);

				try
				{
					InputStream is = getAssets().open(photoFile);
					byte[] buffer = new byte[1024];
					int size;

					FileOutputStream fos = new FileOutputStream(photoOutputFile);
					// Stops when read returns 0 or -1.
					while ((size = is.read(buffer, 0, 1024)) > 0)
					{
						fos.write(buffer, 0, size);
					}
					fos.close();
					is.close();

					String authority = getPackageName() + ".provider";
					Uri photoUri;

					photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, photoOutputFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

					retVal = shareIntent;
				}
				catch (Exception ex)
				{
					retVal = null;
				}
			}
		}
		return retVal;
	}

	/**
	 * Wraps the share intent in a system chooser titled share_using; a null share intent makes
	 * this return null too.
	 */
	private Intent createShareChooser(int photoIndex)
	{
		Intent retVal = null;
		if (shareEnabled)
		{
			Intent baseIntent = createShareIntent(photoIndex);

			if (baseIntent != null)
			{
				retVal = Intent.createChooser(baseIntent, getString(R.string.share_using));
			}
		}
		return retVal;
	}

	/**
	 * Returns the asset path for index, or "" when the index is outside the files array. For
	 * example, with files {"a.jpg"}, index 0 gives "Gallery220355/gallery_18/a.jpg". Callers
	 * compare against "" to skip the action.
	 */
	private String getPhotoPath(int index)
	{
		String retVal = "";

		String[] photoList = getResources().getStringArray(R.array.Gallery220355_photo_files);

		if ((index >= 0) && (index < photoList.length))
		{
			String photoFile = photoList[index];
			if (photoFile != "")
			{
				retVal = "Gallery220355/gallery_18/" + photoFile;
			}
		}
		return retVal;
	}

	private void setWallpaper(int index)
	{
		if (wallpaperEnabled)
		{
			// The direct WallpaperManager path runs only below Gingerbread and when
			// PermissionHelper.prefersChooser() returns false; in every other case the chooser
			// path runs.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && ! PermissionHelper.prefersChooser())
			{
				String photoPath = getPhotoPath(index);
				if (photoPath != "")
				{
					try
					{
						// Set before setStream so that the wallpaper-changed broadcast finds it
						// true; it is reset on failure so a later unrelated change shows no toast.
						wallpaperPending = true;

						InputStream is = getResources().getAssets().open(photoPath);
						WallpaperManager.getInstance(this).setStream(is);
						is.close();
						getActivityTitleForAnalytics();
					}
					catch (IOException ex)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				attachAsWallpaper(index);
			}
		}
	}

	/**
	 * Saves a copy of the photo (named with the "wallpaper" root, since wallpaperEnabled is true
	 * here), resolves its media-store content URI and offers it through an ACTION_ATTACH_DATA
	 * chooser with read and write grants. If no activity can take the chooser, it either calls
	 * PermissionHelper.showFallback or streams the asset straight to WallpaperManager.
	 */
	private void attachAsWallpaper(int index)
	{
		if (wallpaperEnabled)
		{
			String photoPath = getPhotoPath(index);
			if (photoPath != "")
			{
				Uri imageFileUri = saveImageToPictures(index, wallpaperEnabled);
				// The chooser is launched only when findMediaUri found or inserted a media-store
				// row for the saved file.
				Uri imageUri = findMediaUri(this, new File(imageFileUri.getPath()));

				if (imageUri != null)
				{
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// Wallpaper support: wrap in a chooser
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();

					try
					{
						startActivity(chooser);
					}
					catch (ActivityNotFoundException ex)
					{
						if (PermissionHelper.hasFallback())
						{
							PermissionHelper.showFallback(this);
						}
						else
						{
							try
							{
								if (photoPath != "")
								{
									try
									{
										wallpaperPending = true;

										InputStream is = getResources().getAssets().open(photoPath);
										WallpaperManager.getInstance(this).setStream(is);
										is.close();
										getActivityTitleForAnalytics();
									}
									catch (IOException ex2)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException ex3)
							{
								// Do nothing
							}
						}
					}
				}
			}
		}
	}



	/**
	 * Starts from captionsDefault, which is declared and initialized earlier; onCreate and
	 * onRestoreInstanceState overwrite it from the "CaptionState" key.
	 */
	private boolean captionsVisible = captionsDefault;

	/**
	 * The bounds check lets callers pass neighbour positions freely; onPageScrolled passes
	 * position + 1 even on the last page. Going through instantiateItem may create the fragment if
	 * it does not exist yet.
	 */
	private void setFragmentState(int position, boolean captionsState, boolean animate)
	{
		if ((position >= 0) && (position < pagerAdapter.getCount()))
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
			{
				fragment.setCaptionsVisible(captionsState, animate);
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int position) {}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Applies the current caption state without animation to both the page being left and the
		// page being revealed, so the two match mid-swipe.
		setFragmentState(position, captionsVisible, false);
		setFragmentState(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		// Clears the pager's active view before applying caption state to the newly selected page.
		pager.activeView = null;
		setFragmentState(position, captionsVisible, false);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery220355_activity_title);

		// Read before the adapter exists, so the first pages getItem builds already use the
		// restored caption state; the value defaults to true when the key is missing.
		captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault);

		photoHelper = ViewerSettings.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels; at a display density of 2.0 this gives a 32 px gap between
		// pages.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (restoreIndexFromExtras)
		{
			Bundle extras = getIntent().getExtras();
			// -1 marks a missing extra, which leaves the pager on its first page; the adapter is
			// set first so setCurrentItem has pages to move to.
			int savedIndex = (extras != null ? extras.getInt("index_position", -1) : -1);
			if (savedIndex != -1)
			{
				pager.setCurrentItem(savedIndex, false);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Maps each unpinned detail style to its pinned counterpart and returns any other style
		// unchanged.
		int retVal = super.getDetailOverridesResId();

		if (retVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			retVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (retVal == R.style.DetailOverrides_UnpinnedNoImage)
		{
			retVal = R.style.DetailOverrides_PinnedNoImage;
		}

		return retVal;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Menu groups: 1 = wallpaper, 3 = share
		if (wallpaperEnabled)
		{
			// Both entries use item id 0, so onContextItemSelected tells them apart by group id
			// alone.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group 2 is consumed without any action; unknown groups, and the case of no current item,
		// go to the superclass.
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1)
		{
			switch (item.getGroupId())
			{
				case 3:
				{
					if (shareEnabled)
					{
						Intent shareIntent = createShareChooser(currentItem);
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 1:
				{
					if (wallpaperEnabled)
					{
						checkStoragePermission();
					}
					break;
				}
				case 2:
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			// The captions item is removed only when captionsDefault is false, and the wallpaper
			// item only when wallpaper support is off.
			if (! captionsDefault)
			{
				menu.removeItem(R.id.captions);
			}

			if (! wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{
			// The share item is added in code under the share id and always shown in the action
			// bar with its icon.
			MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal;

		int id = item.getItemId();
		switch (id)
		{
			case R.id.captions:
			{
				retVal = true;
				// The current page animates its caption change. Other live pages found through the
				// weak references switch without animation. Pages not yet created pick up the new
				// value when getItem builds them.
				captionsVisible = ! captionsVisible;

				int activePhoto = pager.getCurrentItem();

				setFragmentState(activePhoto, captionsVisible, true);

				for (int i = 0; i < pagerAdapter.getCount(); i++)
				{
					if (i != activePhoto)
					{
						PhotoViewerFragment fragment = null;

						WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
						if (ref != null)
						{
							fragment = (PhotoViewerFragment)ref.get();
						}

						if (fragment != null)
						{
							fragment.setCaptionsVisible(captionsVisible, false);
						}
					}
				}
				break;
			}
			case R.id.set_as_wallpaper:
			{
				retVal = true;
				checkStoragePermission();
				break;
			}
			case R.id.share:
			{
				retVal = true;
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				break;
			}
			default:
				retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the ad load from onCreate into the same layout.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Code 2 covers both request paths in checkStoragePermission.
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// On a grant, sets the wallpaper for whichever page is current now; on a denial or an
		// empty result array, nothing happens.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Defaults to true when the key is missing, matching onCreate.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Written after the superclass saves its state; onCreate and onRestoreInstanceState
			// read it back.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onPause()
	{
		// Delegates to the superclass with no extra work here; the same holds for onResume,
		// onStart and onStop below.
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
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
}
