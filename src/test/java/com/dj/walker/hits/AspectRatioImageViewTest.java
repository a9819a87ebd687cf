/*
 * Checks how AspectRatioImageView measures itself around a 400x200 drawable. It covers each
 * aspectRatio mode inside a fixed 300x100 spec, a cap taken from the ancestor that relativeViewId
 * names and scaled by widthRatio, and no cap when no ancestor has that id. image() builds the view
 * from attribute strings, and measure() returns the size as text so each check is one assert.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The view's styleable attributes and its measuring from a 400x200 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * heightRatio is always 1.0 here, so only widthRatio changes the cap. The drawable's intrinsic
     * size sets the 2:1 ratio that every expected size is derived from.
     */
    private AspectRatioImageView image(String aspectRatio, String relativeViewId, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatio, aspectRatio)
                .addAttribute(R.attr.relativeViewId, relativeViewId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, "1.0")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures the image within 300x100 and gives its size as "WxH". */
    private static String measure(AspectRatioImageView view) {
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void eachModeSizesTheImageFromTheDrawablesAspectRatio() {
        // Within an exact 300 by 100: "width" keeps 300 and derives 300 / 2 = 150. "height" keeps
        // 100 and derives 200. "width|height" fits both bounds, and 200x100 is the largest 2:1
        // size inside 300x100.
        assertEquals("300x100", measure(image("none", "@id/scrollview", "1.0")));
        assertEquals("300x150", measure(image("width", "@id/scrollview", "1.0")));
        assertEquals("200x100", measure(image("height", "@id/scrollview", "1.0")));
        assertEquals("200x100", measure(image("width|height", "@id/scrollview", "1.0")));
    }

    @Test
    public void theNamedAncestorsSizeTimesItsRatioCapsTheImage() {
        AspectRatioImageView view = image("3", "@id/scrollview", "0.5");
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(app);
        // The view sits under an extra FrameLayout, so the ancestor that caps it is its
        // grandparent, not its direct parent.
        ancestor.addView(parent);
        parent.addView(view);

        // Within 1000x1000 the cap is 200x300 (half the ancestor's width): 200x100.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheImageUncapped() {
        AspectRatioImageView view = image("width", "@id/scrollview", "0.5");
        // Nothing in the activity's content has that id, so the result equals the uncapped "width"
        // case, 300x150.
        Robolectric.setupActivity(Activity.class).setContentView(view);
        assertEquals("300x150", measure(view));
    }
}
