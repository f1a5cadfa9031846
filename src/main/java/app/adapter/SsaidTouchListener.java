/*
 * Watches touches on the SSAID row to schedule or cancel the clipboard copy that copyHandler
 * performs for message 100.
 */
package app.adapter;

import android.view.MotionEvent;
import android.view.View;

class SsaidTouchListener implements View.OnTouchListener {

    final SecureSettingToggleListener toggleListener;

    SsaidTouchListener(SecureSettingToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                toggleListener.adapter.copiedSsaid = toggleListener.androidId;
                // getDownTime uses the uptimeMillis clock, as sendEmptyMessageAtTime does, so the
                // target is one second after the press began.
                toggleListener.adapter.copyHandler.sendEmptyMessageAtTime(100, me.getDownTime() + 1000);
                // falls through
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // removeMessages(100) cancels any copy still pending on the handler.
                toggleListener.adapter.copyHandler.removeMessages(100);
                break;
        }
        // Returning false leaves the event unconsumed, so the row's own click and long-click
        // handling still run.
        return false;
    }
}
