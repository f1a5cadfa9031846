package chart.format;

import axis.YAxis;

/**
 * Turns a Y axis value into axis label text.
 */
public interface AxisValueFormatter {
    public String getFormattedAxisLabel(float value, YAxis yAxis);
}
