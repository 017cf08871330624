// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): a bar data set.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    private int barShadowColor = Color.rgb(215, 215, 215);
    private String[] stackLabels = {"Stack"};

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setBarShadowColor(int color) {
        barShadowColor = color;
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }
}
