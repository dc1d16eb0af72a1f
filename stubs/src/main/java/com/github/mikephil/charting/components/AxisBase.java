/* Stand-in for MPAndroidChart's AxisBase (not served by any registry): settings shared by the axes. */
package com.github.mikephil.charting.components;

/**
 * Settings of an axis. The stand-in chart keeps them but draws no axes.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawLabels = true;

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }
}
