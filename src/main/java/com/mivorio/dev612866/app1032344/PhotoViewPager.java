/*
 * A ViewPager with one package-visible field, activeView, that galleries set and clear. Both
 * constructors only pass through, so the pager can be built in code or from a layout.
 */
package com.mivorio.dev612866.app1032344;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The gallery's pager. {@link #activeView} holds the view a page interaction is aimed at; the
 * galleries clear it when another page is selected.
 */
public class PhotoViewPager extends ViewPager {
    View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
