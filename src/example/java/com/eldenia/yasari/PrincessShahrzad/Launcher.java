/*
 * The Host is made first so that both cache and audio services are bound before the screen starts,
 * and launch returns only once started services, loopers and background work have settled.
 * Everything printed or drawn therefore reflects the screen after its first loads have finished.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Audio521004 the way Android starts it, with its services hosted by Host, prints
 * what the screen shows and writes a screenshot to target/Audio521004.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws IOException {
        Audio521004 activity = new Host().launch().get();
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        // Only the rows the recycler has laid out as child views are printed, so a long list shows
        // just its visible part.
        ViewGroup list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
        }
        System.out.println("Player bar: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  ["
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + "]");
        View root = activity.getWindow().getDecorView();
        // setup has measured and laid out the decor view, so its width and height give the window
        // size; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File file = new File("target", "Audio521004.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * The parent is either a row view or the activity; the view found by the id must be a
     * TextView.
     */
    private static CharSequence text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Audio521004) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
