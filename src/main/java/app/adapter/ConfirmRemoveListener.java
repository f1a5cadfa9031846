/*
 * Confirm handler for the dialog RemoveClickListener shows; it closes the dialog and removes the
 * message from the database and the adapter, leaving any file on disk alone.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class ConfirmRemoveListener implements View.OnClickListener {
    final RemoveClickListener parent;

    ConfirmRemoveListener(RemoveClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
        parent.adapter.database.deleteByFileChannel((int) parent.messageId, parent.fileChannel);  //디비서 삭제
        parent.adapter.removeItem(parent.position);                   //아답타에서 삭제
        parent.adapter.notifyDataSetChanged();
    }
}
