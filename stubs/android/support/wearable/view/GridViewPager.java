/*
 * Stand-in for the wearable support library's GridViewPager, written for this build from the
 * watch app's calls (own code, not copied or recalled from the library's source). A FrameLayout
 * that shows its adapter's fragment for the current row and column. A horizontal drag past a third
 * of its width, or a fling, moves one column (the watch app has one row); the page follows the
 * finger while dragged, changes at once (no scroll animation), and the listener hears the page
 * selected.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;
    /**
     * No settling state is defined or reported here, whereas the real pager also has
     * SCROLL_STATE_SETTLING (2) for its animation after a release.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private final int touchSlop;
    private final int minFlingVelocity;
    private FragmentGridPagerAdapter adapter;
    private OnPageChangeListener listener;
    /** the dots indicator's redraw when the counts change */
    Runnable onDataSetChanged;
    private int row;
    private int column;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        row = 0;
        column = 0;
        if (adapter != null) {
            adapter.setPager(this);
            if (adapter.getRowCount() > 0 && adapter.getColumnCount(0) > 0) {
                adapter.showPage(0, 0);
            }
        }
    }

    public FragmentGridPagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** the current page: x is the column, y the row */
    public Point getCurrentItem() {
        return new Point(column, row);
    }

    public void setCurrentItem(int row, int column) {
        // Passes smoothScroll as true, but the three-argument form never reads it, whereas the
        // real pager animates to the new page when smoothScroll is true.
        setCurrentItem(row, column, true);
    }

    /**
     * Out-of-range values are held to the adapter's counts; the same page again changes nothing.
     */
    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        if (adapter == null || adapter.getRowCount() == 0) {
            return;
        }
        row = Math.max(0, Math.min(row, adapter.getRowCount() - 1));
        column = Math.max(0, Math.min(column, adapter.getColumnCount(row) - 1));
        if (row != this.row || column != this.column) {
            this.row = row;
            this.column = column;
            adapter.showPage(row, column);
            if (listener != null) {
                listener.onPageSelected(row, column);
            }
        }
    }

    /**
     * The adapter's counts or pages changed: the current page is held to the counts and shown
     * anew.
     */
    void dataSetChanged() {
        if (adapter.getRowCount() > 0) {
            row = Math.min(row, adapter.getRowCount() - 1);
            column = Math.max(0, Math.min(column, adapter.getColumnCount(row) - 1));
            adapter.showPage(row, column);
        }
        if (onDataSetChanged != null) {
            onDataSetChanged.run();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        track(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDrag(event);
            default:
                endDrag(0);
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        track(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(event)) {
                    drag(event);
                }
                break;
            case MotionEvent.ACTION_UP: {
                int step = 0;
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float distance = event.getX() - downX;
                    float velocity = velocityTracker.getXVelocity();
                    // a finger moving left brings the next page
                    if (Math.abs(distance) > getWidth() / 3f
                            || (Math.abs(velocity) > minFlingVelocity && Math.signum(velocity) == Math.signum(distance))) {
                        step = distance < 0 ? 1 : -1;
                    }
                }
                endDrag(step);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag(0);
                break;
        }
        return true;
    }

    /** where a touch begins; no drag yet */
    private void down(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
    }

    private void track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && velocityTracker != null) {
            velocityTracker.clear();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * A move across past the touch slop starts a drag, when there is another page; the pager then
     * takes the touches from its page.
     */
    private boolean startDrag(MotionEvent event) {
        if (!dragging) {
            float dx = Math.abs(event.getX() - downX);
            // Only a mostly horizontal move starts a drag here, whereas the real pager also pages
            // between rows on vertical drags.
            if (dx > touchSlop && dx > Math.abs(event.getY() - downY) && adapter.getColumnCount(row) > 1) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                }
            }
        }
        return dragging;
    }

    /** the page follows the finger */
    private void drag(MotionEvent event) {
        int offset = (int) (event.getX() - downX);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(offset);
        }
        if (listener != null) {
            listener.onPageScrolled(row, column, 0, -offset / (float) Math.max(1, getWidth()), 0, -offset);
        }
    }

    private void endDrag(int columnStep) {
        if (!dragging) {
            return;
        }
        dragging = false;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0);
        }
        if (columnStep != 0) {
            setCurrentItem(row, column + columnStep, false);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }
}
