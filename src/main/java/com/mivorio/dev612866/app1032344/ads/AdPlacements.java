/*
 * CONTENT is the only placement, for ads within a screen's content.
 */
package com.mivorio.dev612866.app1032344.ads;

/**
 * Where on a screen an ad is shown.
 */
public enum AdPlacements {
    CONTENT
}
