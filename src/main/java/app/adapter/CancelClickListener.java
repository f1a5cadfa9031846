/*
 * Cancel handler for the dialog DeleteClickListener opens; it only dismisses the dialog through
 * the RootActivity hosting the adapter, changing no data.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class CancelClickListener implements View.OnClickListener {
    final DeleteClickListener parent;

    CancelClickListener(DeleteClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
    }
}
