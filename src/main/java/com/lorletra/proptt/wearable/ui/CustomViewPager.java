/*
 * One flag, which setPagingEnabled can change at any time, gates both touch paths and takes effect
 * from the next touch event.
 */
package com.lorletra.proptt.wearable.ui;

import android.content.Context;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main screen's pager, whose swiping can be turned off (while the user talks or shares
 * video, so the slot cannot be swiped away).
 */
public class CustomViewPager extends GridViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * With paging off the pager neither takes a drag from its pages nor handles one, so the
     * touches stay with the page's own views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is tested first, so with paging off the superclass never sees the event.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the pager consumes no touch that reaches it directly, so the event
        // goes back up to its parent.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
