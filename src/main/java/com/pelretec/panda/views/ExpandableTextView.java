package com.pelretec.panda.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that toggles between the lines set with setMaxLines and its whole text, animating its
 * height over the animation duration. A toggle made while one runs does nothing.
 */
public class ExpandableTextView extends TextView {

    private int collapsedMaxLines = Integer.MAX_VALUE;
    private long animationDuration = 750L;
    private boolean expanded;
    private boolean animating;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (!expanded && !animating) {
            collapsedMaxLines = maxLines;
        }
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns whether an animation was started.
     */
    public boolean toggle() {
        if (animating) {
            return false;
        }
        animating = true;
        int startHeight = getHeight();
        final boolean expanding = !expanded;
        super.setMaxLines(expanding ? Integer.MAX_VALUE : collapsedMaxLines);
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, getMeasuredHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expanded = expanding;
                animating = false;
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
            }
        });
        animator.setDuration(animationDuration).start();
        return true;
    }
}
