/* Stand-in for MPAndroidChart's IFillFormatter (not served by any registry): where a filled line's fill ends. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Tells how far down (in data units) the fill under a line data set reaches.
 */
public interface IFillFormatter {

    /**
     * The y value that the fill under the data set reaches.
     */
    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
