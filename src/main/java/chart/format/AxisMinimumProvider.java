/*
 * Strategy for the y-axis minimum of one line data set, given the chart's state.
 */
package chart.format;

import app.chart.LineChartProvider;
import com.github.mikephil.charting.data.LineDataSet;

public interface AxisMinimumProvider {
    float getAxisMinimum(LineDataSet dataSet, LineChartProvider provider);
}
