/* Stand-in for MPAndroidChart's XAxis (not served by any registry): the horizontal axis. */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; it spans the entries' x range.
 */
public class XAxis extends AxisBase {
}
