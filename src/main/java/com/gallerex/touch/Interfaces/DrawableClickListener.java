/*
 * Callback that reports a click together with one of four edge positions.
 */
package com.gallerex.touch.Interfaces;

public interface DrawableClickListener {

    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}
