/*
 * Tests when the interstitial runs a caller's action relative to the ad-availability check. It
 * uses a subclass whose availability is fixed and whose check and action both append to one shared
 * list. The run helper builds such an instance, calls showAdThen, then fires the failure and shown
 * callbacks as asked, and returns the list so each case can compare an exact order. Two further
 * tests go through MainActivity and through local audio broadcasts, reading shared preferences and
 * static fields of InterstitialHelperBase.
 */
package com.mivorio.dev612866.app1032344;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * Robolectric's application context, so the shared preferences and local broadcast manager
     * read here are the ones the code under test reaches through the same application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** An interstitial whose ad availability the test sets; it records when the action and the check run. */
    private static final class ScriptedInterstitial extends InterstitialHelperBase {
        final int timing;
        final boolean available;
        /**
         * Supplied by the caller of the constructor, so run can read the recorded order after
         * showAdThen and the callbacks are done.
         */
        final List<String> events;

        ScriptedInterstitial(Context context, int timing, boolean available, List<String> events) {
            super(context);
            this.timing = timing;
            this.available = available;
            this.events = events;
        }

        /**
         * Only the availability query records itself, so each "check" in a list marks exactly one
         * call of isAvailable.
         */
        @Override protected boolean isAvailable() { events.add("check"); return available; }
        @Override protected boolean isLoading() { return false; }
        @Override protected int getState() { return timing; }
        @Override protected void load() { }
        @Override protected boolean canShowAd() { return available; }
        @Override protected boolean canShowAdIn(Activity activity) { return available; }
    }

    private List<String> run(int timing, boolean available, boolean shown, boolean failed) {
        final List<String> events = new ArrayList<>();
        ScriptedInterstitial interstitial = new ScriptedInterstitial(context, timing, available, events);
        // The return value must equal the fixed availability, whatever the timing.
        assertEquals(available, interstitial.showAdThen(new Runnable() {
            @Override
            public void run() {
                events.add("action");
            }
        }));
        if (failed) {
            interstitial.onAdFailed();
        }
        if (shown) {
            // Fired twice so that a list holding one action shows a second shown callback does not
            // repeat it.
            interstitial.onAdShown();
            interstitial.onAdShown();
        }
        return events;
    }

    @Test
    public void launcherOpensTheGalleryThroughTheInterstitial() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = GalleriesTest.tapLauncherRow(launcher, 1);
        assertEquals(Gallery220320_Content.class.getName(), opened.getComponent().getClassName());
        // The tap should leave a fresh event count in the interstitial's preferences, and the test
        // accepts only a count of 2 to 4 before the next ad.
        int count = context.getSharedPreferences("com.mivorio.dev612866.app1032344.interstitial", Context.MODE_PRIVATE)
                .getInt("interstitialAdEventCount", 0);
        assertTrue("events before the next ad: " + count, count >= 2 && count <= 4);
    }

    @Test
    public void showAdThenRunsTheActionOnceAtItsTiming() {
        // Worked cases: ON_SHOWN with a failure and no shown callback gives just [check], while
        // ON_SHOWN_OR_FAILED with the same failure also runs the action; with no ad available,
        // ON_SHOWN still ends with the action exactly once.
        assertEquals("[action, check]", run(ActionTiming.BEFORE_CHECK, true, true, false).toString());
        assertEquals("[check, action]", run(ActionTiming.AFTER_CHECK, true, true, false).toString());
        assertEquals("[check, action]", run(ActionTiming.ON_SHOWN, false, true, false).toString());
        assertEquals("[check]", run(ActionTiming.ON_SHOWN, true, false, true).toString());
        assertEquals("[check, action]", run(ActionTiming.ON_SHOWN, true, true, false).toString());
        assertEquals("[check, action]", run(ActionTiming.ON_SHOWN_OR_FAILED, true, false, true).toString());
    }

    @Test
    public void audioReceiverKeepsAPauseOnlyWhilePending() {
        // Constructed only for what its constructor sets up; the instance itself is not kept.
        new ScriptedInterstitial(context, ActionTiming.AFTER_CHECK, false, new ArrayList<String>());
        Intent paused = new Intent("").putExtra("", AudioBroadcast.ActionType.Paused.name());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);

        AudioItem earlier = new AudioItem();
        // These fields are static and outlive a single test, so both are set before each
        // broadcast.
        InterstitialHelperBase.lastAudioItem = earlier;
        InterstitialHelperBase.pendingAudio = false;
        // sendBroadcastSync delivers to the receivers before returning, so the assertion right
        // after sees the outcome.
        broadcasts.sendBroadcastSync(paused);
        assertSame(earlier, InterstitialHelperBase.lastAudioItem);

        // With a pause pending, the same broadcast replaces the remembered item with a different
        // object and clears the flag.
        InterstitialHelperBase.pendingAudio = true;
        broadcasts.sendBroadcastSync(paused);
        assertNotSame(earlier, InterstitialHelperBase.lastAudioItem);
        assertFalse("the first pause ends the wait", InterstitialHelperBase.pendingAudio);
    }
}
