/* Stand-in for MPAndroidChart's ILineDataSet (not served by any registry): a line data set as others see it. */
package com.github.mikephil.charting.interfaces.datasets;

/**
 * A set of points drawn as one line.
 */
public interface ILineDataSet {

    /** The smallest y of the set's entries. */
    float getYMin();

    /** The largest y of the set's entries. */
    float getYMax();
}
