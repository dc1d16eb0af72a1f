/* Stand-in for MPAndroidChart's Legend (not served by any registry): the chart's legend. */
package com.github.mikephil.charting.components;

/**
 * The chart's legend; the stand-in chart keeps its setting but draws no legend.
 */
public class Legend extends ComponentBase {
}
