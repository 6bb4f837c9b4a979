package com.solvora.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This view is a square view which can contain any single views. Its height is measured with the width's spec.
 */

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
    	super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The width spec is passed for both dimensions, so the measured height always equals the width
     * and heightMeasureSpec is ignored.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    } 
}
