/*
 * Handles Cancel in the dialog RemoveClickListener shows by dismissing it; the message record and
 * its row in the list are left as they were.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class CancelRemoveListener implements View.OnClickListener {
    final RemoveClickListener parent;

    CancelRemoveListener(RemoveClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
    }
}
