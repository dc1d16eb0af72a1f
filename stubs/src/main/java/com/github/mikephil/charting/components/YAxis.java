/* Stand-in for MPAndroidChart's YAxis (not served by any registry): a vertical axis and its range. */
package com.github.mikephil.charting.components;

/**
 * A vertical axis. Data sets that depend on it are scaled to its range: the set minimum and
 * maximum where given, else the data's own (from 0 when it starts at zero).
 */
public class YAxis extends AxisBase {

    /** The side of the chart, and so the axis, that a data set is scaled to. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private boolean startAtZero;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setAxisMinValue(float min) {
        axisMinimum = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaximum = max;
    }

    /**
     * The bottom of the axis for data whose smallest value is dataMin.
     */
    public float getAxisMinimum(float dataMin) {
        if (axisMinimum != null) return axisMinimum;
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /**
     * The top of the axis for data whose largest value is dataMax.
     */
    public float getAxisMaximum(float dataMax) {
        if (axisMaximum != null) return axisMaximum;
        return startAtZero ? Math.max(0f, dataMax) : dataMax;
    }
}
