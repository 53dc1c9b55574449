/*
 * Builds MainActivity, lays its window out at a fixed 1080 by 1920, prints the title and list
 * rows, and draws the same view into a bitmap of that size, so the PNG matches the printed layout.
 */
package com.mivorio.dev612866.app1032344;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: opens the launcher, prints the gallery titles
 * that it lists and writes its screen to target/launcher.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // visible() shows the activity's window, so its decor view is attached before it is
        // measured and drawn.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View screen = launcher.getWindow().getDecorView();
        // Measuring and laying out by hand gives the views their size; the list then holds as
        // children only the rows laid out into that height, so rows below the screen are not
        // printed.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.gallery_list);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to TextView, so a row of any other view type would fail the run.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws and the run fails.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/launcher.png");
    }
}
