package com.pelretec.panda.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide: a grid cell takes its column's width for both sides.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
