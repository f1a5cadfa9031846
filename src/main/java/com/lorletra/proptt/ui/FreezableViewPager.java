/*
 * A ViewPager whose swiping can be switched off. While swipeEnabled is false, both touch hooks
 * return false, so the pager neither intercepts nor handles drags. The constructor starts it
 * frozen.
 */
package com.lorletra.proptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FreezableViewPager extends ViewPager {
    public boolean swipeEnabled;

    public void disableSwipe() {
        swipeEnabled = false;
    }

    public FreezableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        disableSwipe();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if( swipeEnabled ) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Exceptions from the pager's own touch handling are printed and reported as unhandled.
        try {
            if( swipeEnabled ) {
                return super.onTouchEvent(event);
            } else {
                return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

}
