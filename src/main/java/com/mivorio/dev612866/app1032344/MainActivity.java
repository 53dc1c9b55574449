/*
 * Lists each gallery by its title string in a RecyclerView and opens that gallery's activity
 * through an Interstitial when a row is tapped. GALLERIES and GALLERY_TITLES are parallel arrays:
 * row n shows GALLERY_TITLES[n] and opens GALLERIES[n], and the row count comes from GALLERIES
 * alone. A tap goes from GalleryAdapter to openGallery and then to Interstitial.showAdThen, which
 * decides when the start happens. The base class sets the layout and toolbar before this onCreate
 * looks up the list.
 */
package com.mivorio.dev612866.app1032344;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the galleries by title; a tap opens one.
 */
public class MainActivity extends MivorioActivity {
    /**
     * Indexed by launcher row. An entry added here needs a title at the same index in
     * GALLERY_TITLES, or binding that row throws ArrayIndexOutOfBoundsException.
     */
    static final Class<?>[] GALLERIES = {
        Gallery220318_Content.class,
        Gallery220320_Content.class,
        Gallery220337_Content.class,
        Gallery220338_Content.class,
        Gallery220339_Content.class,
        Gallery220340_Content.class,
        Gallery220341_Content.class,
        Gallery220342_Content.class,
        Gallery220343_Content.class,
        Gallery220344_Content.class,
        Gallery220345_Content.class,
        Gallery220346_Content.class,
        Gallery220347_Content.class,
        Gallery220348_Content.class,
        Gallery220349_Content.class,
        Gallery220350_Content.class,
        Gallery220352_Content.class,
        Gallery220353_Content.class,
        Gallery220355_Content.class,
        Gallery220356_Content.class,
        Gallery220357_Content.class,
        Gallery220358_Content.class,
        Gallery220359_Content.class,
        Gallery220361_Content.class,
        Gallery220362_Content.class,
        Gallery220364_Content.class,
    };
    /**
     * Title string ids, one per GALLERIES entry and in the same order; both arrays hold 26
     * entries.
     */
    static final int[] GALLERY_TITLES = {
        R.string.Gallery220318_activity_title,
        R.string.Gallery220320_activity_title,
        R.string.Gallery220337_activity_title,
        R.string.Gallery220338_activity_title,
        R.string.Gallery220339_activity_title,
        R.string.Gallery220340_activity_title,
        R.string.Gallery220341_activity_title,
        R.string.Gallery220342_activity_title,
        R.string.Gallery220343_activity_title,
        R.string.Gallery220344_activity_title,
        R.string.Gallery220345_activity_title,
        R.string.Gallery220346_activity_title,
        R.string.Gallery220347_activity_title,
        R.string.Gallery220348_activity_title,
        R.string.Gallery220349_activity_title,
        R.string.Gallery220350_activity_title,
        R.string.Gallery220352_activity_title,
        R.string.Gallery220353_activity_title,
        R.string.Gallery220355_activity_title,
        R.string.Gallery220356_activity_title,
        R.string.Gallery220357_activity_title,
        R.string.Gallery220358_activity_title,
        R.string.Gallery220359_activity_title,
        R.string.Gallery220361_activity_title,
        R.string.Gallery220362_activity_title,
        R.string.Gallery220364_activity_title,
    };

    private Interstitial interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once per launcher and shared by every row. With ON_SHOWN_OR_FAILED, the gallery
        // start waits until the ad has been shown or has failed.
        interstitial = new Interstitial(this, ActionTiming.ON_SHOWN_OR_FAILED);
        // This runs after super.onCreate, which has already set the launcher layout through
        // setContentView(), so the list view exists here.
        RecyclerView list = (RecyclerView) findViewById(R.id.gallery_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new GalleryAdapter());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Opens the gallery at {@code position} through the interstitial.
     */
    void openGallery(int position) {
        // The intent is built before the ad, so the runnable only has to start it; position
        // indexes GALLERIES directly.
        final Intent intent = new Intent(this, GALLERIES[position]);
        interstitial.showAdThen(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        });
    }

    final class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_row, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row; the
            // row's root is cast to TextView when bound.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(GALLERY_TITLES[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not captured at bind time, so a
                    // holder reused for another row opens the row it now shows.
                    openGallery(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return GALLERIES.length;
        }
    }
}
