/*
 * Int codes for the moment an interstitial runs the action passed to showAdThen. They run from
 * before the availability check to after the ad has been shown or has failed, and MainActivity
 * passes ON_SHOWN_OR_FAILED.
 */
package com.mivorio.dev612866.app1032344;

/**
 * When an interstitial runs the action given to showAdThen.
 */
public final class ActionTiming {
    /** At once, before the ad's availability is checked. */
    public static final int BEFORE_CHECK = 0;
    /** Right after the availability check. */
    public static final int AFTER_CHECK = 1;
    /** Once the ad has been shown. */
    public static final int ON_SHOWN = 2;
    /** Once the ad has been shown or has failed. */
    public static final int ON_SHOWN_OR_FAILED = 3;

    private ActionTiming() {
    }
}
