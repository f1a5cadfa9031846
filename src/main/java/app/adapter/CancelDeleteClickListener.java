/*
 * Dismisses the confirmation dialog raised by DeleteTouchListener and does nothing else; the
 * adapter's context must be a RootActivity for the cast to succeed.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class CancelDeleteClickListener implements View.OnClickListener {
    final DeleteTouchListener parent;

    CancelDeleteClickListener(DeleteTouchListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
    }
}
