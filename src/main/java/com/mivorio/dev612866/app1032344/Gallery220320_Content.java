/*
 * Shows a swipeable, full-screen gallery of images that ship as app assets, listed in a
 * string-array resource, with one PhotoViewerFragment per entry carrying its title and caption.
 * Caption visibility is one activity-wide flag: it is saved across recreation, reapplied to the
 * visible pages as the user swipes, and pushed to every cached live fragment when toggled from the
 * menu. Sharing copies the current asset into private file storage and offers it through a
 * file-provider URI in a chooser. Setting a wallpaper first passes a write-storage permission
 * check, then copies the asset to a public pictures folder, registers it with MediaStore and
 * offers an attach-data chooser, with WallpaperManager as the last resort. A receiver registered
 * in onCreate and removed in onDestroy shows a success toast when a directly set wallpaper takes
 * effect.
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

public class Gallery220320_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so every instance of this activity shares it; only isParentReachable uses it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * One receiver per activity, so the object registered in onCreate is the same one unregistered
	 * in onDestroy.
	 */
	private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();

	/**
	 * Set to 2 before a permission request; onRequestPermissionsResult acts only on code 2.
	 */
	private int permissionRequestCode;

	/**
	 * Both pager fields are assigned in onCreate, and every menu, page and wallpaper method relies
	 * on that having happened.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int currentPosition = -1;

	// By default, we'll try to recover the index position. Customize this if you
	// don't need the pager to restore to the previous position.
	private boolean shouldRestorePosition = true;

	/**
	 * Read once when the activity is built; when false the wallpaper menu item and context entry
	 * are left out, and applyWallpaper and setAsWallpaper do nothing.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	/**
	 * Initial caption state when there is no saved state; false also removes the captions menu
	 * item.
	 */
	private boolean captionsDefault = true;

	// Flag to know if we're currently waiting for the "wallpaper set" message
	private boolean wallpaperPending = false;

	// Do we currently have captions visible?
	private boolean captionsVisible = captionsDefault;

	// Passed to each photo fragment
	private ViewerSettings captionHelper = null;


	/**
	 * Re-applies the current caption state, without animation, so a newly selected page matches
	 * the rest.
	 */
	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;

		updateFragmentAt(position, captionsVisible, false);
	}

	/**
	 * While dragging, the two pages on screen are position and position + 1, so both get the
	 * caption state; with 5 pages at position 4, the call for 5 fails the range check in
	 * updateFragmentAt and does nothing.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private Uri saveImageToGallery(int position, boolean isWallpaper) {
		// Save the unmodified file to public storage
		String imageUri = getImagePath(position);

		// Save to gallery
		if (imageUri == "") return null;
		Uri uri = Uri.parse(imageUri);
		if (uri == null) return null;
		String fileName = uri.getLastPathSegment();

		// The extension keeps its leading dot, taken from the last '.' in the segment.
		String extension = fileName.substring(fileName.lastIndexOf("."));

		if (isWallpaper) {
			if (fileName == null || "".equals(fileName)) {
				fileName = "wallpaper";
				extension = ".jpg";
			} else {
				extension = fileName.substring(fileName.lastIndexOf("."));
				fileName = "wallpaper";
			}
		} else {
			if (fileName == null || "".equals(fileName)) {
				fileName = "image";
				extension = ".jpg";
			}
		}

		File galleryImageFolder;
		int sdkVersion = Build.VERSION.SDK_INT;
		// From API level FROYO the public Pictures directory comes from the platform; older
		// versions build the same path under the external storage root.
		if (sdkVersion >= Build.VERSION_CODES.FROYO) {
			galleryImageFolder = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					File.separator + "How to Draw Pokemons");
		} else {
			galleryImageFolder = new File(Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ "Pictures"
					+ File.separator + "How to Draw Pokemons");
		}
		// Creates the folder and any missing parents before names are checked for uniqueness.
		if (!galleryImageFolder.exists()) {
			galleryImageFolder.mkdirs();
		}

		String galleryImageUri = guaranteeUniqueFileUri(galleryImageFolder.getAbsolutePath(), fileName, extension);

		File galleryImage = null;
		Uri galleryImageContentUri = null;
		if (galleryImageUri != null) {
			Uri galleryImageUriObject = Uri.parse(galleryImageUri);
			if (galleryImageUriObject != null) {
				galleryImage = new File(galleryImageUriObject.getPath());
				galleryImageContentUri = galleryImageUriObject;
			}
		}

		if (galleryImage != null) {
			try {
				// openFd needs the asset to be stored uncompressed in the package; otherwise it
				// throws IOException, which lands in the catch below.
				AssetFileDescriptor afd = this.getResources().getAssets().openFd(imageUri);
				copyAsset(afd, galleryImage);

				// Tells the media scanner about the new file so gallery apps can list it.
				this.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						galleryImageContentUri));

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return galleryImageContentUri;
	}

	/**
	 * Given an existing image, gets the corresponding row ID from MediaStore. If the image doesn't
	 * already exist, it is added to MediaStore.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		// The query is by _data field; if no row matches and the file exists, insert it to MediaStore
		String path = file.getAbsolutePath();
		ContentResolver resolver = context.getContentResolver();

		// Looks for a row whose DATA column equals the absolute path, fetching only _ID.
		Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]{path}, null);
		// On a match the row's content URI is the base images URI plus the id, so id 42 gives
		// ".../images/media/42".
		if (c != null && c.moveToFirst()) {
			int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
			c.close();
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return Uri.withAppendedPath(baseUri, String.valueOf(id));
		} else {
			if (c != null) {
				c.close();
			}
			// A missing file, for example after a failed copy, yields null, which setAsWallpaper
			// treats as "do nothing".
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				// Registers the existing file by its path alone; the returned URI points at the
				// new row.
				return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	private static String guaranteeUniqueFileUri(final String path, final String filenameWithoutExtension,
	                                             final String fileExtension) {
		String imageFileName = filenameWithoutExtension + fileExtension;
		File existingFile = new File(path, imageFileName);

		int imageCount = 0;
		while (existingFile.exists()) {
			imageCount++;
			imageFileName = filenameWithoutExtension + imageCount + fileExtension;
			existingFile = new File(path, imageFileName);
		}

		return "file://" + path + File.separator + imageFileName;
	}

	/**
	 * Applies the wallpaper at once only when write-storage permission is already granted.
	 * Otherwise it shows a rationale dialog whose OK button requests the permission, or requests
	 * it directly, and returns. The wallpaper is then applied from onRequestPermissionsResult.
	 */
	private void setWallpaperFromCurrent() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showDialog passes this listener to both buttons, so only the positive
						// button may trigger the request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery220320_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}

			return;
		}

		applyWallpaper(pager.getCurrentItem());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// The result arrays are empty when the request is interrupted, so length is
				// checked before reading them. On a grant, the page that is current at that moment
				// is used.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyWallpaper(pager.getCurrentItem());
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * instantiateItem returns the fragment already attached for the position, or creates one
	 * through getItem, and records it in fragmentRefs, so this call can create a fragment as well
	 * as update one.
	 */
	private void updateFragmentAt(int position, boolean showCaptions, boolean animate) {
		if ((position < 0) || (position >= pagerAdapter.getCount())) {
			return;
		}

		PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
		if (fragment != null) {
			fragment.setCaptionsVisible(showCaptions, animate);
		}
	}

	/**
	 * Title reported to analytics; several wallpaper paths call this and discard the result.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery220320_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Streams the asset to dstFile through an 8 KB buffer. An IOException is logged and rethrown,
	 * so saveImageToGallery's catch sees it. Both streams are closed in the finally block.
	 */
	private static void copyAsset(AssetFileDescriptor srcAssetFileDescriptor, File dstFile) throws IOException {

		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(srcAssetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dstFile));

			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Close both streams, whether or not the copy succeeded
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

	/**
	 * Turns the base class's unpinned detail styles into their pinned counterparts; any other
	 * style passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int result = super.getDetailOverridesResId();

		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}

		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The same listener serves both OK and Cancel; callers tell them apart by the which argument.
	 */
	private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog alertDialog =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.create();
		alertDialog.show();
	}

	/**
	 * Returns null when sharing is disabled, when the position has no image, or when any step of
	 * the copy throws. The asset is copied into getFilesDir under the current time in milliseconds
	 * plus its extension: at 123456 ms, "a/cat.png" becomes "123456.png". The authority string
	 * must match the file provider declared for this package. The read-grant flag lets the
	 * receiving app open the content URI.
	 */
	private Intent buildShareIntent(int currentPosition) {
		Intent intent = null;

		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			String imageUri = getImagePath(currentPosition);
			if (imageUri != "") {
				String extension = imageUri.substring(imageUri.lastIndexOf("."));
				String targetImageName = System.currentTimeMillis() + extension;

				// Create a temporary image
				File cacheDir = this.getFilesDir();
				File cacheImage = new File(cacheDir, targetImageName);

				// Copy asset into the temporary file
				try {
					InputStream inputStream = getAssets().open(imageUri);
					byte[] buffer = new byte[1024];
					FileOutputStream fileOutputStream = new FileOutputStream(cacheImage);

					int count;
					// Reads up to 1024 bytes at a time and stops once read returns 0 or less.
					while ((count = inputStream.read(buffer, 0, 1024)) > 0) {
						fileOutputStream.write(buffer, 0, count);
					}
					fileOutputStream.close();
					inputStream.close();


					final Uri fileUri =
							FileProviderWrapper.getUriForFile(getApplicationContext(),
									getPackageName() + ".provider",
									cacheImage);

					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				} catch (Exception e) {
					intent = null;
				}
			} else {
				intent = null;
			}
		}

		return intent;
	}


	/**
	 * Wraps the share intent in a titled chooser; null passes through so callers skip
	 * startActivity.
	 */
	private Intent createShareChooser(int currentPosition) {
		Intent target = null;

		if (shareEnabled) {
			Intent intent = buildShareIntent(currentPosition);
			if (intent != null) {
				target = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}

		return target;
	}

	/**
	 * Maps a pager position to an asset path by prefixing the folder, so an entry "c.jpg" becomes
	 * "Gallery220320/gallery_1/c.jpg"; an out-of-range position yields the empty string that
	 * callers test for.
	 */
	private String getImagePath(int position) {
		String result = "";

		String[] imageArray = getResources().getStringArray(R.array.Gallery220320_photo_files);
		if ((position >= 0) && (position < imageArray.length)) {
			if (imageArray[position] != "") {
				result = "Gallery220320/gallery_1/" + imageArray[position];
			}
		}

		return result;
	}

	/**
	 * On API level GINGERBREAD or newer, or when PermissionHelper.prefersChooser() is true, this
	 * hands off to the chooser flow. Otherwise it streams the asset straight into
	 * WallpaperManager.
	 */
	private void applyWallpaper(int currentPosition) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ||
					PermissionHelper.prefersChooser()) {
				setAsWallpaper(currentPosition);
			} else {
				// Otherwise set the wallpaper directly through WallpaperManager
				String imageUri = getImagePath(currentPosition);
				if (imageUri != "") {
					try {
						// Set before setStream so the wallpaper-changed broadcast finds it true
						// and shows the success toast; the catch resets it so a later unrelated
						// change shows no toast.
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(imageUri);
						WallpaperManager.getInstance(this).setStream(stream);
						stream.close();
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery220320_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Saves a copy named "wallpaper" to public storage, resolves its MediaStore URI, and offers an
	 * ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle it, the
	 * PermissionHelper fallback runs, or else the asset is streamed to WallpaperManager.
	 */
	private void setAsWallpaper(int currentPosition) {
		if (wallpaperEnabled) {
			String imageUri = getImagePath(currentPosition);
			if (imageUri != "") {
				// wallpaperEnabled is true inside this branch, so the copy is always saved under
				// the wallpaper name.
				Uri uri = saveImageToGallery(currentPosition, wallpaperEnabled);

				Uri editUri = findOrInsertMediaUri(this, new File(uri.getPath()));

				if (editUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(editUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// NEW_TASK lets the chooser start as its own task.
					Intent target =
							Intent.createChooser(intent, getString(R.string.set_as_chooser_title))
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try {
						startActivity(target);
					} catch (ActivityNotFoundException e) {
						// Runs only when no activity resolves the chooser intent.
						if (PermissionHelper.hasFallback()) {
							PermissionHelper.showFallback(this);
						} else {
							// Finally, failing all else, use the wallpaper APIs to set the wallpaper directly
							try {
								if (imageUri != "") {
									try {
										// Same pending-flag handling as in applyWallpaper, so the
										// receiver toasts only for this direct set.
										wallpaperPending = true;
										InputStream stream = getResources().getAssets().open(imageUri);
										WallpaperManager.getInstance(this).setStream(stream);
										stream.close();
										getActivityTitleForAnalytics();
									} catch (IOException ioe) {
										wallpaperPending = false;
										Toast.makeText(Gallery220320_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException innerException) {

							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * The caption flag and captionHelper are set before the adapter is created, because getItem
	 * passes both to each new fragment. The 16 dp page margin is converted to pixels, so density
	 * 2.0 gives 32 px. An "index_position" extra of -1, or no extras at all, leaves the pager on
	 * its first page; otherwise it jumps there without a smooth scroll.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery220320_activity_title);
		if (savedInstanceState != null) {
			// The "CaptionState" key and its default of true match onRestoreInstanceState and
			// onSaveInstanceState.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsDefault;
		}

		captionHelper = ViewerSettings.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the receiver only toasts while a wallpaper
		// set is pending.
		registerReceiver(wallpaperSetReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				16,
				getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// Restore the previous index position.
		if (shouldRestorePosition) {
			Bundle bundle = this.getIntent().getExtras();
			int positionIndex = -1;
			if (bundle != null) {
				positionIndex = bundle.getInt("index_position", -1);
			}

			if (positionIndex != -1) {
				pager.setCurrentItem(positionIndex, false);
			}
		}

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdPlacements.CONTENT);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the same key with the same default as onCreate, so both restore paths agree.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)  {
		super.onSaveInstanceState(outState);

		// Saves the flag under the key that both restore paths read.
		if (outState != null) {
			outState.putBoolean("CaptionState", captionsVisible);
		}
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

	/**
	 * Receives every wallpaper change, but toasts only when this activity set the wallpaper
	 * directly, then clears the flag so the toast appears once. The chooser path never sets the
	 * flag, so it gets no toast here.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * fragmentRefs maps a position to a weak reference to the last fragment instantiated there, so
	 * the captions toggle can reach live fragments without keeping them in memory. destroyItem
	 * clears the reference but leaves the map entry, and readers then get null from get().
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;

			Resources res = getResources();
			if (res != null) {
				String[] imageArray = res.getStringArray(R.array.Gallery220320_photo_files);
				String[] titleArray = res.getStringArray(R.array.Gallery220320_photo_titles);
				String[] captionArray = res.getStringArray(R.array.Gallery220320_photo_captions);

				if ((imageArray != null) && (titleArray != null)&& (captionArray != null)) {
					fragment = PhotoViewerFragment.newInstance(
							"Gallery220320/gallery_1/" + imageArray[i], titleArray[i], captionArray[i], captionsVisible, captionHelper);
				}
			}

			return fragment;
		}

		/**
		 * Re-reads the resource array on every call; the page count equals the number of
		 * photo_files entries.
		 */
		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.Gallery220320_photo_files).length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clear the cached reference
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object result = super.instantiateItem(container, position);

			// Cache instantiated fragments as weak references
			if (result != null) {
				PhotoViewerFragment instantiatedItem = (PhotoViewerFragment) result;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(instantiatedItem));
			}

			return result;
		}
	}

	/**
	 * Removes the captions and wallpaper items when their flags are off, and adds a share item
	 * with its icon, always shown as an action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Remove the captions menu item if captions are disabled
			if (captionsDefault == false) {
				menu.removeItem(R.id.captions);
			}
			// Disable the "set as wallpaper" menu item if it isn't enabled in the options
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Add the share menu item if it's enabled in the options
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.add(
					Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.captions:
				// Flips the flag and animates the current page, then updates every other cached
				// live fragment without animation. With pages 2, 3 and 4 alive and page 3 current,
				// pages 2 and 4 change directly; uncached pages pick up the flag when getItem
				// creates them or when a scroll reaches them.
				captionsVisible = !captionsVisible;
				int position = pager.getCurrentItem();
				updateFragmentAt(position, captionsVisible, true);

				// Make all other fragments match the visible state
				for (int offset = 0; offset < pagerAdapter.getCount(); ++offset) {
					Fragment cachedFragment = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(offset);
					if (ref != null) {
						cachedFragment = ref.get();
					}
					PhotoViewerFragment loopedFragment = (PhotoViewerFragment) cachedFragment;
					if ((offset != position) && (loopedFragment != null)) {
						loopedFragment.setCaptionsVisible(captionsVisible, false);
					}
				}

				processed = true;
				break;

			case R.id.set_as_wallpaper:
				// Goes through the permission check rather than straight to applyWallpaper.
				setWallpaperFromCurrent();
				processed = true;
				break;

			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				processed = true;
				break;

			default:
				processed = super.onOptionsItemSelected(item);
				break;
		}

		return processed;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" argument.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperSetReceiver);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The action is encoded in the group id (1 wallpaper, 3 share) while every item id is 0, which
	 * is why onContextItemSelected switches on the group.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// A position of -1 sends the item to the base class instead of handling it here.
		int currentPosition = pager.getCurrentItem();
		if (currentPosition != -1) {
			switch(item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						setWallpaperFromCurrent();
					}
					break;

				// Group 2 is consumed with no action and still reports true.
				case 2:
					break;

				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareChooser(currentPosition);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Reloads the same ad placement into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdPlacements.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
