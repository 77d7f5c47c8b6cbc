/*
 * Checks the 16:9 measuring rule on its own through ViewAspectRatioMeasurer and through a
 * LetterboxFixedView sized by its parent's constraints.
 */
package com.bradabex.iamhope;

import android.view.View.MeasureSpec;

import com.bradabex.iamhope.util.ViewAspectRatioMeasurer;
import com.bradabex.iamhope.view.LetterboxFixedView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class LetterboxTest extends RoboTest {

    private static final int EXACTLY = MeasureSpec.EXACTLY;
    private static final int AT_MOST = MeasureSpec.AT_MOST;

    private static String measure(int width, int widthMode, int height, int heightMode) {
        ViewAspectRatioMeasurer measurer = new ViewAspectRatioMeasurer(16.0 / 9.0);
        measurer.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return measurer.getMeasuredWidth() + "x" + measurer.getMeasuredHeight();
    }

    @Test
    public void viewTakesTheLargest16by9SizeItsParentAllows() {
        LetterboxFixedView view = new LetterboxFixedView(app);
        // An exact width of 320 with the height capped at 1000 gives 320 by 320*9/16 = 180.
        view.measure(MeasureSpec.makeMeasureSpec(320, EXACTLY), MeasureSpec.makeMeasureSpec(1000, AT_MOST));
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());
    }

    @Test
    public void measureRules() {
        // Two exact sizes are kept even though 320x100 is not 16:9.
        assertEquals("320x100", measure(320, EXACTLY, 100, EXACTLY));
        assertEquals("320x180", measure(320, AT_MOST, 1000, EXACTLY));
        // A height cap of 90 wins over the exact width: the width becomes 90*16/9 = 160.
        assertEquals("160x90", measure(320, EXACTLY, 90, AT_MOST));
        assertEquals("160x90", measure(0, MeasureSpec.UNSPECIFIED, 90, AT_MOST));
        // With both sides capped, the width bound gives 320x180, which fits under 1000.
        assertEquals("320x180", measure(320, AT_MOST, 1000, AT_MOST));
    }

    @Test
    public void sizesBeforeMeasureThrow() {
        try {
            // Reading a size before any measure call throws IllegalStateException.
            new ViewAspectRatioMeasurer(2).getMeasuredWidth();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
