package com.evbetix.yinyangapp.utils;

/**
 * A point on the canvas in whole pixels, x to the right and y down.
 */
public class PointCartesian {
    private int x;
    private int y;

    public PointCartesian(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
