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
    static final Class<?>[] GALLERIES = {
        Gallery220318_Content.class,
    };
    static final int[] GALLERY_TITLES = {
        R.string.Gallery220318_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    void openGallery(int position) {
        startActivity(new Intent(this, GALLERIES[position]));
    }

    final class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_row, parent, false);
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(GALLERY_TITLES[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
