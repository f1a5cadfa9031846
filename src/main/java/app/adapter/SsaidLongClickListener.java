/*
 * On a long press of the SSAID row, stores the Android ID in the adapter and posts message 100 for
 * copyHandler to copy it; returning true consumes the press.
 */
package app.adapter;

import android.view.View;

class SsaidLongClickListener implements View.OnLongClickListener {

    final SecureSettingToggleListener toggleListener;

    SsaidLongClickListener(SecureSettingToggleListener toggleListener){
        this.toggleListener = toggleListener;
    }

    @Override
    public boolean onLongClick(View v) {
        toggleListener.adapter.copiedSsaid = toggleListener.androidId;
        toggleListener.adapter.copyHandler.sendEmptyMessage(100);
        return true;
    }
}
