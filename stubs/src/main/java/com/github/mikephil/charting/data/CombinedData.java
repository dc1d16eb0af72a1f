/* Stand-in for MPAndroidChart's CombinedData (not served by any registry): the data of a combined chart. */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

/**
 * Data of a combined chart. Only line data is kept, as only line data is ever given.
 */
public class CombinedData {

    private LineData lineData;

    public void setData(LineData lineData) {
        this.lineData = lineData;
    }

    /**
     * Null until line data is set.
     */
    public LineData getLineData() {
        return lineData;
    }

    public int getDataSetCount() {
        return lineData == null ? 0 : lineData.getDataSets().size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        return lineData.getDataSets().get(index);
    }

    /**
     * The smallest y over all data sets; 0 with no entries.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : dataSets()) {
            min = Math.min(min, set.getYMin());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    /**
     * The largest y over all data sets; 0 with no entries.
     */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets()) {
            max = Math.max(max, set.getYMax());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    private List<LineDataSet> dataSets() {
        return lineData == null ? Collections.<LineDataSet>emptyList() : lineData.getDataSets();
    }
}
