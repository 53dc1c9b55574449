/*
 * Shows a swipeable pager of photos taken from app assets listed in a string array, with a title
 * and caption for each page, and offers a captions toggle, sharing and set-as-wallpaper from both
 * the options and context menus. getPhotoPath turns a pager position into an asset path. Sharing
 * copies that asset into internal storage and exposes it through a file provider URI. Setting a
 * wallpaper first checks write-storage permission, then exports the asset to the public Pictures
 * folder, registers it in the media store and opens an attach-data chooser, with
 * WallpaperManager.setStream as the fallback. wallpaperPending is set just before a direct
 * wallpaper write, and a receiver for wallpaper-changed broadcasts clears it and shows a success
 * toast; onCreate registers that receiver and onDestroy unregisters it.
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

public class Gallery220342_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Holds the code the rationale dialog passes to requestPermissions;
	 * checkPermissionThenSetWallpaper sets it each time, so both request paths use 2 and land in
	 * the same onRequestPermissionsResult case.
	 */
	private int permissionRequestCode;

    private final static int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;

    protected boolean isDetailActivity() { return true; }

	/**
	 * Static, so all instances share it; it is used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
	int currentPosition = -1;

	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra.
	 */
	private boolean useIndexExtra = true;
	/**
	 * Read once at construction; it gates the wallpaper menu items and both wallpaper paths.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;

	private boolean captionsEnabledByDefault = true;
	private boolean captionsVisible = captionsEnabledByDefault;
	/**
	 * Assigned in onCreate before the adapter is created, and passed into each page fragment by
	 * getItem.
	 */
	private ViewerSettings viewerSettings = null;

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;

    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts; any other style passes
        // through unchanged.
        int superVal = super.getDetailOverridesResId();
        if (superVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        if (superVal == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;
        return superVal;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    public Gallery220342_Content () {
		// The receiver field is final, so it is created here; it is registered later, in onCreate.
		wallpaperReceiver = new WallpaperReceiver();
	}

	private Uri exportPhoto(int position, boolean isWallpaper) {
		String assetName = getPhotoPath(position);
		String fileName = "image";
		String fileExtension = ".jpg";

		if (assetName != "") {
			Uri assetUri = Uri.parse(assetName);
			String assetLeaf;
			Uri exportUri = null;
			File exportFile = null;

			if (assetUri != null) {
				assetLeaf = assetUri.getLastPathSegment();
				// Takes the extension from the last dot of the leaf, e.g. "cat.png" gives ".png".
				fileExtension = assetLeaf.substring(assetLeaf.lastIndexOf("."));
				if (isWallpaper) {
					fileName = "wallpaper";
					if (assetLeaf != null && !"".equals(assetLeaf)) {
						fileExtension = assetLeaf.substring(assetLeaf.lastIndexOf("."));
					}
				} else {
					if (assetLeaf != null && !"".equals(assetLeaf)) {
						fileName = assetLeaf;
						fileExtension = assetLeaf.substring(assetLeaf.lastIndexOf("."));
					}
				}

				File dirPath;
				// Below that API level the public-directory call is unavailable, so the else
				// branch builds the same path by hand under the external storage root.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
					dirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						File.separator + "How to Draw Pokemons");
				else
					dirPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
						"How to Draw Pokemons");
				// Creates the whole folder chain when missing, so the name probe and the output
				// stream have a parent directory.
				if (!dirPath.exists()) dirPath.mkdirs();

				String exportDir = dirPath.getAbsolutePath();
				if (exportDir != null) {
					String exportFullFileName = uniqueFileUri(exportDir, fileName, fileExtension);
					if (exportFullFileName != null) {
						exportUri = Uri.parse(exportFullFileName);
						if (exportUri != null) {
							exportFile = new File(exportUri.getPath());
						}
					}
				}

				if (exportFile != null) {
					// export the photo
					try {
						// AssetManager.openFd works only on assets stored uncompressed; otherwise
						// it throws an IOException, which is logged here.
						AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetName);
						copyAssetToFile(assetFd, exportFile);

						// alert the media scanner that it's there
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Returned whenever an export path was chosen, even if the copy threw.
			return exportUri;
		}
		return null;
	}

	/**
	 * Looks up a media-store image row whose DATA column equals the file's absolute path; if
	 * found, builds a content URI from its _ID (id 42 gives EXTERNAL_CONTENT_URI/42). Otherwise it
	 * inserts a row holding just the path, but only when the file exists. It returns null when
	 * neither happens.
	 */
	private static Uri findOrInsertMediaUri(Context context, File sourceFile) {
		String[] columns = {MediaStore.Images.Media._ID};

		String fileLocation = sourceFile.getAbsolutePath();
		ContentResolver resolver = context.getContentResolver();
		Uri mediaUri = null;

		// Check if it's already registered
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.MediaColumns.DATA + "=? ", new String[] { fileLocation }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int uriIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			int fileId = cursor.getInt(uriIndex);
			mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
		} else {
			// If not, register it
			if (sourceFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, fileLocation);
				mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		// Closes the cursor on both branches, including when the query found no row.
		if (cursor != null) {
			cursor.close();
		}
		return mediaUri;
	}

	private static String uniqueFileUri(String directory, String fileName, String extension) {
		String nameAppend = "";
		int count = 0;
		File testFile;
		String result;

		// Find a filename that doesn't already exist
		do {
			result = fileName + nameAppend + extension;
			testFile = new File(directory, result);
			count++;
			// count is incremented before use, so the second probe gets suffix "1".
			nameAppend = String.valueOf(count);
		} while (testFile.exists());

		// Create the file:// URI
		result = "file://" + directory + File.separator + result;
		return result;
	}

	/**
	 * Sets the wallpaper at once if permission is already granted. Otherwise it shows a rationale
	 * dialog when the system advises one, or requests directly, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionThenSetWallpaper() {
		permissionRequestCode = REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same listener is bound to both buttons, so only the positive
							// button requests; cancel just closes the dialog.
							if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery220342_Content.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							}
						}
					});
            } else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
				// The results array is empty when the request is interrupted; a denial does
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the page that is current when the grant arrives.
					setWallpaper(pager.getCurrentItem());
				}
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
			.create()
			.show();
	}

	/**
	 * Copies the asset into the app's private files directory as "<current millis><asset
	 * extension>" and shares it through FileProviderWrapper with authority package name +
	 * ".provider". It returns null when sharing is off, when the position has no asset, or when
	 * any exception occurs during the copy.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String assetName = getPhotoPath(position);

			if (assetName != "") {
				// photo asset names will contain the file extension, but when copied to the share
                // location, they'll receive names based on the time, so we'll want to keep the
                // file extension.
				String fileExtension = assetName.substring(assetName.lastIndexOf("."));
				String fileName = String.valueOf(System.currentTimeMillis()) + fileExtension;
				File file = new File(getFilesDir(), fileName);
				InputStream myInput;

				try {
					myInput = getAssets().open(assetName);
					byte[] buffer = new byte[1024];
					int length;
					FileOutputStream myOutput = new FileOutputStream(file);
					// Copies in 1 KB chunks until read returns zero or less.
					while ((length=myInput.read(buffer,0,1024))>0){
						myOutput.write(buffer, 0, length);
					}
					myOutput.close();
					myInput.close();

					Uri shareUri = FileProviderWrapper.getUriForFile(
                        this.getApplicationContext(),
                        getPackageName()+".provider",
                        file
                    );

					// Without the read grant, the receiving app could not open the content URI.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
				} catch (Exception ex) {
					shareIntent = null;
				}
				return shareIntent;
			}
		}
		return null;
	}

	/**
	 * A null share intent is passed on as null, so callers skip startActivity.
	 */
	private Intent createShareChooser(int position) {
		if (shareEnabled) {
			Intent shareIntent;
			shareIntent = createShareIntent(position);
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * A position outside the array or an empty entry yields "", which every caller treats as no
	 * photo. The "Gallery220342/gallery_7/" prefix matches the one in PhotoPagerAdapter.getItem,
	 * so the two must change together.
	 */
	private String getPhotoPath(int position) {
		String assetName;
		String[] fileNames = this.getResources().getStringArray(R.array.Gallery220342_photo_files);
		assetName = "";
		if (position >= 0 && position < fileNames.length) {
			String fileName = fileNames[position];
			if (fileName != "") {
				assetName = "Gallery220342/gallery_7/" + fileName;
			}
		}
		return assetName;
	}

	/**
	 * On Gingerbread and later, or when PermissionHelper.prefersChooser, it hands off to
	 * attachAsWallpaper; otherwise it streams the asset straight into WallpaperManager.
	 */
	private void setWallpaper(int position) {
		if (wallpaperEnabled) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || PermissionHelper.prefersChooser()) {
				attachAsWallpaper(position);
			} else {
				String assetName = getPhotoPath(position);
				if (assetName != "") {
					try {
						// Set before setStream so that the wallpaper-changed broadcast this write
						// triggers produces the success toast; the IOException branch resets it.
						wallpaperPending = true;
						InputStream assetStream = this.getResources().getAssets().open(assetName);
						WallpaperManager.getInstance(this).setStream(assetStream);
						assetStream.close();
						getActivityTitleForAnalytics();
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exports the photo under a "wallpaper" name, registers it in the media store for a content
	 * URI, and opens a "set as" chooser with ACTION_ATTACH_DATA. If no activity can handle it, it
	 * shows PermissionHelper's fallback when one exists; otherwise it writes the wallpaper
	 * directly, as setWallpaper does.
	 */
	private void attachAsWallpaper(int position) {
		if (wallpaperEnabled) {
			String assetName = getPhotoPath(position);

			if (assetName != "") {
				Uri imageUri = exportPhoto(position, wallpaperEnabled);

				// try to insert the file path in the media database, and get the
				// content:// URI of the entry we just created
				imageUri = findOrInsertMediaUri(this, new File(imageUri.getPath()));
				if (imageUri != null) {
					Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					attachIntent.setDataAndType(imageUri, "image/*");
					attachIntent.putExtra("mimeType", "image/*");
					// Grants read and write access on the content URI to whichever app the user
					// picks.
					attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException anfex) {
						if (PermissionHelper.hasFallback()) {
							PermissionHelper.showFallback(this);
							return;
						}
						try {
							if (assetName != "") {
								// As in setWallpaper, the pending flag is raised before the write
								// so the receiver can confirm it.
								wallpaperPending = true;

								InputStream assetStream = this.getResources().getAssets().open(assetName);
								WallpaperManager.getInstance(this).setStream(assetStream);
								assetStream.close();
								getActivityTitleForAnalytics();
							}
						} catch (NullPointerException npex) {
							// ignored
						} catch (IOException ioex) {
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Streams the descriptor's contents into the file through an 8 KB buffer until read returns
	 * -1. IOExceptions are logged and rethrown, and the finally block closes input, then output,
	 * rethrowing any close failure. The descriptor itself is not closed here.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
		InputStream input = null;
		OutputStream output = null;

		try {
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(assetFileDescriptor.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));

			while (true) {
				int readLen = input.read(buffer);
				if (readLen == -1) break;
				output.write(buffer, 0, readLen);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Set only on the direct-write paths, so the chooser path produces no success toast from the
	 * receiver.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver;

	/**
	 * Caption state is restored before the adapter is built, so the first fragments get the right
	 * visibility from getItem. The receiver registered here is paired with unregisterReceiver in
	 * onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery220342_activity_title);

		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabledByDefault;
		}

		viewerSettings = ViewerSettings.getInstance(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts a 16 dp page gap to pixels for the screen's density, e.g. 32 px at density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		// The activity listens to page changes itself so it can keep caption visibility in step
		// while swiping.
		pager.setOnPageChangeListener(this);

		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				// A missing extra yields -1, and the pager stays on page 0.
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				pager.setCurrentItem(position, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Defaults to visible when the key is absent.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// The key must match the one read in onCreate and onRestoreInstanceState.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same layout and placement used in onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// Captions and wallpaper items come from the inflated menu and are removed when disabled;
		// share is added in code as an always-shown action with an icon.
		if (menu != null) {
			if (!captionsEnabledByDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page animates the change; the other cached pages switch without
				// animation through the adapter's weak references. Pages with a cleared reference
				// are skipped, and pages created later get the flag through getItem.
				captionsVisible = !captionsVisible;
				final int currentPosition = pager.getCurrentItem();
				updateFragmentAt(currentPosition, captionsVisible, true);

				for (int position = 0; position < pagerAdapter.getCount(); position++) {
					Fragment cachedFragment = null;
					WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(position);
					if (weakRef != null) {
						cachedFragment = weakRef.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
					if (position != currentPosition && fragment != null) {
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				break;
			case R.id.set_as_wallpaper:
				checkPermissionThenSetWallpaper();
				break;
			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Menu items are told apart by group id (1 wallpaper, 3 share) while every item id is 0, so
	 * onContextItemSelected switches on the group.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int currentPosition = pager.getCurrentItem();

		if (currentPosition != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled)
						checkPermissionThenSetWallpaper();
					break;
				// Group 2 is consumed with no action.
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
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe, both the page being left and the next one get the current caption flag
		// without animation, so the incoming page already matches. An index past the last page is
		// ignored by updateFragmentAt.
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		updateFragmentAt(position, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * instantiateItem returns the existing fragment for the index or creates one, and records it
	 * in fragmentRefs as a side effect. An out-of-range index is ignored.
	 */
	private void updateFragmentAt(int index, boolean captionsVisible, boolean animate) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}

	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * An inner class, so it reads and clears the activity's wallpaperPending. A toast appears only
	 * when this activity raised the flag, so wallpaper changes made elsewhere are ignored.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Keeps weak references to page fragments by position, so the activity can reach live
	 * fragments without holding destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		@Override
		public Fragment getItem(int position) {
			// Builds each page from three parallel string arrays at the same index; titles and
			// captions need at least as many entries as photo files, because getCount uses the
			// files array.
			Resources resources = Gallery220342_Content.this.getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery220342_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery220342_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery220342_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					return PhotoViewerFragment.newInstance("Gallery220342/gallery_7/" + photoFiles[position],
						photoTitles[position], photoCaptions[position],
						captionsVisible, viewerSettings);
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			// The count is re-read from resources on every call.
			return Gallery220342_Content.this.getResources().getStringArray(R.array.Gallery220342_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			if (fragment != null) {
				PhotoViewerFragment fragmentItem = (PhotoViewerFragment) fragment;
				WeakReference<Fragment> weakRef = fragmentRefs.get(position);
				// The previous reference is cleared before it is replaced, so the map keeps one
				// reference per position.
				if (weakRef != null) weakRef.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(fragmentItem));
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The entry stays in the map but is cleared, so later lookups get null from get().
			WeakReference<Fragment> weakRef = fragmentRefs.get(position);
			if (weakRef != null) weakRef.clear();
		}
	}
}
