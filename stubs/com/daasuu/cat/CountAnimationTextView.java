/*
 * Stand-in for the CountAnimationTextView library (com.daasuu.cat), which no registry serves: a
 * TextView that counts its shown number from one value to another with a ValueAnimator.
 */
package com.daasuu.cat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

public class CountAnimationTextView extends TextView {
    private long animationDuration = 1000;
    private DecimalFormat decimalFormat;
    private ValueAnimator animator;

    public CountAnimationTextView(Context context) {
        super(context);
    }

    public CountAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountAnimationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CountAnimationTextView setAnimationDuration(long duration) {
        animationDuration = duration;
        return this;
    }

    /** Format of the shown number; without one the plain number is shown. */
    public CountAnimationTextView setDecimalFormat(DecimalFormat format) {
        decimalFormat = format;
        return this;
    }

    public void countAnimation(int fromValue, int toValue) {
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofInt(fromValue, toValue);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(a -> {
            int value = (Integer) a.getAnimatedValue();
            setText(decimalFormat != null ? decimalFormat.format(value) : String.valueOf(value));
        });
        animator.start();
    }
}
