/*
 * Static answers about wallpaper fallbacks: the chooser is never forced, and the fallback is
 * whatever activity handles ACTION_SET_WALLPAPER, used only when the package manager resolves one.
 */
package com.mivorio.dev612866.app1032344;

import android.app.Activity;
import android.content.Intent;

/**
 * The ways to set a wallpaper besides the "set as" chooser.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    /**
     * Whether the "set as" chooser is used even below API 9, where it does not exist: it is not.
     */
    public static boolean prefersChooser() {
        return false;
    }

    /**
     * Whether an app other than the chooser's can set the wallpaper: the system's wallpaper picker.
     */
    public static boolean hasFallback() {
        // Needs MivorioApplication's context to be set; a null from resolveActivity means no
        // installed activity handles the picker intent.
        return pickerIntent().resolveActivity(MivorioApplication.getAppContext().getPackageManager()) != null;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void showFallback(Activity activity) {
        activity.startActivity(pickerIntent());
    }

    private static Intent pickerIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
