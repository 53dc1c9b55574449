/*
 * Subclasses answer a set of hook methods for layout, toolbar, detail theme and Up targets, and
 * onCreate calls them in a fixed order. The order is theme overlay, super.onCreate, layout,
 * toolbar, then the Up arrow. A static weak reference tracks the screen between onResume and
 * onPause, so reloadShownBanner can reach the front screen without keeping a finished one alive.
 * Up starts the first parent class name and finishes the current screen.
 */
package com.mivorio.dev612866.app1032344;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

/**
 * Base of every screen: lays out the screen through {@link #setContentView()}, sets up the
 * toolbar and Up navigation, and applies the detail theme overrides.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Points at the resumed screen or at nothing; it is weak so a destroyed activity can still be
     * collected.
     */
    private static WeakReference<MivorioActivity> shownActivity = new WeakReference<MivorioActivity>(null);

    /**
     * Decides whether Up is offered, from the name of the application's theme.
     */
    public static class NavigationHelper {
        /**
         * True when the last part of the application theme's name is {@code theme}, ignoring case
         * (the theme "AppTheme.Material" matches "material").
         */
        public boolean isParentReachable(Activity activity, String theme) {
            // Zero means the application declares no theme, and getResourceEntryName would throw
            // NotFoundException for it, hence the early false.
            int themeResId = activity.getApplicationInfo().theme;
            if (themeResId == 0) {
                return false;
            }
            String name = activity.getResources().getResourceEntryName(themeResId);
            // A name without a dot gives lastIndexOf -1, so the whole name is compared; "AppTheme"
            // matches "apptheme".
            return name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(theme);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay goes on before super.onCreate and before the layout is inflated, so inflated
        // views resolve their attributes from the detail style.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        shownActivity = new WeakReference<MivorioActivity>(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears only while the reference is still this screen, so a pause here never drops a
        // screen that has since become the shown one.
        if (shownActivity.get() == this) {
            shownActivity.clear();
        }
    }

    /**
     * Reloads the banner of the screen in front, if any, through its onDelayedAdLoad.
     */
    static void reloadShownBanner() {
        MivorioActivity activity = shownActivity.get();
        if (activity != null) {
            // Calls the activity's own onDelayedAdLoad; the base version does nothing, so screens
            // without a banner are unaffected.
            activity.onDelayedAdLoad();
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the activities that Up may return to; Up opens the first.
     */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The style applied over the theme of a detail activity.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Loads the screen's banner again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing parent instance by removing the
                // screens above it. finish() closes this screen even when no such instance
                // existed.
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items fall to the default handling, as does Up when it is not offered or no
        // parents are listed.
        return super.onOptionsItemSelected(item);
    }
}
