/*
 * Runs when the user confirms in the dialog DeleteClickListener opens: it closes the dialog,
 * deletes the stored message by id and file channel, then removes and redraws the row.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class ConfirmClickListener implements View.OnClickListener {
    final DeleteClickListener parent;

    ConfirmClickListener(DeleteClickListener parent) {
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
