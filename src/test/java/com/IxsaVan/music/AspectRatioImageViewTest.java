/*
 * Checks how AspectRatioImageView sizes itself from its adjust flags and from an optional cap tied
 * to an ancestor's width. measure builds the view from an attribute set, gives it a 2:1 drawable
 * and padding, places it under the given ancestor and measures it. The result is given as width x
 * height, so each case compares one string.
 */
package com.IxsaVan.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** The view as a layout inflates it from these attributes, with a 200x100 drawable and padding 10, measured in 320x320. */
    private static String measure(AttributeSet attributes, FrameLayout ancestor) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        ancestor.addView(view);
        // AT_MOST lets the view pick any size up to 320 in each direction, so the result shows its
        // own choice.
        int spec = MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void bothFlagsFitTheDrawableAndTheAncestorCapShrinksIt() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id is what the parentId attribute names. The ancestor is never laid out, so its 400
        // width comes from these layout params.
        ancestor.setId(R.id.main);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // With both flags and no cap, the width takes the full 320. The 300 left inside the
        // padding gives 150 at 2:1, and adding back 20 of padding gives 170.
        assertEquals("320x170", measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build(), ancestor));
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/main")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        // the cap: 0.5 of the 400 ancestor, less padding, is 180 wide
        assertEquals("200x110", measure(capped, ancestor));
        // in a window where no ancestor carries the id, the walk ends at the root and there is no cap
        FrameLayout unnamed = new FrameLayout(RuntimeEnvironment.getApplication());
        // Setting the layout as an activity's content gives it a window root, where the id search
        // stops.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unnamed);
        assertEquals("320x170", measure(capped, unnamed));
    }
}
