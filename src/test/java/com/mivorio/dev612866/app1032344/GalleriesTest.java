/*
 * Runs the launcher and every gallery under Robolectric. A tap on each launcher row must start
 * that row's gallery class. The gallery built from that intent must carry the row's title, three
 * pages starting at the first, and a loaded Glide photo. Its first page's title and caption must
 * come from its resource arrays.
 */
package com.mivorio.dev612866.app1032344;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleriesTest {

    /** Lays the launcher out, then taps row {@code row}; returns the intent that the tap started. */
    static Intent tapLauncherRow(MainActivity launcher, int row) {
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.gallery_list);
        // A height of 100000 px leaves room for every row, so a view holder exists for each of the
        // 26 positions. With less height, findViewHolderForAdapterPosition returns null for rows
        // off screen.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Runs what the click posted, including the interstitial's deferred start, before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Runs the main looper until Glide has put a drawable into the photo, or fails after 10 s. */
    static void awaitPhoto(ImageView photo) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Glide decodes off the main thread and sets the drawable through the main looper, so each
        // 10 ms sleep is followed by an idle to deliver it.
        while (photo.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("photo loaded", photo.getDrawable());
    }

    @Test
    public void photosAreDecodedAsGlideConfigurationSays() throws Exception {
        // setup() runs create, start and resume, so the first page's fragment already has its
        // view.
        Gallery220318_Content gallery = Robolectric.buildActivity(Gallery220318_Content.class).setup().get();
        ImageView photo = (ImageView) gallery.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.photo);
        awaitPhoto(photo);
        // The placeholders are opaque, which Glide's default decodes as RGB_565.
        assertEquals(android.graphics.Bitmap.Config.ARGB_8888,
                ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) photo.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void launcherListsEveryGalleryAndOpensEachWithItsPages() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.gallery_list);
        assertEquals(MainActivity.GALLERIES.length, list.getAdapter().getItemCount());
        for (int row = 0; row < MainActivity.GALLERIES.length; row++) {
            Intent intent = tapLauncherRow(launcher, row);
            assertEquals(MainActivity.GALLERIES[row].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<MivorioActivity> galleryClass = (Class<MivorioActivity>) MainActivity.GALLERIES[row];
            MivorioActivity gallery = Robolectric.buildActivity(galleryClass, intent).setup().get();
            // For a class in the app package, getShortClassName gives ".Gallery220318_Content".
            // Dropping the dot and "_Content" leaves "Gallery220318", the prefix of that gallery's
            // resource names.
            String prefix = intent.getComponent().getShortClassName().replace(".", "").replace("_Content", "");
            assertEquals(launcher.getString(MainActivity.GALLERY_TITLES[row]), gallery.getTitle().toString());

            // The arrays are looked up by name, so each gallery needs <prefix>_photo_titles and
            // <prefix>_photo_captions.
            String[] titles = gallery.getResources().getStringArray(gallery.getResources().getIdentifier(prefix + "_photo_titles", "array", gallery.getPackageName()));
            String[] captions = gallery.getResources().getStringArray(gallery.getResources().getIdentifier(prefix + "_photo_captions", "array", gallery.getPackageName()));
            ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
            // The prefix is the failure message, naming the gallery whose page count differs.
            assertEquals(prefix, 3, pager.getAdapter().getCount());
            assertEquals(0, pager.getCurrentItem());
            android.view.View page = gallery.getSupportFragmentManager().getFragments().get(0).getView();
            assertEquals(titles[0], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
            assertEquals(captions[0], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
            awaitPhoto((ImageView) page.findViewById(R.id.photo));
        }
    }
}
