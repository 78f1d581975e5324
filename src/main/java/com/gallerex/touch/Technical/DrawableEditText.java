package com.gallerex.touch.Technical;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.gallerex.touch.Interfaces.DrawableClickListener;

/**
 * EditText that tells its DrawableClickListener which compound drawable a tap ended on. A tap on
 * no drawable reports nothing; the touch is handled as usual either way.
 */
public class DrawableEditText extends AppCompatEditText {

    private DrawableClickListener clickListener;

    public DrawableEditText(Context context) {
        super(context);
    }

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
            DrawableClickListener.DrawablePosition target = findTouchedDrawable((int) event.getX(), (int) event.getY());
            if (target != null)
                clickListener.onClick(target);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each drawable sits inside the padding on its side; a touch counts when it lands within the
     * drawable's width (left, right) or height (top, bottom) from that edge's padding.
     */
    private DrawableClickListener.DrawablePosition findTouchedDrawable(int x, int y) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0], top = drawables[1], right = drawables[2], bottom = drawables[3];

        if (right != null && x >= getWidth() - getPaddingRight() - right.getBounds().width())
            return DrawableClickListener.DrawablePosition.RIGHT;
        if (left != null && x <= getPaddingLeft() + left.getBounds().width())
            return DrawableClickListener.DrawablePosition.LEFT;
        if (top != null && y <= getPaddingTop() + top.getBounds().height())
            return DrawableClickListener.DrawablePosition.TOP;
        if (bottom != null && y >= getHeight() - getPaddingBottom() - bottom.getBounds().height())
            return DrawableClickListener.DrawablePosition.BOTTOM;
        return null;
    }
}
