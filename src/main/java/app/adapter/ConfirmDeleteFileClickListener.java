/*
 * Confirms the dialog DeleteFileTouchListener shows: closes it, deletes the record, deletes the
 * file, then removes the row.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

import java.io.File;

class ConfirmDeleteFileClickListener implements View.OnClickListener {
    final DeleteFileTouchListener parent;

    ConfirmDeleteFileClickListener(DeleteFileTouchListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
        parent.adapter.database.deleteByFileChannel((int) parent.messageId, parent.fileChannel);  //디비서 삭제

        // A failed delete, whether thrown or returned as false, does not stop the row removal
        // below.
        try {
            // Path example: directory "dir" and fileName "a.jpg" give "dir/a.jpg".
            File file = new File(parent.directory + File.separator + parent.fileName);
            file.delete();
        } catch (Exception e) { }

        parent.adapter.removeItem(parent.position);                   //아답타에서 삭제
        parent.adapter.notifyDataSetChanged();
    }
}
