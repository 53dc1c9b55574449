/*
 * Shows a swipeable full-screen gallery of images stored in the app's assets, whose file names,
 * titles and captions come from three parallel string-array resources. The pager adapter builds
 * one viewer fragment per page and keeps weak references to them by position, so that the caption
 * toggle and the page callbacks can reach live pages; the caption flag survives recreation through
 * the saved-instance bundle. Sharing copies the current asset into the files directory and offers
 * a provider URI through a chooser. Setting a wallpaper first checks the storage-write permission.
 * It then either copies the asset to a public pictures folder and offers it through an attach-data
 * chooser, or streams it straight to the wallpaper manager.
 */
package com.mivorio.dev612866.app1032344;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Gallery220318_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	int currentPosition = -1;
	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean applyIndexExtra = true;

	// permissions
	private int permissionRequestCode;

	/**
	 * Static, so it is shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

	/**
	 * Read once per instance. When false, the wallpaper menu items are removed or never added, and
	 * setWallpaper and setAsWallpaper do nothing.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true only just before a direct WallpaperManager write. The receiver toasts only while
	 * it is true, so wallpaper changes made elsewhere show no toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Caption visibility applied to every page. It is saved and restored under the "CaptionState"
	 * key.
	 */
	private boolean captionsShown = captionsDefault; //by default captions on
	private ViewerSettings viewerSettings = null;
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, both the page at position and the page entering from the right exist, so
		// both get the current caption state without animation. On the last page, position + 1 is
		// out of range and updateFragmentAt ignores it.
		updateFragmentAt(position, captionsShown, false);
		updateFragmentAt(position + 1, captionsShown, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.activeView = null;
		// Brings the newly selected page in line with the caption flag.
		updateFragmentAt(position, captionsShown, false);
	}

	private Uri saveImageToPictures(int position, boolean asWallpaper) {
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			Uri sourceUri = Uri.parse(photoPath);
			if (sourceUri != null) {
				String sourceFileName = sourceUri.getLastPathSegment();
				String destName = sourceFileName;
				String destExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));

				if (asWallpaper) {
					if (sourceFileName != null && !"".equals(sourceFileName)) {
						destName = "wallpaper";
						destExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
					}
					else {
						destName = "wallpaper";
						destExtension = ".jpg";
					}
				}
				else {
					if (sourceFileName == null || "".equals(sourceFileName)) {
						destName = "image";
						destExtension = ".jpg";
					}
				}
				File picturesDirectory;

				// The public-directory call needs API level 8; older builds assemble the same
				// Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
				}
				else {
					picturesDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
				}

				if (!picturesDirectory.exists()) {
					// Creates the folder and any missing parents the first time a picture is
					// saved.
					picturesDirectory.mkdirs();
				}

				File wallpaperFile = null;
				String wallpaperName = picturesDirectory.getAbsolutePath();
				//find a unique name for destination file
				if (wallpaperName != null)
					wallpaperName = uniqueFileUri(wallpaperName, destName, destExtension);

				Uri wallpaperUri = null;
				if (wallpaperName != null)
				{
					wallpaperUri = Uri.parse(wallpaperName);
					if(wallpaperUri != null) {
						String uniqueName = wallpaperUri.getPath();
						wallpaperFile = new File(uniqueName);
					}
				}

				// copy the asset into the file in /Pictures
				if (wallpaperFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(photoPath), wallpaperFile);
						// Tells the media scanner about the new file so that it shows up in the
						// media store, which findMediaStoreUri later queries.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri));
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				// The URI is returned even when the copy throws, because the IOException is only
				// printed here.
				return wallpaperUri;
			}
		}
		return null;
	}

	private static String uniqueFileUri(String directoryName, String baseFileName, String extension) {
		String newFileName = baseFileName + extension;
		File file = new File(directoryName, newFileName);
		int version = 0;
		while (file.exists()) {
			version++;
			newFileName = baseFileName + version + extension;
			file = new File(directoryName, newFileName);
		}
		return "file://" + directoryName + File.separator + newFileName;
	}

	/**
	 * Streams the asset into the file in 8 KB chunks. Any read or write failure is printed and
	 * rethrown to the caller. The finally block closes the input first and then the output.
	 */
	private static void copyAssetToFile(AssetFileDescriptor sourceFileDescriptor, File destinationFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(sourceFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destinationFile));

			int c;
			while ((c = in.read(buf)) != -1) {
				out.write(buf, 0, c);
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			catch (IOException closeError) {
				closeError.printStackTrace();
				throw closeError;
			}
		}
	}

	/**
	 * Inner class, so it reads and clears the activity's wallpaperPending flag directly.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery220318_activity_title);

		// Starts from the default, so a fresh launch shows captions unless a saved state says
		// otherwise.
		captionsShown = captionsDefault; //after restoring initialized use the default value
		if (savedInstanceState != null) {
			// If the key is missing, captions are shown.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}

		viewerSettings = ViewerSettings.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		viewPager.setAdapter(pagerAdapter);
		// Without this listener, scrolling and page selection would not refresh the captions on
		// incoming pages.
		viewPager.setOnPageChangeListener(this);

		if (applyIndexExtra) {
			int initialItem = -1;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// -1 means there is no extra. A valid index then selects that page without
				// animation.
				int position = extras.getInt("index_position", -1);
				if (position != -1) {
					initialItem = position;
				}
			}

			if (initialItem != -1) {
				viewPager.setCurrentItem(initialItem, false);
			}
		}

		LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad placement into the layout's ad area; onDelayedAdLoad repeats the
		// same call.
		AdLoader.loadAd(this, adArea, AdPlacements.CONTENT);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// captionsDefault is true as written, so the captions item stays unless that default
			// changes.
			if (!captionsDefault) {
				//When captions aren't enabled in layout, remove this option from the menu
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// The share item is added in code rather than in the menu resource, and is pinned to
			// the action bar with an icon.
			MenuItem shareItem =  menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(shareItem != null) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Flips the flag. The current page fades its captions with animation, and every other live
		// page changes instantly through the adapter's weak references.
		case R.id.captions:
			captionsShown = !captionsShown;
			final int currentViewPagerItem = viewPager.getCurrentItem();
			updateFragmentAt(currentViewPagerItem, captionsShown, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment fragment = null;
				WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
				if (reference != null) {
					fragment = reference.get();
				}
				// A cleared or missing reference leaves itemFragment null, and that page is
				// skipped.
				PhotoViewerFragment itemFragment = (PhotoViewerFragment) fragment;
				if (i != currentViewPagerItem && itemFragment != null) {
					itemFragment.setCaptionsVisible(captionsShown, false);
				}
			}
			break;
		case R.id.set_as_wallpaper:
			// Setting a wallpaper always goes through the permission check first.
			setWallpaperWithPermission();
			break;
		case R.id.share:
			Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Acts on the page currently shown, not on the view that was long-pressed.
		final int position = viewPager.getCurrentItem();
		if (position != -1) {
			// Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
			// consumed without any action.
			switch (menuItem.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					setWallpaperWithPermission();
				}
				return true;
			case 2:
				return true;
			case 3:
				if (shareEnabled) {
					Intent intent = createShareChooser(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			default:
				break;
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Items are told apart by group id; both use item id 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Sets the current page as wallpaper once storage-write permission is held. If it is not held,
	 * the method shows a rationale dialog or asks directly, and the work continues in
	 * onRequestPermissionsResult.
	 */
	private void setWallpaperWithPermission() {
		// Request code 2 is the case that onRequestPermissionsResult handles.
		permissionRequestCode = 2;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Anything but PERMISSION_GRANTED means a request is needed first.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown when the system says the user needs an explanation, and
			// permission is requested only if they press OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This will handle positive click and negative cancel click
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery220318_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
						}
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), clickListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		}
		else {
			// Permission is already granted, so the wallpaper is set at once.
			setWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//Ok- lets save
				setWallpaper(viewPager.getCurrentItem());
			}
			else {
				//permissions have been denied
			}
			break;
		default: //Other permissions....
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}


	}

	/**
	 * instantiateItem returns the existing fragment, or creates one through getItem, and records a
	 * weak reference to it in the adapter. Indexes outside 0 to count-1 are ignored.
	 */
	private void updateFragmentAt(int index, boolean captionVisibility, boolean animate) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment f = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
			if (f != null) {
				f.setCaptionsVisible(captionVisibility, animate);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Same key as read in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsShown);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same value onCreate already read, before the superclass restores the view
			// state.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Supplies one viewer fragment per entry of the photo-files array. The fragments map lets the
	 * activity reach live pages; its weak references do not keep destroyed fragments alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps page position to a weak reference. It uses a HashMap, not a sparse array, and the
		 * matching lint warning is suppressed.
		 */
		@SuppressLint("UseSparseArrays")
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Read from resources on every call, so the page count always equals the number of
			// photo files.
			return getResources().getStringArray(R.array.Gallery220318_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;

			Resources r = getResources();
			if (r != null) {
				String[] photoFiles = r.getStringArray(R.array.Gallery220318_photo_files);
				String[] photoTitles = r.getStringArray(R.array.Gallery220318_photo_titles);
				String[] photoCaptions = r.getStringArray(R.array.Gallery220318_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// The three arrays are indexed by the same position, so they must be the same
					// length. The path prefix matches getPhotoPath, and the new page starts with
					// the current caption flag.
					f = PhotoViewerFragment.newInstance("Gallery220318/gallery_0/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, viewerSettings);
				}
			}
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clears the reference of a removed page so that the caption toggle skips it.
			WeakReference<Fragment> w = fragments.get(Integer.valueOf(position));
			if (w != null) {
				w.clear();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment f = (PhotoViewerFragment) obj;

				WeakReference<Fragment> w = fragments.get(Integer.valueOf(position));
				if (w != null) {
					w.clear();
				}
				// Replaces any earlier reference for this position with one to the fragment now in
				// use.
				fragments.put(Integer.valueOf(position), new WeakReference<Fragment>(f));
			}
			return obj;
		}
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps either unpinned detail style for its pinned counterpart; any other style passes
		// through unchanged.
		int detailOverridesResId = super.getDetailOverridesResId();

		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
		}

		return detailOverridesResId;
	}

	private Intent createShareChooser(int position) {
		if (shareEnabled) {
			// Returns null, and callers start nothing, when the share intent could not be built.
			Intent shareIntent = createShareIntent(position);
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				// The extension keeps its leading dot, for example ".png".
				final String photoExtension = photoPath.substring(photoPath.lastIndexOf("."));
				//get a cache file name
				String photoFileName = System.currentTimeMillis() + photoExtension;
				//file within the files dir from which the file provider will share
				File cacheFile = new File(getFilesDir(), photoFileName);
				//read photoPath assets into cacheFile
				try {
					InputStream is = getAssets().open(photoPath);
					byte[] buffer = new byte[1024];

					FileOutputStream fos = new FileOutputStream(cacheFile);
					int count;
					// Copies in 1 KB chunks until read returns 0 or -1.
					while ((count = is.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();
					//Create the Uri to share through the file provider
					Context context = getApplicationContext();
					// The provider authority is the package name followed by ".provider".
					Uri shareUri = FileProviderWrapper.getUriForFile(context, context.getPackageName() + ".provider", cacheFile);
					//grant read access to the shared uri
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
					return shareIntent;
				}
				catch (Exception e) {
					// Any failure during the copy or the URI lookup yields null, and no share
					// starts.
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Maps a page index to its asset path. For example, entry "a.jpg" at index 0 gives
	 * "Gallery220318/gallery_0/a.jpg". An out-of-range index gives "".
	 */
	private String getPhotoPath(int position) {
		Resources res = getResources();
		String[] photosInfo = res.getStringArray(R.array.Gallery220318_photo_files);

		if (position >= 0 && position < photosInfo.length) {
			if (photosInfo[position] != "") {
				return "Gallery220318/gallery_0/" + photosInfo[position];
			}
		}
		return "";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		Resources res = getResources();
		return res.getString(R.string.Gallery220318_activity_title);
	}

	private void setWallpaper(int position) {
		if (wallpaperEnabled) {
			// On API level 9 or later, or when PermissionHelper prefers the chooser, the image
			// goes through another app's "set as" screen; otherwise it is written directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
				setAsWallpaper(position);
			}
			else {
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					try {
						// Set before the write so that the wallpaper-changed broadcast triggers
						// the success toast; it is reset on failure.
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(photoPath);
						WallpaperManager.getInstance(Gallery220318_Content.this).setStream(inputStream);
						inputStream.close();
						getActivityTitleForAnalytics();
					}
					catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery220318_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Saves the page's image to the public Pictures folder, looks up or creates its media store
	 * entry, and offers that content URI to apps that accept attach-data. If no app accepts it,
	 * this shows PermissionHelper's fallback when one exists; otherwise it writes the wallpaper
	 * directly.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				// wallpaperEnabled is true at this point, so the saved file is named "wallpaper"
				// plus the extension.
				final Uri sourceUri = saveImageToPictures( position, wallpaperEnabled);
				final File sourceFile = new File(sourceUri.getPath());
				// Other apps receive a media store content URI rather than the raw file path.
				Uri contentUri = findMediaStoreUri(this, sourceFile);
				if (contentUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					final String mimeType = "image/*";
					intent.setDataAndType(contentUri, mimeType);
					intent.putExtra("mimeType", mimeType);

					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					// Needed to start the chooser as a new task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();

					try {
						startActivity(chooserIntent);
					}
					catch (ActivityNotFoundException ae) {
						// Reached when no installed app handles the attach-data chooser.
						if (PermissionHelper.hasFallback()) {
							PermissionHelper.showFallback(this);
						}
						else {
							try {
								if (photoPath != "") {
									try {
										wallpaperPending = true;
										InputStream inputStream = getResources().getAssets().open(photoPath);
										WallpaperManager.getInstance(Gallery220318_Content.this).setStream(inputStream);
										inputStream.close();
										getActivityTitleForAnalytics();
									}
									catch (IOException e) {
										wallpaperPending = false;
										Toast.makeText(Gallery220318_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException e) {

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up the image's row in the external media store by its path. A match such as _ID 42
	 * gives EXTERNAL_CONTENT_URI with "/42" appended. With no match, the method inserts a new row
	 * if the file exists; otherwise it returns null. The cursor is closed before returning.
	 */
	private static Uri findMediaStoreUri(Context context, File imageFile) {
		String canonicalPath;
		canonicalPath = imageFile.getAbsolutePath();
		Uri uri = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID, }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { canonicalPath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}

		else if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, canonicalPath);
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		// One listener handles both buttons; only the positive button starts the permission
		// request.
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).create().show();//show
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the fixed key "material" to the shared navigation helper.
		return helper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Parent activity class names come from the activity_000_classes resource array.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout must contain the pager and contentAdLayout ids that onCreate looks up.
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the same ad placement into the same area as onCreate.
		LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adArea, AdPlacements.CONTENT);
	}
}
