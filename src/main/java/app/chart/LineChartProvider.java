/*
 * Chart provider that also exposes its data typed as LineData.
 */
package app.chart;

import com.github.mikephil.charting.data.LineData;

public interface LineChartProvider extends ChartProvider {

    LineData getLineData();
}
