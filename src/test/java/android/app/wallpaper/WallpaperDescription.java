package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that SDK 35's android-all lacks: Robolectric 4.18.1's
 * WallpaperManager shadow names it in its method signatures, so without it WallpaperManager
 * cannot load under the tests. Nothing calls it.
 */
public final class WallpaperDescription {
}
