/*
 * Runs on Delete in the dialog RemoveTouchListener opened: dismisses it, erases the stored message
 * for the parent's id and file channel, and refreshes the list without that row.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class ConfirmRemoveClickListener implements View.OnClickListener {
    final RemoveTouchListener parent;

    ConfirmRemoveClickListener(RemoveTouchListener parent) {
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
