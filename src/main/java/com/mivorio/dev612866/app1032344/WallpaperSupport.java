/*
 * Reads WallpaperManager through MivorioApplication's context; below Android N it never reports
 * wallpapers as disabled.
 */
package com.mivorio.dev612866.app1032344;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Whether this device lets the app set a wallpaper.
 */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /**
     * True when the device has no wallpaper or forbids setting it.
     */
    public static boolean isDisabled() {
        // isSetWallpaperAllowed exists only from API 24, so older devices are treated as allowing
        // wallpapers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getAppContext());
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }
}
