/*
 * A LinearLayout that animates its own height to show or hide its content. Collapsing animates the
 * layout-params height from the current measured height down to zero and then sets GONE. Expanding
 * sets VISIBLE, measures the content's natural height and animates from zero up to it. Two flags,
 * expanded and animating, gate every call so only one animation runs at a time, and onMeasure
 * reads the same flags to force a zero height while collapsed.
 */
package com.pelretec.panda.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

public class CollapsableLinearLayout extends LinearLayout {

    /**
     * True while the content is shown. It changes at the end of each animation, or directly
     * through setExpanded, which neither animates nor changes visibility.
     */
    private boolean expanded = true;
    private long animationDuration = 750L;
    /**
     * Set for the whole run of an animation. While it is true, both expand and collapse calls
     * return false, and onMeasure keeps the incoming height spec.
     */
    private boolean animating;
    private TimeInterpolator expandInterpolator = new AccelerateDecelerateInterpolator();
    private TimeInterpolator collapseInterpolator = new AccelerateDecelerateInterpolator();

    public CollapsableLinearLayout(Context context, @Nullable AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CollapsableLinearLayout(Context context) {
        this(context, null);
    }

    public CollapsableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * When collapsed and idle, the height spec is replaced by an exact zero, so the layout takes
     * no vertical space even if its visibility is not GONE. During an animation the normal spec is
     * kept, so the animated layout-params height shows through.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, (expanded || animating) ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
    }

    /**
     * Returns false and does nothing while an animation runs, since both branches check the
     * animating flag.
     */
    public boolean toggleGone() {
        return expanded ? collapseToGone() : expandFromGone();
    }

    public boolean expandFromGone() {
        if (!expanded && !animating) {
            animating = true;

            setVisibility(View.VISIBLE);
            // Measures with the current width fixed and the height unbounded to find the content's
            // natural height. animating is set first so that onMeasure passes this unbounded spec
            // through instead of forcing zero.
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int finalHeight = getMeasuredHeight();

            // For a natural height of 300 px, the update listener writes heights from 0 up to 300
            // over the duration, which defaults to 750 ms.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    // The cast assumes the parent supplies LinearLayout.LayoutParams. Each update
                    // sets a fixed pixel height and re-applies the params to trigger a new layout
                    // pass.
                    LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                    layoutParams.height = (int) animation.getAnimatedValue();
                    setLayoutParams(layoutParams);
                }
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                // The flags are reset only here, and ValueAnimator calls this both on normal end
                // and after cancel, so either way later toggles are unlocked.
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    expanded = true;
                    animating = false;
                }
            });

            valueAnimator.setInterpolator(expandInterpolator);
            valueAnimator.setDuration(animationDuration).start();
            return true;
        }
        return false;
    }

    public boolean collapseToGone() {
        if (expanded && !animating) {
            // Starts from the height of the last measure pass, so the layout must have been
            // measured before it collapses.
            int startHeight = getMeasuredHeight();
            animating = true;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                    layoutParams.height = (int) animation.getAnimatedValue();
                    setLayoutParams(layoutParams);
                }
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    expanded = false;
                    animating = false;
                    // GONE is applied only after the height reaches zero, so the shrink stays
                    // visible. From now on, onMeasure reports zero height while idle.
                    setVisibility(View.GONE);
                }
            });

            valueAnimator.setInterpolator(collapseInterpolator);
            valueAnimator.setDuration(animationDuration).start();
            return true;
        }
        return false;
    }

    /**
     * Takes effect for animations started afterwards, because the duration is read when each
     * animation starts.
     */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Sets the same interpolator for both directions. The per-direction setters can override one
     * side afterwards.
     */
    public void setInterpolator(TimeInterpolator interpolator) {
        this.expandInterpolator = interpolator;
        this.collapseInterpolator = interpolator;
    }

    public void setExpandInterpolator(TimeInterpolator interpolator) {
        this.expandInterpolator = interpolator;
    }

    public TimeInterpolator getExpandInterpolator() {
        return expandInterpolator;
    }

    public void setCollapseInterpolator(TimeInterpolator interpolator) {
        this.collapseInterpolator = interpolator;
    }

    public TimeInterpolator getCollapseInterpolator() {
        return collapseInterpolator;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
