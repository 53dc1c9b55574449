/*
 * Base for interstitial-ad helpers. Subclasses report availability, loading and a timing state,
 * and showAdThen stores a follow-up action that runs either at once or when the ad is shown or
 * fails, depending on that state. The static fields are shared by every helper in the process; the
 * first constructor registers a local-broadcast receiver that records the audio item from a Paused
 * broadcast while pendingAudio is set. Static helpers store a random event count in private
 * preferences.
 */
package com.mivorio.dev612866.app1032344;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;

public abstract class InterstitialHelperBase {
    private Runnable pendingAction;
    boolean enabled = true;
    static boolean pendingAudio;
    static AudioServiceReceiver audioReceiver;
    static AudioItem lastAudioItem;
    static Context appContext;
    static LocalBroadcastManager localBroadcastManager;

    /**
     * The first helper made registers the audio service's receiver with the app's local
     * broadcasts, once for the process.
     */
    protected InterstitialHelperBase(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, new IntentFilter(""));
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = (intent != null) ? intent.getAction() : null;
            if ("".equals(actionString)) {
                // Enum.valueOf throws for a name that is not an ActionType constant.
                String action = intent.getStringExtra("");
                switch (AudioBroadcast.ActionType.valueOf(action)) {
                    case Paused:
                        if (pendingAudio) {
                            AudioItem audioItem = intent.getParcelableExtra("");

                            lastAudioItem = audioItem;
                            pendingAudio = false;
                        }
                        break;
                }
            }
        }
    }
    protected abstract boolean isAvailable();

    protected abstract boolean isLoading();

    protected abstract int getState();

    protected abstract void load();

    protected abstract boolean canShowAd();

    protected abstract boolean canShowAdIn(Activity activity);

    protected void onAdClosed() {
    }

    protected final void onAdShown() {
        int state = getState();
        // ON_SHOWN and ON_SHOWN_OR_FAILED both run the action once the ad shows. On failure, only
        // ON_SHOWN_OR_FAILED runs it, so with ON_SHOWN the action stays stored until another
        // showAdThen replaces it.
        if (state == ActionTiming.ON_SHOWN || state == ActionTiming.ON_SHOWN_OR_FAILED)
            runPendingAction();
        AdLoader.refresh();
    }

    protected final void onAdFailed() {
        int state = getState();
        if (state == ActionTiming.ON_SHOWN_OR_FAILED)
            runPendingAction();
        AdLoader.refresh();
    }

    private void runPendingAction() {
        if (pendingAction == null)
            return;

        Runnable action = pendingAction;
        // Cleared before running so the same action never runs twice, and an action that it
        // stores through showAdThen stays pending.
        pendingAction = null;
        action.run();
    }

    static int pickAndStoreEventCount(Context c) {
        // nextInt(3) yields 0 to 2, so the count is 2, 3 or 4.
        int count = 2 + new Random().nextInt(3);
        saveEventCount(c, count);
        return count;
    }

    static void saveEventCount(Context c, int count) {
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev612866.app1032344.interstitial", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interstitialAdEventCount", count);
        // apply writes in the background, so the saved count may land on disk after this returns.
        editor.apply();
    }

    /**
     * With BEFORE_CHECK the action runs before availability is even checked; with AFTER_CHECK, or
     * when no ad is available, it runs after the check. Otherwise it waits for onAdShown or
     * onAdFailed. Because runPendingAction clears the action before running it, it runs at most
     * once even if both branches fire. Returns whether an ad was available.
     */
    public final boolean showAdThen(Runnable action) {
        pendingAction = action;

        int state = getState();

        if (state == ActionTiming.BEFORE_CHECK) {
            runPendingAction();
            AdLoader.refresh();
        }

        boolean available = isAvailable();
        // Re-read after isAvailable, so a state change made during that call decides the second
        // branch.
        state = getState();
        if (!available || state == ActionTiming.AFTER_CHECK) {
            runPendingAction();
            AdLoader.refresh();
        }

        return available;
    }

}
