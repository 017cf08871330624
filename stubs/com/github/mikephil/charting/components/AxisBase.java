// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): axis settings kept as plain fields.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

    /**
     * Grid lines, granularity and the formatter are only stored. The library uses them to draw the
     * axis.
     */
    private boolean drawGridLines = true;
    private boolean axisMinCustom;
    private boolean axisMaxCustom;
    private float axisMinimum;
    private float axisMaximum;
    private float granularity = 1f;
    private IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinCustom = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaxCustom = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return axisMinCustom;
    }

    public boolean isAxisMaxCustom() {
        return axisMaxCustom;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
