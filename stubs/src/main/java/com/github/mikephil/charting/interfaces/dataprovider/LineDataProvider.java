/* Stand-in for MPAndroidChart's LineDataProvider (not served by any registry): the chart as a fill formatter sees it. */
package com.github.mikephil.charting.interfaces.dataprovider;

/**
 * A chart that draws line data; handed to fill formatters.
 */
public interface LineDataProvider {
}
