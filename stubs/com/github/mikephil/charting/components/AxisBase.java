// Stand-in for MPAndroidChart 2.x AxisBase: an axis with an optional fixed range and drawing switches.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean customMax;
    private boolean customMin;
    private float axisMaximum;
    private float axisMinimum;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean drawLimitLinesBehindData;

    public void setAxisMaxValue(float max) {
        customMax = true;
        axisMaximum = max;
    }

    public void setAxisMinValue(float min) {
        customMin = true;
        axisMinimum = min;
    }

    protected void resetAxisMinValue() {
        customMin = false;
    }

    /** The axis top: the value set, or the data maximum the chart last computed. */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** Takes the data range for each end that was not fixed with setAxisMax/MinValue. */
    public void calculate(float dataMin, float dataMax) {
        // Free ends take the data value exactly. MPAndroidChart's y axis adds space beyond them,
        // 10% of the range by default.
        if (!customMin) {
            axisMinimum = dataMin;
        }
        if (!customMax) {
            axisMaximum = dataMax;
        }
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }
}
