/*
 * Read-only contract for a chart's largest x value and its y value range.
 */
package app.chart;

public interface ChartBounds {

    float getXChartMax();

    float getYChartMax();

    float getYChartMin();
}
