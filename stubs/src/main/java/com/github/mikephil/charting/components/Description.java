/* Stand-in for MPAndroidChart's Description (not served by any registry): the chart's description text. */
package com.github.mikephil.charting.components;

/**
 * The chart's description; the stand-in chart keeps its setting but draws no text for it.
 */
public class Description extends ComponentBase {
}
