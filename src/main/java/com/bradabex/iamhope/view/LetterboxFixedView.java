package com.bradabex.iamhope.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bradabex.iamhope.util.ViewAspectRatioMeasurer;

/**
 * A RelativeLayout held to 16:9 inside the space its parent offers. Children are measured against
 * the computed size.
 */
public class LetterboxFixedView extends RelativeLayout {
    // Fixed 16:9 aspect ratio kept by this view.
    private static final double VIEW_ASPECT_RATIO = 16.0 / 9.0;

    private ViewAspectRatioMeasurer varm = new ViewAspectRatioMeasurer(VIEW_ASPECT_RATIO);

    public LetterboxFixedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LetterboxFixedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterboxFixedView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth, measuredHeight;

        // Fit the view inside the available space while keeping the aspect ratio.
        if (varm != null) {
            varm.measure(widthMeasureSpec, heightMeasureSpec);

            measuredWidth = varm.getMeasuredWidth();
            measuredHeight = varm.getMeasuredHeight();

            // Both specs passed on are exact. This makes the layout and its children take the
            // fixed-ratio size rather than the parent's original limits.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
