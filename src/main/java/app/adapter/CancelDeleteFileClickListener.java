/*
 * Cancel path of the file-deletion dialog from DeleteFileTouchListener: the dialog closes, while
 * the database record, the file on disk and the list row all stay.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class CancelDeleteFileClickListener implements View.OnClickListener {
    final DeleteFileTouchListener parent;

    CancelDeleteFileClickListener(DeleteFileTouchListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
    }
}
