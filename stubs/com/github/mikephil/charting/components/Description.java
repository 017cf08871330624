// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): the chart's description text settings.
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
