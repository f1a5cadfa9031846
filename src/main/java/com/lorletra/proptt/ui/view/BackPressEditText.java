/*
 * EditText variant that reports the back key to an optional listener before the input method
 * handles the key.
 */
package com.lorletra.proptt.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackPressEditText extends EditText {

    private BackPressListener backPressListener;

    public interface BackPressListener {
        void onBackPress();
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener runs for both the down and up events of back, and the event still goes on
        // to default handling afterwards, so the keyboard closes as usual.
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

}
