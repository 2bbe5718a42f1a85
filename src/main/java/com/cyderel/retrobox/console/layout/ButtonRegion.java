/*
 * Holds one element's stored rectangle in public fields with no behaviour of its own, so callers
 * read and write the values directly.
 */
package com.cyderel.retrobox.console.layout;

/**
 * A stored rectangle of one screen element. A negative side means nothing is stored. x, y, width
 * and height are the same rectangle as left, top, right and bottom, filled when it is loaded.
 */
public class ButtonRegion {

    public int left = -1;
    public int top = -1;
    public int right = -1;
    public int bottom = -1;
    public boolean visible = true;

    /**
     * The position-and-size copy of the same rectangle; it stays -1 until filled.
     */
    public int x = -1;
    public int y = -1;
    public int width = -1;
    public int height = -1;
}
