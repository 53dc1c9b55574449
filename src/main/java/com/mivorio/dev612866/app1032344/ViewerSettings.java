/*
 * Holds a lazily built, process-wide ViewerSettings whose only value is the platform's short
 * animation time in milliseconds. getInstance is synchronized so concurrent first calls build a
 * single instance, and only the first call's context is read.
 */
package com.mivorio.dev612866.app1032344;

import android.content.Context;

import java.io.Serializable;

/**
 * What the photo pages take from the app's configuration: how long a caption takes to fade.
 */
public class ViewerSettings implements Serializable {
    private static ViewerSettings instance;

    final long captionAnimationMillis;

    private ViewerSettings(long captionAnimationMillis) {
        this.captionAnimationMillis = captionAnimationMillis;
    }

    public static synchronized ViewerSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ViewerSettings(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
        return instance;
    }
}
