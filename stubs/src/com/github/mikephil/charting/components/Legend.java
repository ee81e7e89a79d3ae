// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart, not served): the
// chart's legend of data set labels and colours.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
