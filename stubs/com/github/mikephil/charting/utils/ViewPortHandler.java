// Stand-in for MPAndroidChart 2.x ViewPortHandler: the chart's drawing area (only named here, by the
// value formatters of chart/format, which pass it through).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
