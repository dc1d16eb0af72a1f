/* Stand-in for MPAndroidChart's LineData (not served by any registry): the line data sets of a chart. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Line data sets, in the order they were added.
 */
public class LineData {

    private final ArrayList<LineDataSet> dataSets = new ArrayList<>();

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
