/*
 * Backs the Cancel button of the dialog RemoveTouchListener opens, simply dismissing that dialog
 * through the RootActivity that hosts the chat adapter.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class CancelRemoveClickListener implements View.OnClickListener {
    final RemoveTouchListener parent;

    CancelRemoveClickListener(RemoveTouchListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
    }
}
