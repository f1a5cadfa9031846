// Stand-in for MPAndroidChart 2.x BarLineScatterCandleBubbleData: the chart data of the bar, line,
// scatter, candle and bubble charts (only named here, by app/chart/ChartProvider).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineScatterCandleBubbleData<T extends IDataSet> extends ChartData<T> {
}
