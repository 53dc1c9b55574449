package com.mivorio.dev612866.app1032344;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivorio.dev612866.app1032344.ads.AdPlacements;

/**
 * Stand-in for the ad network's banner loader: there is no ad network here. It shows a plain
 * placeholder banner in the given layout, one at a time, and loads no ad.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacements placement) {
        if (adLayout == null) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        banner.setBackgroundResource(R.color.ad_banner);
        banner.setTextColor(0xFF212121);
        banner.setTag(placement);
        adLayout.removeAllViews();
        adLayout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reloads the banner of the screen in front.
     */
    public static void refresh() {
        MivorioActivity.reloadShownBanner();
    }
}
