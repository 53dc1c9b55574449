/*
 * Shows a set of photos bundled in the app's assets as a swipeable pager, with actions to toggle
 * captions, share the current photo and set it as wallpaper. The nested adapter builds one viewer
 * fragment per entry of the photo file array and keeps weak references to them, so a caption
 * toggle can reach the pages that are still alive. Setting a wallpaper goes from a menu item
 * through a storage permission check to setWallpaper. That either streams the asset into
 * WallpaperManager or copies it to the public pictures folder, resolves a media store Uri and
 * offers an attach-data chooser. Sharing copies the asset to internal storage and hands out a file
 * provider Uri. Caption visibility survives recreation through the "CaptionState" bundle key, and
 * a wallpaper-changed receiver, registered in onCreate and unregistered in onDestroy, shows a
 * success toast only while wallpaperPending is set.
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

/**
 * Doubles as its own page change listener, so swipes and page selections can keep caption
 * visibility in sync across the visible pages.
 */
public class Gallery220350_Content extends MivorioActivity
	implements ViewPager.OnPageChangeListener
{
    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    static private NavigationHelper themeHelper = new NavigationHelper();

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once per instance; when false, the wallpaper menu entries are left out and both
     * wallpaper methods return at once.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    /**
     * Initial caption state for a fresh launch; when false, the captions options item is also
     * removed from the menu.
     */
    private boolean captionsDefault = true;
    /**
     * Set to 2 before a request so the rationale dialog's request carries the same code that
     * onRequestPermissionsResult checks for.
     */
    private int permissionRequestCode;

    public final class PhotoPagerAdapter
        extends FragmentStatePagerAdapter
    {
		public PhotoPagerAdapter(FragmentManager fm) {
		    super(fm);
        
		}
    
    	@Override
    	public Fragment getItem(int position) {
            String[] photoFiles = null;
            String[] photoTitles = null;
            String[] photoCaptions = null;

            Resources resources = getResources();
            if (resources != null) {
                photoFiles = resources.getStringArray(R.array.Gallery220350_photo_files);
                photoTitles = resources.getStringArray(R.array.Gallery220350_photo_titles);
                photoCaptions = resources.getStringArray(R.array.Gallery220350_photo_captions);
            }

            if (photoFiles != null && photoTitles != null && photoCaptions != null) {
    		    // The asset folder prefix must match getPhotoPath, e.g. entry "p.jpg" becomes
    		    // "Gallery220350/gallery_15/p.jpg"; the current captionsShown is passed so a newly
    		    // created page starts in the present caption state.
    		    return PhotoViewerFragment.newInstance("Gallery220350/gallery_15/" + photoFiles[position],
                                                       photoTitles[position],
                                                       photoCaptions[position],
                                                       captionsShown,
                                                       viewerSettings);
            }

            return null;
    	}
        
    	@Override
    	public int getCount() {
    		return getResources().getStringArray(R.array.Gallery220350_photo_files).length;
    	}

        
        // Fragments created by the adapter, tracked by position through weak references.
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Super returns the fragment already held for this position or creates one through
            // getItem; the map entry is replaced so it always points at the latest instance.
            // updateFragment also calls this to fetch the fragment at an index.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = fragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            super.destroyItem(container, position, obj);
            // Only the reference is cleared and the key stays in the map, so the caption loop in
            // onOptionsItemSelected gets null from it and skips that position.
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

    /**
     * Reacts to the system wallpaper-changed broadcast, but toasts only when this activity started
     * a direct set; clearing the flag keeps later changes made elsewhere silent.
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

    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a WallpaperManager stream is applied and reset to false when opening
     * or applying the asset throws IOException.
     */
    private boolean wallpaperPending = false;

    private Uri saveImage(int index, boolean isWallpaper) {
        String photoUrl = getPhotoPath(index);

        if (photoUrl == "") {
            return null;
        }

        File saveFile = null;
        String fileUrl = null;
        String subDirectory = "How to Draw Pokemons";
        String baseName;
        String defaultExt = ".jpg";
        String ext = defaultExt;

        Uri assetUri = Uri.parse(photoUrl);
        if (assetUri == null) {
            return null;
        }

        baseName = assetUri.getLastPathSegment();
        // The extension keeps its dot and comes from the last one, e.g. "a.b.jpg" gives ".jpg".
        ext = baseName.substring(baseName.lastIndexOf("."));

        // Wallpaper copies drop the original base name and keep only its extension.
        if (isWallpaper) {
            if (baseName != null && !"".equals(baseName)) {
                ext = baseName.substring(baseName.lastIndexOf("."));
            }
            else {
                ext = defaultExt;
            }
            baseName = "wallpaper";
        }
        else if (baseName == null || "".equals(baseName)) {
            baseName = "image";
            ext = defaultExt;
        }
        
        File saveDirectory;
		// FROYO and later use the public pictures directory; older builds assemble the same kind
		// of path from the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		    saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + subDirectory);
		}
		else {
            saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Draw Pokemons");
		}

		// Creates the subfolder and any missing parents before the free-name search runs against
		// it.
		if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
        }

        String dirUrl = saveDirectory.getAbsolutePath();
        if (dirUrl != null) {
            fileUrl = uniqueFileUrl(dirUrl, baseName, ext);
        }

        if (fileUrl != null) {
            assetUri = Uri.parse(fileUrl);
            if (assetUri != null) {
                String filePath = assetUri.getPath();
                saveFile = new File(filePath);
            }
        }
        else {
            assetUri = null;
        }

        // The copy comes before the scan broadcast so the scanner finds a complete file; an
        // IOException is only printed, and the Uri is returned either way.
        if (saveFile != null) {
            // Copy the file from the assets to the new location and attempt
            // to add it to the Android media store.
            String accessUrl = photoUrl;
            try {
                AssetFileDescriptor afd = getResources().getAssets().openFd(accessUrl);
                copyAsset(afd, saveFile);
            	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  assetUri));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return assetUri;
    }
	
	/**
	 * Looks up the media store row whose DATA column equals the file's absolute path and returns
	 * its content Uri, e.g. id 42 gives the images base Uri plus "/42". If there is no row but the
	 * file exists, it inserts one holding only the path and returns the new Uri; otherwise it
	 * returns null. The cursor is closed on each path.
	 */
	private static Uri getMediaUri(Context context, File file) {
        String url = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                           new String[]  {  MediaStore.Images.Media._ID  },
                                                           MediaStore.Images.Media.DATA + "=? ",
                                                           new String[] { url },
                                                           null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        }
        else if (file.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, url);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        return null;
	}

	
	private static String uniqueFileUrl(String dest, String baseName, String ext) {
	     String oneUpName = baseName + ext;
		 File saveFile = new File(dest, oneUpName);
		 int oneUp = 0;
		 while (saveFile.exists()) {
			 oneUp++;
			 oneUpName = baseName + oneUp + ext;
			 saveFile = new File(dest, oneUpName);
		 }

		 return "file://" + dest + File.separator + oneUpName;
	}

	/**
	 * With storage permission already granted, the current page is set as wallpaper at once;
	 * otherwise the request goes out with code 2, optionally after a rationale dialog, and the
	 * flow resumes in onRequestPermissionsResult.
	 */
	private void checkPermissionAndSetWallpaper() {
		permissionRequestCode = 2;

		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
				// The same listener serves both dialog buttons, so it requests permission only for
				// the positive button; cancel ends the flow.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery220350_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		// Only code 2 belongs to this activity; a denied or empty result ends the flow with no
		// message, and other codes go to the superclass.
		if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setWallpaper(pager.getCurrentItem());
            }
		}
		else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void updateFragment(int index, boolean showCaptions, boolean animate)
    {
        // The bounds check lets callers pass position + 1 on the last page without effect.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }

    }

    /**
     * Copies in 8 KB chunks through buffered streams until read returns -1; IOExceptions are
     * printed and rethrown to saveImage, and both streams are closed in finally.
     */
    private static void copyAsset(AssetFileDescriptor afd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int read;
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) != -1) {
            	out.write(buffer, 0, read);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
	// Display a rationale then call back to onRequestPermissionsResult if OK'd.
	private void showPermissionRationale(String msg, DialogInterface.OnClickListener callback) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.create()
			.show();
	}

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * During a swipe the current page and the next one are both on screen, so both are brought to
     * the current caption state without animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Someone has swiped the pager's ViewPager control.
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position)    {
        // Resets the pager's activeView before the newly selected page is refreshed.
        pager.activeView = null;
        updateFragment(position, captionsShown, false);
    }

    /**
     * Copies the asset into the app's files directory under a millisecond timestamp plus the
     * original extension, e.g. 12345 and ".png" give "12345.png". It then shares that copy through
     * a file provider Uri with authority packageName + ".provider" and a read grant. It returns
     * null when sharing is off, the path is empty or any step throws.
     */
    private Intent createShareIntent(int index) {
         Intent intent = null;

         if (shareEnabled) {
             intent = new Intent(Intent.ACTION_SEND);
             intent.setType("image/*");
             String photoUrl = getPhotoPath(index);
             if (photoUrl != "") {
                 String extension = photoUrl.substring(photoUrl.lastIndexOf("."));
                 String filename = System.currentTimeMillis() + extension;

                 File copyFile = new File(getFilesDir(), filename);
                 Uri shareUri = null;
                 try {
                     // copy the file to app's internal storage for sharing
                     InputStream in = getAssets().open(photoUrl);
                     // always overwrite
                     byte[] buffer = new byte[1024];
                     FileOutputStream fos = new FileOutputStream(copyFile);
                     int read;
                     // Reads up to 1024 bytes at a time and stops on 0 or end of stream.
                     while ((read = in.read(buffer, 0, 1024)) > 0) {
                         fos.write(buffer, 0, read);
                     }
                     fos.close();
                     in.close();

                     shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", copyFile);
                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                 }
                 catch (Exception e) {
                     intent = null;
                 }
            }
            else {
                intent = null;
            }
        }

        return intent;
    }

    /**
     * Wraps the share intent in a titled chooser; a null share intent yields null, which callers
     * check before starting an activity.
     */
    private Intent createShareChooser(int index) {
        Intent chooserIntent = null;

        if (shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return chooserIntent;
    }

    /**
     * Dispatches on group id, not item id: onCreateContextMenu adds wallpaper in group 1 and share
     * in group 3, each with item id 0. Handled groups return true even when the feature is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		int photoIndex = pager.getCurrentItem();
		if (photoIndex != -1)
		{
			switch (item.getGroupId())
			{
			    case 1:
			        if (wallpaperEnabled) {
                        checkPermissionAndSetWallpaper();
                    }
                    return true;
                case 2:
                    return true;
			    case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(photoIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
			        return true;
			    default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220350_activity_title);
        captionsShown = captionsDefault;
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
        // activity lifetime.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels, e.g. 32 px at density 2.0.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int startIndex = -1;
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            // -1 stands for a missing extra; the jump is made without animation so the first page
            // shown is already the requested one.
            if (startIndex != -1) {
                pager.setCurrentItem(startIndex, false);
            }
        }

        // onDelayedAdLoad repeats this same call for the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group ids, not item ids, tell the entries apart in onContextItemSelected.
		if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflated items are removed according to the flags; share is added in code with id
	    // R.id.share so onOptionsItemSelected can match it.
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
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy()
    {
    	// Undoes the registration made in onCreate.
    	super.onDestroy();
    	unregisterReceiver(wallpaperReceiver);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unhandled ids fall through to the superclass, whose result becomes the return value.
		boolean handled = true;

	    switch (item.getItemId())
	    {
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                break;
	        case R.id.captions:
                // Only the current page animates; other fragments still reachable through the weak
                // map switch instantly, and pages created later pick up captionsShown through
                // getItem.
                captionsShown = !captionsShown;
                int currentIndex = pager.getCurrentItem();
                updateFragment(currentIndex, captionsShown, true);

                // Update the other fragments the adapter still holds, without animation.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment heldFragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    if (ref != null) {
                        heldFragment = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)heldFragment;
                    if (i != currentIndex && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false /*animate*/);
                    }
                }

                break;
	        case R.id.set_as_wallpaper:
                checkPermissionAndSetWallpaper();
                break;
	        default:
	            handled = super.onOptionsItemSelected(item);
				break;
	    }
		
		return handled;
	}

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Sets the page at photoIndex as wallpaper, either directly or through setWallpaperViaIntent,
     * as the branch below decides.
     */
    private void setWallpaper(int photoIndex) {
        if (!wallpaperEnabled) {
            return;
        }

        // Below API 9, when storage permission is not available, the wallpaper is set directly
        // through the WallpaperManager. Otherwise the image is written from the assets to external
        // storage and offered through an attach-data chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.prefersChooser()) {
            String photoUrl = getPhotoPath(photoIndex);
            if (photoUrl != "") {
                try {
                    // Raised before setStream so the wallpaper-changed broadcast that follows
                    // finds it set and shows the success toast.
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(photoUrl);
                    WallpaperManager wpm = WallpaperManager.getInstance(this);
                    wpm.setStream(is);
                    is.close();
                    getActivityTitleForAnalytics();
                }
                catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        setWallpaperViaIntent(photoIndex);
    }

    /**
     * Saves the image to public storage and converts its file Uri to a media store content Uri,
     * which the attach-data chooser receives with read and write grants. NEW_TASK is added to the
     * chooser. If no activity can handle it, a PermissionHelper fallback is shown when one exists;
     * otherwise the asset is streamed straight into WallpaperManager.
     */
    private void setWallpaperViaIntent(int photoIndex) {
        if (!wallpaperEnabled) {
            return;
        }

        String photoUrl = getPhotoPath(photoIndex);
        if (photoUrl == "") {
            return;
        }

        // wallpaperEnabled is true here, since the method has already returned otherwise, so the
        // copy is saved under the wallpaper base name.
        Uri assetUri = saveImage(photoIndex, wallpaperEnabled);
        File photoFile = new File(assetUri.getPath());
        Uri photoUri = getMediaUri(this, photoFile);
        // A null Uri means the file was neither indexed nor found on disk, and nothing is offered.
        if (photoUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(photoUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();

            try {
                startActivity(chooserIntent);
            }
            catch (ActivityNotFoundException e)    {
                if (PermissionHelper.hasFallback()) {
                    PermissionHelper.showFallback(this);
                }
                else {
                    try {
                        if (photoUrl != "") {
                            try {
                                wallpaperPending = true;
                                InputStream is = getResources().getAssets().open(photoUrl);
                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                wpm.setStream(is);
                                is.close();
                                getActivityTitleForAnalytics();
                            }
                            catch (IOException f) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch (NullPointerException f) {
                        // Nothing to do
                    }
                }
            }
        }
    }

    /**
     * Returns the asset-relative path for an index inside the file array, e.g. index 0 with entry
     * "p.jpg" gives "Gallery220350/gallery_15/p.jpg"; out-of-range indexes give "".
     */
    private String getPhotoPath(int photoIndex) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery220350_photo_files);
        if ((photoIndex >= 0 && photoIndex < photoFiles.length) && photoFiles[photoIndex] != "") {
            return "Gallery220350/gallery_15/" + photoFiles[photoIndex];
        }
        return "";
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
	    if (savedState != null) {
	        // Uses the same key and default as onCreate, so a restore after recreation yields the
	        // state written by onSaveInstanceState.
	        captionsShown = savedState.getBoolean("CaptionState", true);
	    }
		super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (savedState != null) {
            // Written after super so the caption flag is stored next to the state the framework
            // saves.
            savedState.putBoolean("CaptionState", captionsShown);
        }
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

    @Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery220350_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
		setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" argument.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts, with or without
        // background image; any other style passes through unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

	/**
	 * Field initializers run in declaration order, so captionsDefault is already set when this
	 * copies it; onCreate assigns it again before use.
	 */
	private boolean captionsShown = captionsDefault;

    /**
     * Stays null until onCreate, which must run before the adapter builds any page since getItem
     * passes this to each fragment.
     */
    private ViewerSettings viewerSettings = null;

}
