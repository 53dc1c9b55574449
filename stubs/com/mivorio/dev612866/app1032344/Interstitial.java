package com.mivorio.dev612866.app1032344;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad network's interstitial: there is no ad network here, so no ad is ever
 * loaded or shown. It counts the events before an ad is due as the real one does, and when one
 * is due it has none, so showAdThen runs its action after the check.
 */
public class Interstitial extends InterstitialHelperBase {
    private final Context context;
    private final int timing;

    /**
     * @param timing when showAdThen runs its action: an {@link ActionTiming} constant
     */
    public Interstitial(Context context, int timing) {
        super(context);
        this.context = context.getApplicationContext();
        this.timing = timing;
    }

    /**
     * Each call is an event. Once the stored count of events has run down, an ad is due and a new
     * count is picked; the ad is available only if one could be shown.
     */
    @Override
    protected boolean isAvailable() {
        int count = context.getSharedPreferences("com.mivorio.dev612866.app1032344.interstitial", Context.MODE_PRIVATE)
                .getInt("interstitialAdEventCount", 0);
        if (count > 1) {
            saveEventCount(context, count - 1);
            return false;
        }
        pickAndStoreEventCount(context);
        return count == 1 && canShowAd();
    }

    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected int getState() {
        return timing;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean canShowAd() {
        return false;
    }

    @Override
    protected boolean canShowAdIn(Activity activity) {
        return false;
    }
}
