// Stand-in for com.github.mikephil.charting.utils.ViewPortHandler (MPAndroidChart, not served):
// the chart's drawing area, only passed along to value formatters here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    public ViewPortHandler() {
    }
}
