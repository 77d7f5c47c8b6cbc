package com.bradabex.iamhope.util;

import android.view.View;

/**
 * Utility class that calculates the appropriate width and height for a View with
 * a fixed aspect ratio. The view may disregard the calculated values if it has
 * a default minimum size, or there are conflicting constraints from the parent
 * view.
 */
public class ViewAspectRatioMeasurer {
    /** The view's aspect ratio */
    private double aspectRatio;

    /** The measured width (null if measure() hasn't been run yet) */
    private Integer measuredWidth = null;
    /** The measured height (null if measure() hasn't been run yet) */
    private Integer measuredHeight = null;

    public ViewAspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Like the 3-argument {@code measure()} method, but uses the aspect ratio
     * given in the constructor rather than a custom provided one.
     */
    public void measure(int widthSpec, int heightSpec) {
        measure(widthSpec, heightSpec, aspectRatio);
    }

    /**
     * Run the measurements. These can then be retrieved later via
     * {@link #getMeasuredWidth()} and {@link #getMeasuredHeight()}.
     *
     * @param widthMeasureSpec Width measure spec (from {@code onMeasure()})
     * @param heightMeasureSpec Height measure spec (from {@code onMeasure()})
     * @param aspectRatio The view's aspect ratio
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
        int widthMode  = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // UNSPECIFIED means no limit, so MAX_VALUE lets the other dimension decide.
        int widthSize  = (widthMode == View.MeasureSpec.UNSPECIFIED)
                ? Integer.MAX_VALUE
                : View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = (heightMode == View.MeasureSpec.UNSPECIFIED)
                ? Integer.MAX_VALUE
                : View.MeasureSpec.getSize(heightMeasureSpec);

        // Both sizes exact: the parent's sizes are used as given and the ratio is not kept.
        if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
            measuredWidth  = widthSize;
            measuredHeight = heightSize;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            // Height exact: width follows from height, capped by the available width, and height
            // is then recomputed from it. Example: ratio 2, exact height 100, width at most 150
            // gives 150 x 75.
            measuredWidth = (int)Math.min(widthSize, heightSize*aspectRatio);
            measuredHeight = (int)(measuredWidth/aspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            // Width exact: height follows from width, capped by the available height. Example:
            // ratio 16/9 and exact width 320 give height 180 when 180 fits.
            measuredHeight = (int)Math.min(heightSize, widthSize/aspectRatio);
            measuredWidth = (int)(measuredHeight*aspectRatio);
        } else {
            // Neither size exact: fill whichever dimension runs out first. Casts truncate, so a
            // result can fall a pixel short of the exact ratio.
            if (widthSize > heightSize * aspectRatio) {
                measuredHeight = heightSize;
                measuredWidth = (int) (measuredHeight * aspectRatio);
            } else {
                measuredWidth = widthSize;
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }
    }

    /** Get the calculated width */
    public int getMeasuredWidth() {
        if (measuredWidth == null)
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        return measuredWidth;
    }

    /** Get the calculated height */
    public int getMeasuredHeight() {
        if (measuredHeight == null)
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        return measuredHeight;
    }
}
