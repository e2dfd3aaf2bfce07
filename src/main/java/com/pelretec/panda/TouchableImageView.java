package com.pelretec.panda;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * An ImageView that zooms with pinch and double tap, through PhotoView.
 */
public class TouchableImageView extends PhotoView {

    public TouchableImageView(Context context) {
        super(context);
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
