/*
 * Turns a y-axis value into label text for the given axis.
 */
package chart.format;

import com.github.mikephil.charting.components.YAxis;

public interface AxisValueFormatter {
    public String getFormattedAxisLabel(float value, YAxis yAxis);
}
