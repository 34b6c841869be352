package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric provides the Android classes the view and frame need.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view showing a 200x100 drawable inside a 400x300 frame (the destination), measured at w x h. */
    private static String measure(String adjust, String widthRatio, String heightRatio, int w, int h) {
        // Built from attributes as a layout would; destination names the frame below by id.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.adjust, adjust)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.heightRatio, heightRatio)
                        .addAttribute(R.attr.destination, "@android:id/content")
                        .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable, so every result keeps its width twice its height.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id lets the view find the frame as its destination ancestor.
        frame.setId(android.R.id.content);
        // The destination size comes from these 400x300 params, not from the measured w x h.
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Exact specs force the frame, and so the view, to w x h before the aspect rule applies.
        frame.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * With ratios of 1 the only limit is the given size. Smaller ratios cap it at a share of
     * 400x300.
     */
    @Test
    public void followsTheDrawableAspectWithinTheDestination() {
        // width: the height follows the given width
        assertEquals("300x150", measure("width", "1", "1", 300, 500));
        // height: the width follows the given height
        assertEquals("160x80", measure("height", "1", "1", 300, 80));
        // both, unlimited: the largest size that fits
        assertEquals("1000x500", measure("width|height", "1", "1", 1000, 1000));
        // both, limited to a quarter of the destination's width and half its height: 100x150
        assertEquals("100x50", measure("width|height", "0.25", "0.5", 1000, 1000));
        // a wide limit lets the height bind: 400x75
        assertEquals("150x75", measure("width|height", "1", "0.25", 1000, 1000));
    }

    /**
     * text1 is not an ancestor, so the 0.25 ratio must not apply; the width stays 300, not 75.
     */
    @Test
    public void aDestinationThatIsNoAncestorLeavesTheSizeAlone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.widthRatio, "0.25")
                .addAttribute(R.attr.destination, "@android:id/text1")
                .build());
        activity.setContentView(view);
        // AT_MOST leaves the height free, so only the width shows whether the ratio applied.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
    }
}
