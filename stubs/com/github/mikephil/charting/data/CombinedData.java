// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): line and bar data drawn in one chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * Line and bar only; the library class also takes scatter, candle and bubble data.
 */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    private LineData lineData;
    private BarData barData;

    public CombinedData() {
        super(new ArrayList<DataSet<? extends Entry>>());
    }

    public void setData(LineData data) {
        lineData = data;
        collectDataSets();
    }

    public void setData(BarData data) {
        barData = data;
        collectDataSets();
    }

    public LineData getLineData() {
        return lineData;
    }

    public BarData getBarData() {
        return barData;
    }

    private void collectDataSets() {
        mDataSets.clear();
        if (lineData != null) mDataSets.addAll(lineData.getDataSets());
        if (barData != null) mDataSets.addAll(barData.getDataSets());
    }
}
