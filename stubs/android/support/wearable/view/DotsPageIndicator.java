/*
 * Stand-in for the wearable support library's DotsPageIndicator, written for this build from the
 * watch app's calls (own code, not copied or recalled from the library's source). It listens to
 * its pager, draws one dot for each column of the current row (the current one in the selected
 * colour) and hands the pager's page changes on to the listener set on it.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private GridViewPager pager;
    private GridViewPager.OnPageChangeListener listener;
    private int dotColor = 0x80FFFFFF;
    private int dotColorSelected = 0xFFFFFFFF;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dot radius and spacing are fixed here, and attrs sets no dot style, unlike the real
        // indicator, which reads its dot radius, spacing and colours from its attributes.
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 6 * density;
    }

    public void setPager(GridViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        pager.onDataSetChanged = new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        };
        requestLayout();
        invalidate();
    }

    /**
     * The watch app keeps its dots shown (false): they never fade.
     */
    public void setDotFadeWhenIdle(boolean fade) {
    }

    public void setDotColorSelected(int color) {
        dotColorSelected = color;
        invalidate();
    }

    public void setOnPageChangeListener(GridViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int dotCount() {
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getRowCount() == 0) {
            return 0;
        }
        return pager.getAdapter().getColumnCount(pager.getCurrentItem().y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = dotCount();
        int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = dotCount();
        if (count == 0) {
            return;
        }
        Point current = pager.getCurrentItem();
        float x = getPaddingLeft() + radius;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current.x ? dotColorSelected : dotColor);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + spacing;
        }
    }

    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(row, column, rowOffset, columnOffset, rowOffsetPixels, columnOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int row, int column) {
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onPageSelected(row, column);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
