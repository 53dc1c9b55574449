/*
 * Builds one gallery page from its arguments bundle: Glide loads the asset path into an ImageView,
 * and the title, caption and caption panel's starting visibility are set. The visibility flag
 * lives in the fragment, not only in the view. The arguments give its start, saved state overrides
 * it, and setCaptionsVisible updates it even while no view exists, so a page rebuilt later shows
 * the current choice. The ViewerSettings in the arguments supply the fade duration.
 */
package com.mivorio.dev612866.app1032344;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of a gallery: the photo from the app's assets, with its title and caption over it.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";
    private static final String ARG_SETTINGS = "settings";

    private boolean captionsVisible;
    private View captionPanel;

    /**
     * @param path the photo's path in the assets
     */
    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsVisible, ViewerSettings settings) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        // ViewerSettings is Serializable so it can be stored here; setCaptionsVisible reads it
        // back from the arguments.
        args.putSerializable(ARG_SETTINGS, settings);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        captionsVisible = getArguments().getBoolean(ARG_CAPTIONS_VISIBLE);
        if (savedInstanceState != null) {
            // After recreation the saved flag wins over the argument, which still holds the value
            // from when the page was first made.
            captionsVisible = savedInstanceState.getBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        captionPanel.setVisibility(captionsVisible ? View.VISIBLE : View.GONE);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_PATH))).into(photo);
        // A long press on the photo opens the activity's context menu.
        getActivity().registerForContextMenu(photo);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped together with the view so that setCaptionsVisible can tell there is no view to
        // update.
        captionPanel = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
    }

    /**
     * Shows or hides the title and caption, fading them when {@code animate} is set.
     */
    public void setCaptionsVisible(final boolean visible, boolean animate) {
        captionsVisible = visible;
        final View panel = captionPanel;
        // With no view only the flag changes; onCreateView applies it when the page is built
        // again.
        if (panel == null) {
            return;
        }
        // Cancelling drops any fade still running, and that fade's end action with it, so an older
        // fade cannot overwrite the state set now.
        panel.animate().cancel();
        if (!animate) {
            panel.setAlpha(1f);
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        ViewerSettings settings = (ViewerSettings) getArguments().getSerializable(ARG_SETTINGS);
        if (visible) {
            // A fade in starts from fully transparent; a fade out starts from the panel's current
            // alpha.
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
        }
        panel.animate().alpha(visible ? 1f : 0f).setDuration(settings.captionAnimationMillis).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Alpha returns to 1 after a fade out too, so the hidden panel is opaque when it
                // is next shown without animation.
                panel.setAlpha(1f);
                panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
