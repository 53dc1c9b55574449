/*
 * Keeps the application context in a static field from onCreate on, for code without a context
 * such as WallpaperSupport and PermissionHelper; before onCreate it is null.
 */
package com.mivorio.dev612866.app1032344;

import android.app.Application;
import android.content.Context;

public class MivorioApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
