/*
 * Shows a swipeable gallery of images bundled as app assets, with one fragment page for each entry
 * of a string-array resource, and lets the user toggle captions, share the current image or set it
 * as wallpaper. Page changes and the captions option push the shared captionsVisible flag into
 * live pages, which the adapter tracks by position through weak references. Sharing copies the
 * asset into private storage and hands it out through a file provider. Setting a wallpaper first
 * checks write-storage permission. It then either streams the asset into WallpaperManager or
 * exports it to a public Pictures subfolder and offers an attach-data chooser. A receiver,
 * registered in onCreate and unregistered in onDestroy, reports success when a wallpaper change
 * arrives while a direct set is pending.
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

public class Gallery220362_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Shared by all instances of the activity; isParentReachable consults it with the fixed key
	 * "material".
	 */
	private static NavigationHelper mivorioHelper = new NavigationHelper();
	/**
	 * When true, onCreate opens on the page index passed in the "index_position" intent extra.
	 */
	private boolean restoreIndexEnabled = true;
	int selectedIndex = -1;

	/**
	 * Evaluated once per instance; it gates the wallpaper menu entries, the context-menu entry and
	 * both wallpaper paths.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;

	/**
	 * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
	 * lives exactly as long as the activity.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager set and cleared on failure or after the toast, so
	 * wallpaper changes not started here stay silent.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Caption state applied to every page; restored from "CaptionState", saved in
	 * onSaveInstanceState and handed to each fragment created in getItem.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * Stays null until onCreate runs; getItem passes it to each new fragment.
	 */
	private ViewerSettings viewerSettings = null;

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	/**
	 * Set to 2 so the rationale callback requests with the same code that
	 * onRequestPermissionsResult tests for.
	 */
	private int permissionRequestCode;

	public Gallery220362_Content() {
		super();

	}

	private Uri exportPhoto(final int photoIndex, final boolean isWallpaper) {
		final String assetPath = getPhotoAssetPath(photoIndex);
		Uri resultUri = null;

		if (assetPath == "") {
			return resultUri;
		}

		Uri assetUri = Uri.parse(assetPath);

		if (assetUri != null) {
			File outputFile = null;
			String fileNameValue = assetUri.getLastPathSegment();
			// The extension keeps its dot and starts at the last one, so "a.b.jpg" gives ".jpg".
			String fileExtension = fileNameValue.substring(fileNameValue.lastIndexOf("."));

			if (isWallpaper) {
				if (fileNameValue != null && !"".equals(fileNameValue)) {
					fileExtension = fileNameValue.substring(fileNameValue.lastIndexOf("."));
					fileNameValue = "wallpaper";
				} else {
					fileNameValue = "wallpaper";
					fileExtension = ".jpg";
				}
			} else if (fileNameValue == null || "".equals(fileNameValue)) {
				fileNameValue = "image";
				fileExtension = ".jpg";
			}

			final File galleryDirectory;

			// FROYO and later use the public Pictures directory; earlier releases assemble the
			// same path under the external storage root by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				galleryDirectory =
						new File(
								Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_PICTURES), File.separator + "How to Draw Pokemons");
			} else {
				galleryDirectory =
						new File(
								Environment.getExternalStorageDirectory() +
										File.separator +
										"Pictures" + File.separator + "How to Draw Pokemons");
			}

			// mkdirs also creates any missing parent folders.
			if (!galleryDirectory.exists()) {
				galleryDirectory.mkdirs();
			}

			final String galleryDirectoryPath = galleryDirectory.getAbsolutePath();
			String photoFileUri = null;

			if (galleryDirectoryPath != null) {
				photoFileUri = buildUniqueFileUri(galleryDirectoryPath, fileNameValue, fileExtension);
			}

			if (photoFileUri != null) {
				resultUri = Uri.parse(photoFileUri);
				if (resultUri != null) {
					outputFile = new File(resultUri.getPath());
				}
			}

			if (outputFile != null) {
				try {
					// openFd needs the asset stored uncompressed in the package; otherwise it
					// throws an IOException, which is caught and logged below.
					copyAssetToFile(getResources().getAssets().openFd(assetPath), outputFile);
					// Asks the media scanner to index the new file so gallery apps and MediaStore
					// can see it.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return resultUri;
	}

	/**
	 * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
	 * returns its content Uri, for example EXTERNAL_CONTENT_URI/42 for row id 42. When no row
	 * matches and the file exists on disk, it inserts a row holding just that path. It returns
	 * null when nothing matches and the file is missing.
	 */
	private static Uri findOrInsertMediaUri(final Context context, final File imageFile) {
		Uri resultUri = null;
		int id = -1;

		String imgPath = imageFile.getAbsolutePath();
		ContentResolver cr = context.getContentResolver();
		String[] cols = new String[] { MediaStore.Images.ImageColumns._ID };
		String where = MediaStore.Images.Media.DATA + "=? ";
		String[] args = new String[] { imgPath };
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, args, null);

		// If several rows share the path, only the first one is used.
		if (cur != null && cur.moveToFirst()) {
			id = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			resultUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, imgPath);
				resultUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
        }
		// Closes the cursor on both the lookup and the insert branches before returning.
		if (cur != null) {
			cur.close();
		}
		return resultUri;
	}

	private static String buildUniqueFileUri(final String directory, final String fileName, final String fileExtension) {
		String resultId = null;

		String photoFileName = fileName + fileExtension;
		File photoFile = new File(directory, photoFileName);
		int index = 0;

		while (photoFile.exists()) {
			index++;
			photoFileName = fileName + index + fileExtension;
			photoFile = new File(directory, photoFileName);
		}

		resultId = "file://" + directory + File.separator + photoFileName;

		return resultId;
	}

	/**
	 * Both wallpaper menu routes end here. If write-storage permission is already granted, the
	 * wallpaper is applied to the current page at once. Otherwise the permission is requested,
	 * first behind a rationale dialog when the system advises one, and the answer comes back to
	 * onRequestPermissionsResult with code 2.
	 */
	private void ensureStoragePermission() {

		permissionRequestCode = 2;

		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// OK and Cancel share this listener; only OK requests the permission, so
						// Cancel leaves nothing pending.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery220362_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			applyWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * Pushes caption visibility into the fragment at photoIndex and ignores indices outside the
	 * adapter's range, such as i + 1 while dragging on the last page. instantiateItem returns the
	 * existing fragment for that position or creates one, and it also refreshes the adapter's
	 * weak-reference map.
	 */
	private void updateFragmentState(final int photoIndex, final boolean showCaptions, final boolean animate) {
		if (photoIndex >= 0 && photoIndex < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, photoIndex);
			if (fragment != null) {
				fragment.setCaptionsVisible(showCaptions, animate);
			}
		}
	}

	/**
	 * Streams the asset into destFile through an 8 KB buffer, replacing any earlier contents.
	 * IOExceptions are logged and rethrown to the caller, and both streams are closed in the
	 * finally block.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor assetFd, final File destFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			int read;
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destFile));
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int i) {
	}

	/**
	 * During a drag, page i and its right-hand neighbour can both be on screen, so both get the
	 * current caption state without animation.
	 */
	@Override
	public final void onPageScrolled(int i, float v, int positionOffsetPixels) {
		updateFragmentState(i, captionsVisible, false);
		updateFragmentState(i + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(final int position) {
		// Drops the pager's activeView left over from the previous page, then applies the caption
		// state to the newly selected page.
		viewPager.activeView = null;
		updateFragmentState(position, captionsVisible, false);
	}

	/**
	 * Handles every wallpaper-change broadcast but shows the success toast only while a direct set
	 * from this activity is pending; clearing the flag limits it to one toast per set.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {

		private WallpaperReceiver() {
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
						.show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Gallery220362_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Photo";
	}

	@Override
	protected boolean isParentReachable() {

		return mivorioHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Dispatches on the group ids added in onCreateContextMenu: Menu.FIRST is wallpaper and
	 * Menu.FIRST + 2 is share. These groups report the item as handled even when the feature is
	 * off; other groups, or a current index of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		final int currentItemIndex = viewPager.getCurrentItem();
		if (currentItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case Menu.FIRST:
				if (wallpaperEnabled) {
					ensureStoragePermission();
				}
				break;
			case Menu.FIRST + 1:
				break;
			case Menu.FIRST + 2:
				if (shareEnabled) {
					final Intent intent = createShareChooser(currentItemIndex);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Both buttons share one listener, so the callback must check which button was pressed.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener callback) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.create()
				.show();
	}

	/**
	 * Copies the asset into the app's private files directory under the current millisecond time
	 * plus the asset's extension, for example 1234.png. It exposes that file through
	 * FileProviderWrapper with the authority "<package>.provider" and grants read access on the
	 * intent. It returns null when sharing is off, when there is no asset path or when any
	 * exception occurs.
	 */
	private Intent buildShareIntent(final int photoIndex) {
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			final String assetPath = getPhotoAssetPath(photoIndex);

			if (assetPath != "") {
				final String fileExtension = assetPath.substring(assetPath.lastIndexOf("."));
				final String shareTitle = "" + System.currentTimeMillis() + fileExtension;
				final File shareFile = new File(getFilesDir(), shareTitle);
				final int BUFFER_SIZE = 1024;

				try {
					InputStream imageStream = getAssets().open(assetPath);

					byte[] buffer = new byte[BUFFER_SIZE];

					FileOutputStream outputStream = new FileOutputStream(shareFile);
					int readCount = 0;

					// Copies until read returns a count of 0 or less; -1 marks the end of the
					// stream.
					while ((readCount = imageStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
						outputStream.write(buffer, 0, readCount);
					}

					outputStream.close();
					imageStream.close();

					final Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
				} catch (Exception e) {
					return null;
				}

				return shareIntent;
			}
		}
		return null;
	}

	/**
	 * Wraps the send intent in a chooser titled share_using; a null from buildShareIntent is
	 * passed on, so callers skip startActivity.
	 */
	private Intent createShareChooser(final int photoIndex) {
		if (shareEnabled) {
			final Intent shareIntent = buildShareIntent(photoIndex);
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Maps an index to "Gallery220362/gallery_24/<entry>" from the photo_files array. For example,
	 * index 0 with entry "a.jpg" gives "Gallery220362/gallery_24/a.jpg". An out-of-range index or
	 * an empty entry gives "", and callers test for that instead of null.
	 */
	private String getPhotoAssetPath(final int photoIndex) {
		Resources resources = this.getResources();
		String path = "";
		String[] photoAssetFiles = resources.getStringArray(R.array.Gallery220362_photo_files);

		if (photoIndex >= 0 && photoIndex < photoAssetFiles.length && photoAssetFiles[photoIndex] != "") {
			path = "Gallery220362/gallery_24/" + photoAssetFiles[photoIndex];
		}

		return path;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery220362_activity_title);

		// Caption state is set before the adapter exists, so the first fragments from getItem
		// start with the restored value, which defaults to true if the key is absent.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		viewerSettings = ViewerSettings.getInstance(this);

		IntentFilter f = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, f);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at density 2.0 this is 32 px.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (restoreIndexEnabled) {

			int selectedIndex = -1;

			Bundle currentIntent = getIntent().getExtras();

			if (currentIntent != null) {
				selectedIndex = currentIntent.getInt("index_position", -1);
			}

			// setCurrentItem follows setAdapter so the index has pages to select; a missing extra
			// leaves the pager on page 0.
			if (selectedIndex != -1) {
				viewPager.setCurrentItem(selectedIndex, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	/**
	 * The group ids set here are the ones onContextItemSelected switches on.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			contextMenu.add(Menu.FIRST, Menu.NONE, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			contextMenu.add(Menu.FIRST + 2, Menu.NONE, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Removes the inflated captions and wallpaper items when those features are off, then adds a
	 * share item in code that is pinned to the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the same ad placement that onCreate requested.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; wallpaper broadcasts after this point reach no
		// toast.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.share:
				final int currentItemIndex = this.viewPager.getCurrentItem();
				Intent shareChooser = createShareChooser(currentItemIndex);
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;
			case R.id.captions:
				// Only the current page animates the change; the other live pages switch instantly
				// in the loop below.
				captionsVisible = !captionsVisible;
				int currentSlide = this.viewPager.getCurrentItem();
				updateFragmentState(currentSlide, captionsVisible, true);
				// Only fragments that are already alive are updated; no new pages are created here.
				for (int index = 0; index < this.pagerAdapter.getCount(); ++index) {
					Fragment cachedFragment = null;
					// Positions whose reference was cleared in destroyItem or collected give null
					// and are skipped.
					WeakReference<Fragment> fragmentRef = this.pagerAdapter.fragmentRefs.get(index);
					if (fragmentRef != null) {
						cachedFragment = fragmentRef.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
					if (index != currentSlide && fragment != null) {
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				// No wallpaperEnabled check is made here; onCreateOptionsMenu removes this item
				// when wallpaper is off.
				ensureStoragePermission();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Code 2 matches ensureStoragePermission. A denial does nothing, and other codes go to the
		// superclass.
		if (requestCode == 2) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(viewPager.getCurrentItem());
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Falls back to true when the bundle has no "CaptionState" key.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Writes the key that onCreate and onRestoreInstanceState read back.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps the two unpinned detail styles for their pinned counterparts; any other style id
		// passes through unchanged.
		int resID = super.getDetailOverridesResId();
		if (resID == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resID = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resID == R.style.DetailOverrides_UnpinnedNoImage) {
			resID = R.style.DetailOverrides_PinnedNoImage;
		}
		return resID;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/******************
	 *
	 * Set As Wallpaper
	 *
	 ******************/
	private void applyWallpaper(final int photoIndex) {
		// On GINGERBREAD and later, or when PermissionHelper prefers a chooser, the image goes
		// through launchSetAsWallpaper. Otherwise the asset is streamed straight into
		// WallpaperManager, and the pending flag lets the receiver confirm the change.
		if (wallpaperEnabled) {
			final boolean useSendIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser();

			if (!useSendIntent) {
				String filePath = getPhotoAssetPath(photoIndex);
				if (filePath != "") {
					try {
						// Set before setStream because the change broadcast can arrive as soon as
						// the new wallpaper is applied.
						wallpaperPending = true;

						InputStream imageStream = this.getResources().getAssets().open(filePath);

						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(imageStream);
						imageStream.close();

						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				launchSetAsWallpaper(photoIndex);
			}
		}
	}

	/**
	 * Exports the asset as a wallpaper file, resolves its MediaStore content Uri and offers an
	 * ACTION_ATTACH_DATA chooser. If no activity can start it, this shows PermissionHelper's
	 * fallback when one exists and otherwise sets the wallpaper directly. Nothing happens when the
	 * MediaStore lookup returns null.
	 */
	private void launchSetAsWallpaper(final int photoIndex) {
		if (wallpaperEnabled) {
			final String assetPath = getPhotoAssetPath(photoIndex);
			if (assetPath != "") {
				// wallpaperEnabled is true here, so the export is named "wallpaper" plus the
				// asset's extension.
				Uri outputUri = exportPhoto(photoIndex, wallpaperEnabled);
				Uri mediaUri = findOrInsertMediaUri(this, new File(outputUri.getPath()));
				if (mediaUri != null) {
					Intent attach = new Intent(Intent.ACTION_ATTACH_DATA);
					attach.setDataAndType(mediaUri, "image/*");
					attach.putExtra("mimeType", "image/*");
					// The grant flags let the chosen app open the content Uri.
					attach.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					final int titleStringId = R.string.set_as_chooser_title;
					Intent chooser = Intent.createChooser(attach, getString(titleStringId));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try {
						startActivity(chooser);
						return;
					} catch (ActivityNotFoundException e) {
						if (PermissionHelper.hasFallback()) {
							PermissionHelper.showFallback(this);
							return;
						}
						// No app handles the chooser: set the wallpaper directly.
						try {
							if (assetPath != "") {
								try {
									wallpaperPending = true;

									InputStream imageStream = this.getResources().getAssets().open(assetPath);

									WallpaperManager wm = WallpaperManager.getInstance(this);
									wm.setStream(imageStream);
									imageStream.close();

									getActivityTitleForAnalytics();
								} catch (IOException ioex) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
							return;
						} catch (NullPointerException ex) {
							return;
						}
					}
				}
			}
		}
	}


	/**
	 * FragmentStatePagerAdapter creates pages through getItem and destroys off-screen ones while
	 * keeping their saved state. fragmentRefs records which positions currently have a fragment,
	 * and its weak references let destroyed fragments be collected while the captions option walks
	 * the map.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public final int getCount() {
			// Reads the array on each call, so the page count always equals the number of
			// photo_files entries.
			Resources resources = Gallery220362_Content.this.getResources();
			String[] photoAssetFiles = resources.getStringArray(R.array.Gallery220362_photo_files);

			return photoAssetFiles.length;
		}

		@Override
		public final Fragment getItem(final int index) {
			Resources resources = getResources();

			if (resources != null) {
				String[] photoAssetFiles = resources.getStringArray(R.array.Gallery220362_photo_files);
				String[] photoAssetTitles = resources.getStringArray(R.array.Gallery220362_photo_titles);
				String[] photoAssetCaptions = resources.getStringArray(R.array.Gallery220362_photo_captions);

				if (photoAssetFiles != null && photoAssetTitles != null && photoAssetCaptions != null) {
					// The files, titles and captions arrays are indexed in parallel, so titles and
					// captions need at least as many entries as files.
					return PhotoViewerFragment.newInstance(
							"Gallery220362/gallery_24/" + photoAssetFiles[index],
							photoAssetTitles[index],
							photoAssetCaptions[index],
							captionsVisible,
							viewerSettings);
				}
			}

			return null;
		}

		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);
			// Clears the reference but keeps the map key, so the captions loop sees null for this
			// page.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(final ViewGroup container, final int position) {
			Object result = super.instantiateItem(container, position);
			if (result != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment) result;
				// Replaces any earlier reference for the position with the returned fragment,
				// whether it was reused or newly created.
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return result;
		}

	}
}
