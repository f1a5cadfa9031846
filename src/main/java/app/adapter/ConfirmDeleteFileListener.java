/*
 * Handles Delete in the dialog DeleteFileClickListener shows, clearing the record, the file named
 * by directory and fileName, and the list row, in that order.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.ui.RootActivity;

import java.io.File;

class ConfirmDeleteFileListener implements View.OnClickListener {
    final DeleteFileClickListener parent;

    ConfirmDeleteFileListener(DeleteFileClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        ((RootActivity) parent.adapter.context).dismissAlertDialog();
        parent.adapter.database.deleteByFileChannel((int) parent.messageId, parent.fileChannel);  //디비서 삭제
        
        // Exceptions from the file step are swallowed and the boolean from delete() is not
        // checked, so the row is removed either way.
        try {
            File file = new File(parent.directory + File.separator + parent.fileName);
            file.delete();
        } catch (Exception e) { }
        
        parent.adapter.removeItem(parent.position);                   //아답타에서 삭제
        parent.adapter.notifyDataSetChanged();
    }
}
