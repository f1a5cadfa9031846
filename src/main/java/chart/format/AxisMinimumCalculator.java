/*
 * Chooses a y-axis minimum for one line data set from the chart's current range and data range.
 */
package chart.format;

import app.chart.LineChartProvider;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineDataSet;

public class AxisMinimumCalculator implements AxisMinimumProvider {

    @Override
    public float getAxisMinimum(LineDataSet data, LineChartProvider provider) {

        float curMax = provider.getYChartMax();
        float curMin = provider.getYChartMin();
        ChartData lineData = provider.getLineData();

        float min = 0;
        // A set with values on both sides of zero gets 0. Otherwise a non-negative set gets 0 when
        // the chart data dips below zero, else the current minimum; a set below zero gets 0 or the
        // current maximum in the same way.
        if (!(data.getYMax() > 0.0f) || !(data.getYMin() < 0.0f)) {
            float marginMax = (lineData.getYMax() > 0.0f ? 0.0f : curMax);
            float marginMin = (lineData.getYMin() < 0.0f ? 0.0f : curMin);
            min = data.getYMin() >= 0.0f ? marginMin : marginMax;
        }

        return min;
    }
}
