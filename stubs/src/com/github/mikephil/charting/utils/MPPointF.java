// Stand-in for com.github.mikephil.charting.utils.MPPointF (MPAndroidChart, not served): a point
// with float coordinates, used as an offset.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
