/*
 * Turns a touch position in pixels into a Highlight that names an x index and a data set. The x
 * pixel is converted to a value through the left-axis transformer and rounded to an index. Then
 * each visible data set's y value at that index is converted to pixels. The result of
 * EntryMath.findClosest on the nearer axis side becomes the Highlight's data set index.
 */
package chart.highlight;

import app.chart.ChartProvider;
import chart.components.YAxis;
import chart.data.DataSet;
import chart.utils.EntryMath;
import chart.utils.SelectionEntry;

import java.util.ArrayList;
import java.util.List;

public class ChartHighlighter {
    protected ChartProvider chart;


    public ChartHighlighter(ChartProvider chart) {
        this.chart = chart;
    }

    public Highlight getHighlightAt(final float x, final float y) {
        final int xIndex = getNearestXIndex(x);
        // -2147483647 marks a missing index
        if (xIndex == -2147483647) {
            return null;
        }
        // The Highlight constructor takes (xIndex, dataSetIndex), so this value is stored as the
        // data set index.
        final int closestYIndex = this.getClosestYIndex(xIndex, x, y);
        if (closestYIndex == -2147483647) {
            return null;
        }
        return new Highlight(xIndex, closestYIndex);
    }

    protected int getClosestYIndex(int xIndex, float x, float y)
    {
        List list = buildSelectionDetails(xIndex);

        YAxis.AxisDependency dep = YAxis.AxisDependency.LEFT;

        float leftYval = EntryMath.getDistance(list, y, dep);


        dep = YAxis.AxisDependency.RIGHT;

        // dep ends as RIGHT unless the left distance is strictly smaller, so a tie picks the right
        // axis. For example, left 12 and right 30 gives LEFT, while left 20 and right 20 gives
        // RIGHT.
        float rightYval = EntryMath.getDistance(list, y, dep);

        if (leftYval < rightYval) {
            dep = YAxis.AxisDependency.LEFT;
        }

        return EntryMath.findClosest(list, y, dep);
    }

    protected List buildSelectionDetails(int xIndex) {
        List selectionDetails = new ArrayList();

        // Only pts[1] is filled and read; pts[0] stays 0.
        float[] pts = new float[2];

        for (int i = 0; i < chart.getData().getDataSetCount(); i++) {
            DataSet dataSet = chart.getData().getDataSetByIndex(i);

            // Hidden data sets are skipped, so they can never be highlighted.
            if (!dataSet.isVisible()) continue;

            float val;

            val = dataSet.getYValue(xIndex);

            if (val == Float.NaN) {
                continue;
            }

            pts[1] = val;

            chart.getTransformer(dataSet.getAxisDependency()).pointValuesToPixel(pts);

            // A set whose converted y pixel is NaN is left out of the candidates.
            if (Float.isNaN(pts[1]))
                continue;

            // Each candidate records the pixel y, the set's position i among all data sets (hidden
            // ones included) and the set itself.
            selectionDetails.add(new SelectionEntry(pts[1], i, dataSet));
        }
        return selectionDetails;
    }


    protected int getNearestXIndex(float x)
    {
        float[] pts = new float[2];

        pts[0] = x;
        // The left-axis transformer is used for x no matter which axis each data set uses.
        chart.getTransformer(YAxis.AxisDependency.LEFT).pixelToValues(pts);

        // Math.round rounds halves up, so 2.5 maps to index 3 and 2.49 maps to 2.
        return Math.round(pts[0]);

    }

}
