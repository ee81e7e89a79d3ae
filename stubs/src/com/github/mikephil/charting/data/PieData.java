// Stand-in for com.github.mikephil.charting.data.PieData (MPAndroidChart, not served): the one
// data set of a pie chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieData extends ChartData<IPieDataSet> {

    public PieData() {
    }

    public PieData(IPieDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public IPieDataSet getDataSet() {
        return dataSets.isEmpty() ? null : dataSets.get(0);
    }
}
