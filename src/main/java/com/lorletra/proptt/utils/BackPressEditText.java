/*
 * EditText variant that notifies an optional listener when back is pressed, before the input
 * method consumes the key.
 */
package com.lorletra.proptt.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackPressEditText extends EditText {
    private BackPressListener backPressListener;

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The check runs for the down and the up event of back alike, and super is still called,
        // so the default handling such as closing the keyboard goes on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressListener != null) {
                backPressListener.onBackPress();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    public interface BackPressListener {
        void onBackPress();
    }
}
