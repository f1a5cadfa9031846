/*
 * Stand-in for the wearable support library's GridViewPager, written for this build from the
 * watch app's calls (own code, not copied or recalled from the library's source). A FrameLayout
 * that shows its adapter's fragment for the current row and column. A horizontal drag past a third
 * of its width, or a fling, moves one column (a vertical one, one row); the page follows the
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
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private static final int AXIS_NONE = 0;
    private static final int AXIS_COLUMNS = 1;
    private static final int AXIS_ROWS = 2;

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
    private int dragAxis = AXIS_NONE;

    public GridViewPager(Context context) {
        this(context, null);
    }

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
                downX = event.getX();
                downY = event.getY();
                dragAxis = AXIS_NONE;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDrag(event);
            default:
                endDrag(0, 0);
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
                downX = event.getX();
                downY = event.getY();
                dragAxis = AXIS_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(event)) {
                    drag(event);
                }
                break;
            case MotionEvent.ACTION_UP: {
                int step = 0;
                if (dragAxis != AXIS_NONE) {
                    velocityTracker.computeCurrentVelocity(1000);
                    boolean columns = dragAxis == AXIS_COLUMNS;
                    float distance = columns ? event.getX() - downX : event.getY() - downY;
                    float velocity = columns ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    int size = columns ? getWidth() : getHeight();
                    // a finger moving left (or up) brings the next page
                    if (Math.abs(distance) > size / 3f
                            || (Math.abs(velocity) > minFlingVelocity && Math.signum(velocity) == Math.signum(distance))) {
                        step = distance < 0 ? 1 : -1;
                    }
                }
                endDrag(dragAxis == AXIS_COLUMNS ? step : 0, dragAxis == AXIS_ROWS ? step : 0);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag(0, 0);
                break;
        }
        return true;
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
     * A move past the touch slop starts a drag along its main axis, when there is a page that
     * way; the pager then takes the touches from its page.
     */
    private boolean startDrag(MotionEvent event) {
        if (dragAxis == AXIS_NONE) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (dx > touchSlop && dx > dy && adapter.getColumnCount(row) > 1) {
                dragAxis = AXIS_COLUMNS;
            } else if (dy > touchSlop && dy > dx && adapter.getRowCount() > 1) {
                dragAxis = AXIS_ROWS;
            }
            if (dragAxis != AXIS_NONE) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                }
            }
        }
        return dragAxis != AXIS_NONE;
    }

    /** the page follows the finger along the drag's axis */
    private void drag(MotionEvent event) {
        boolean columns = dragAxis == AXIS_COLUMNS;
        int offset = (int) (columns ? event.getX() - downX : event.getY() - downY);
        for (int i = 0; i < getChildCount(); i++) {
            if (columns) {
                getChildAt(i).setTranslationX(offset);
            } else {
                getChildAt(i).setTranslationY(offset);
            }
        }
        if (listener != null) {
            int size = Math.max(1, columns ? getWidth() : getHeight());
            listener.onPageScrolled(row, column, columns ? 0 : -offset / (float) size, columns ? -offset / (float) size : 0,
                    columns ? 0 : -offset, columns ? -offset : 0);
        }
    }

    private void endDrag(int columnStep, int rowStep) {
        if (dragAxis == AXIS_NONE) {
            return;
        }
        dragAxis = AXIS_NONE;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0);
            getChildAt(i).setTranslationY(0);
        }
        if (rowStep != 0) {
            setCurrentItem(row + rowStep, column, false);
        } else if (columnStep != 0) {
            setCurrentItem(row, column + columnStep, false);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }
}
