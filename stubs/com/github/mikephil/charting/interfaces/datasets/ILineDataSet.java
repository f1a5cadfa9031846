// Stand-in for MPAndroidChart 2.x ILineDataSet: a data set drawn as a line, optionally filled below.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {

    float getLineWidth();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();
}
