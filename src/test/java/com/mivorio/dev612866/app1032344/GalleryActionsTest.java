/*
 * Drives Gallery220318_Content under Robolectric through its menu, context menu, permission flow,
 * Up navigation and banner; some checks loop over every class in MainActivity.GALLERIES. setUp
 * resets shared state for each test: it empties FileProvider's static root cache and registers a
 * media provider under MediaStore.AUTHORITY. The media entries a gallery inserts can then be read
 * back from media. Tests set permissions, activity checking and wallpaper support on the shadows
 * before the activity is built or the menu item is clicked.
 */
package com.mivorio.dev612866.app1032344;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/** What a gallery screen does, on Gallery220318 started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActionsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private MediaStoreStandIn media;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has a files dir of its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // media.paths then lists, in order, the file path of each entry the gallery inserts.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private static void idle() {
        // Runs everything due within the next second of looper time, which is enough for posted
        // work and the caption fade to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ActivityController<Gallery220318_Content> start(android.os.Bundle extras) {
        Intent intent = new Intent(app, Gallery220318_Content.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(Gallery220318_Content.class, intent).setup();
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // The stream is closed even when reading fails.
            return stream.readAllBytes();
        }
    }

    private static void assertCaptions(Gallery220318_Content gallery, int visibility) {
        int pages = 0;
        for (Fragment page : gallery.getSupportFragmentManager().getFragments()) {
            // Only pages whose view the pager has built are checked; fragments kept without a view
            // are skipped.
            if (page.getView() != null) {
                assertEquals(visibility, page.getView().findViewById(R.id.caption_panel).getVisibility());
                pages++;
            }
        }
        // The pager keeps a neighbour built beside the current page: pages 0 and 1 at start, and 1
        // and 2 once on page 2. So at least two pages must have been checked.
        assertTrue(pages >= 2);
    }

    @Test
    public void captionsToggleOnEveryBuiltPageAndSurviveRecreation() {
        ActivityController<Gallery220318_Content> controller = start(null);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        idle();
        // One tap on captions hides the panel on every built page, not only the current one.
        assertCaptions(controller.get(), View.GONE);

        // recreate() saves and restores state; page 2 is then built fresh and must still come up
        // hidden.
        controller.recreate();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        idle();
        assertCaptions(controller.get(), View.GONE);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        idle();
        assertCaptions(controller.get(), View.VISIBLE);
    }

    @Test
    public void indexPositionExtraOpensThatPage() {
        android.os.Bundle extras = new android.os.Bundle();
        // "index_position" is the extra the gallery reads for its start page; 2 is the last of the
        // three pages.
        extras.putInt("index_position", 2);
        ViewPager pager = (ViewPager) start(extras).get().findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void shareOffersThePageThroughTheFileProvider() throws Exception {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putInt("index_position", 1);
        Gallery220318_Content gallery = start(extras).get();
        shadowOf(gallery).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name differs for each share, so the regex drops the last path segment and only
        // the authority and files/ directory are compared.
        assertEquals("content://com.mivorio.dev612866.app1032344.provider/files/", shared.toString().replaceAll("[^/]*$", ""));
        // Page 1 of this gallery is step2.png, one ahead of the zero-based index.
        assertArrayEquals(readAll(gallery.getAssets().open("Gallery220318/gallery_0/step2.png")),
                readAll(gallery.getContentResolver().openInputStream(shared)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shareFromTheMenuStartsNothingWhenThePhotoCannotBeCopied() throws Exception {
        // A plain file where the files dir should be: the copy that sharing makes there fails.
        File files = app.getFilesDir();
        // Both calls must succeed, or the test would run with a usable files dir.
        assertTrue(files.delete() && files.createNewFile());
        for (Class<?> galleryClass : MainActivity.GALLERIES) {
            MivorioActivity gallery = Robolectric.buildActivity((Class<MivorioActivity>) galleryClass).setup().get();
            // The menu item still reports that it was handled; what must not happen is a started
            // share.
            assertTrue(galleryClass.getSimpleName(), shadowOf(gallery).clickMenuItem(R.id.share));
            assertNull(galleryClass.getSimpleName(), shadowOf(gallery).getNextStartedActivity());
        }
    }

    @Test
    public void longPressOnThePhotoOffersWallpaperAndShare() {
        Gallery220318_Content gallery = start(null).get();
        View photo = gallery.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.photo);
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        photo.createContextMenu(menu);
        // A long press gives two entries: group 1 is the wallpaper entry and group 3 the share
        // entry, as the selections below show.
        assertEquals(2, menu.size());
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals(3, menu.getItem(1).getGroupId());

        assertTrue(gallery.onContextItemSelected(menu.getItem(1)));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
        assertTrue(gallery.onContextItemSelected(menu.getItem(0)));
        // Storage is not granted in this test, so choosing the wallpaper entry asks for the
        // permission instead of copying.
        assertArrayEquals(new String[] {STORAGE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void wallpaperAsksForStorageWithARationaleFirst() {
        Gallery220318_Content gallery = start(null).get();
        // With a rationale due, the first click only shows the dialog; the permission request
        // follows its positive button.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 2 is the request code the gallery uses for the storage request, which
        // onRequestPermissionsResult below answers.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Drains whatever the request started, so the null check below only sees what the denial
        // starts.
        shadowOf(gallery).getNextStartedActivity();

        // -1 is PackageManager.PERMISSION_DENIED, and a denial must start nothing.
        gallery.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {-1});
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void grantedWallpaperCopiesThePhotoAndOffersTheSetAsChooser() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Gallery220318_Content gallery = start(null).get();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "How to Draw Pokemons");

        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // Two clicks make two copies. The first is wallpaper.png; the second takes the next free
        // name, wallpaper1.png, instead of overwriting.
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        // Page 0 is step1.png, and its copy must hold the asset's exact bytes.
        assertArrayEquals(readAll(gallery.getAssets().open("Gallery220318/gallery_0/step1.png")),
                readAll(new java.io.FileInputStream(new File(folder, "wallpaper.png"))));
        assertTrue(new File(folder, "wallpaper1.png").exists());
        // Index 1 of media.paths is the second insert, the wallpaper1.png copy.
        assertEquals(new File(folder, "wallpaper1.png").getAbsolutePath(), media.paths.get(1));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The chooser read here belongs to the second click: its ATTACH_DATA points at media entry
        // 2, not at a file path.
        assertEquals(Uri.parse("content://media/external/images/media/2"), attach.getData());
    }

    @Test
    public void withNoAppForTheChooserTheWallpaperIsSetDirectlyAndToastedOnce() {
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, an intent that no activity resolves cannot be started. So
        // neither the set-as chooser nor the wallpaper picker is available, and the wallpaper goes
        // through WallpaperManager directly.
        shadowOf(app).checkActivities(true);
        Gallery220318_Content gallery = start(null).get();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Two change broadcasts, yet one toast: the success toast is shown once however many
        // broadcasts arrive.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoAppForTheChooserTheWallpaperPickerIsPreferredWhenThereIsOne() {
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).checkActivities(true);
        ComponentName picker = new ComponentName("com.example.wallpapers", "com.example.wallpapers.Picker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit intents resolve only to activities whose filter has CATEGORY_DEFAULT, so the
        // filter needs it for PermissionHelper.hasFallback to find the picker.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        Gallery220318_Content gallery = start(null).get();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
        // The picker is started and no bitmap reaches WallpaperManager, so the direct set was
        // skipped.
        assertNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wallpaperIsOfferedOnlyWhereTheDeviceAllowsIt() {
        for (boolean supported : new boolean[] {true, false}) {
            // Set on the shared WallpaperManager before each batch of activities. The false case
            // can only pass on SDK N or later, since below that WallpaperSupport.isDisabled always
            // returns false.
            shadowOf(WallpaperManager.getInstance(app)).setIsWallpaperSupported(supported);
            for (Class<?> galleryClass : MainActivity.GALLERIES) {
                Menu menu = new RoboMenu(app);
                Robolectric.buildActivity((Class<MivorioActivity>) galleryClass).setup().get().onCreateOptionsMenu(menu);
                assertEquals(galleryClass.getSimpleName(), supported, menu.findItem(R.id.set_as_wallpaper) != null);
                // The captions item is offered either way.
                assertNotNull(menu.findItem(R.id.captions));
            }
        }
    }

    @Test
    public void photoPathIsEmptyOutOfRange() throws Exception {
        // getPhotoPath is private, so it is reached by reflection.
        Method path = Gallery220318_Content.class.getDeclaredMethod("getPhotoPath", int.class);
        path.setAccessible(true);
        Gallery220318_Content gallery = start(null).get();
        assertEquals("Gallery220318/gallery_0/step3.png", path.invoke(gallery, 2));
        // Indexes outside 0..2 give an empty string rather than throwing, while index 2 maps to
        // step3.png.
        assertEquals("", path.invoke(gallery, 3));
        assertEquals("", path.invoke(gallery, -1));
    }

    @Test
    public void upReturnsToTheLauncher() {
        Gallery220318_Content gallery = start(null).get();
        // isParentReachable is protected, and the test can call it because it shares the package.
        assertTrue(gallery.isParentReachable());
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        // Up starts the launcher, the first parent class name, and finishes the gallery, as
        // MivorioActivity.onOptionsItemSelected does.
        assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void bannerIsLoadedAtStartAndReloadedOnDelayedLoad() {
        Gallery220318_Content gallery = start(null).get();
        LinearLayout adArea = (LinearLayout) gallery.findViewById(R.id.contentAdLayout);
        View first = adArea.getChildAt(0);
        assertNotNull(first);
        gallery.onDelayedAdLoad();
        // The reload replaces the banner view rather than adding a second one: one child, and a
        // different object from before.
        assertEquals(1, adArea.getChildCount());
        assertFalse(first == adArea.getChildAt(0));
    }
}
