/*
 * Cancel button for the dialog DeleteFileClickListener shows; closing it through the hosting
 * RootActivity is its only effect, so nothing is deleted.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class CancelDeleteFileListener implements View.OnClickListener {
    final DeleteFileClickListener parent;

    CancelDeleteFileListener(DeleteFileClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
    }
}
