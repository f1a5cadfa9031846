/*
 * Confirms a deletion started by DeleteTouchListener: the dialog closes first, then the message
 * record and its list row are removed.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

class ConfirmDeleteClickListener implements View.OnClickListener {
    final DeleteTouchListener parent;

    ConfirmDeleteClickListener(DeleteTouchListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
        parent.adapter.database.deleteByFileChannel((int) parent.messageId, parent.fileChannel);  //디비서 삭제
        // Uses the row position captured when the touch listener was created, not one looked up
        // now.
        parent.adapter.removeItem(parent.position);                   //아답타에서 삭제
        parent.adapter.notifyDataSetChanged();
    }
}
