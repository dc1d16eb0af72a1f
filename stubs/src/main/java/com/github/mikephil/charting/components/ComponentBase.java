/* Stand-in for MPAndroidChart's ComponentBase (not served by any registry): a part of a chart that can be turned off. */
package com.github.mikephil.charting.components;

/**
 * A part of a chart (axis, legend, description) that is shown while enabled.
 */
public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
