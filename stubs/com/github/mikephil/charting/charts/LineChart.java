// Stand-in for MPAndroidChart 2.x LineChart: a view that draws each data set of its LineData as a
// polyline (filled below when the set asks for it), scaled to the y axis range and to the visible
// window of x indices.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private int maxVisibleValueCount = 100;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;
    /** Widest number of x steps shown at once; 0 shows all. */
    private float visibleXRangeMaximum;
    /** The x index at the left edge. */
    private float lowestVisibleX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.rgb(247, 189, 51));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    /**
     * The touch, drag, scale and pinch-zoom flags are only stored, because this view has no touch
     * handling. MPAndroidChart pans and zooms on gestures when these flags are on.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** Fixed insets of the drawing area, in dp. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        offsetLeft = left * density;
        offsetTop = top * density;
        offsetRight = right * density;
        offsetBottom = bottom * density;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data; the chart shows the no-data text until new data is set. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Recomputes the axis ranges from the data after entries were added. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        float min = data.getYMin();
        float max = data.getYMax();
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        axisLeft.calculate(min, max);
        axisRight.calculate(min, max);
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    /** Shows the whole x range again from index 0. */
    public void fitScreen() {
        lowestVisibleX = 0f;
        invalidate();
    }

    /** Scrolls so that the x index is at the left edge. */
    public void moveViewToX(float xIndex) {
        lowestVisibleX = xIndex;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            // Only the no-data text is drawn. MPAndroidChart 2.x also draws the no-data
            // description below it; this stub stores that description but never shows it.
            if (data == null && noDataText != null && !noDataText.isEmpty()) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        float left = offsetLeft;
        float top = offsetTop;
        float width = getWidth() - offsetLeft - offsetRight;
        float height = getHeight() - offsetTop - offsetBottom;
        if (width <= 0f || height <= 0f) {
            return;
        }
        float span = Math.max(1f, data.getXRange() - 1f);
        if (visibleXRangeMaximum > 0f) {
            span = Math.min(span, visibleXRangeMaximum);
        }
        float lowX = Math.max(0f, Math.min(lowestVisibleX, data.getXRange() - 1f - span));
        float density = getResources().getDisplayMetrics().density;

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        // Only each set's line and fill are drawn. MPAndroidChart also draws the description,
        // legend, axes with labels and grid lines, grid background, entry circles and value texts.
        // This stub stores those settings but never reads them.
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
            float yMin = axis.getAxisMinimum();
            float yRange = axis.getAxisMaximum() - yMin;
            if (yRange == 0f) {
                yRange = 1f;
            }
            Path line = new Path();
            float firstX = 0f;
            float lastX = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getXIndex() - lowX) / span * width;
                float y = top + height - (e.getVal() - yMin) / yRange * height;
                if (i == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else {
                    // Points are always joined by straight segments, since setDrawCubic is ignored
                    // here. MPAndroidChart draws a cubic curve when it is on.
                    line.lineTo(x, y);
                }
                lastX = x;
            }
            if (set.isDrawFilledEnabled()) {
                float base = top + height - (Math.max(yMin, Math.min(0f, axis.getAxisMaximum())) - yMin) / yRange * height;
                Path fill = new Path(line);
                fill.lineTo(lastX, base);
                fill.lineTo(firstX, base);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, linePaint);
        }
        canvas.restore();
    }
}
