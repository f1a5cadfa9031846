/*
 * On click, shows a Delete/Cancel dialog for a chat row with an attached file; confirming erases
 * the record, the file at directory plus fileName, and the row, while cancelling only closes the
 * dialog.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

class DeleteFileClickListener implements View.OnClickListener {
    final ChatAdapter adapter;
    final long messageId;
    final int fileChannel;
    final String directory;
    /**
     * Joined with directory and the file separator to form the path that ConfirmDeleteFileListener
     * deletes.
     */
    final String fileName;
    final int position;

    DeleteFileClickListener(ChatAdapter adapter, long messageId, int fileChannel, String directory, String fileName, int position) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.fileChannel = fileChannel;
        this.directory = directory;
        this.fileName = fileName;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // While isClickAllowed is false the click is ignored and no dialog opens.
        if (!adapter.isClickAllowed()) return;

        ((RootActivity) adapter.context).showOkCancelDialog(
                adapter.context.getString(R.string.WantToDelete),
                "",
                adapter.context.getString(R.string.Delete),
                adapter.context.getString(R.string.Cancel),
                new ConfirmDeleteFileListener(this),
                new CancelDeleteFileListener(this)
        );
    }
}
