/*
 * Touch version of the file-deletion prompt: on the first finger-down of a gesture it opens a
 * Delete/Cancel dialog whose confirm listener removes the record, file and row this listener
 * captured.
 */
package app.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

class DeleteFileTouchListener implements View.OnTouchListener {
    final ChatAdapter adapter;
    final long messageId;
    final int fileChannel;
    final String directory;
    final String fileName;
    final int position;

    DeleteFileTouchListener(ChatAdapter adapter, long messageId, int fileChannel, String directory, String fileName, int position) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.fileChannel = fileChannel;
        this.directory = directory;
        this.fileName = fileName;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if(!adapter.isClickAllowed()) return false;
        // Filtering to ACTION_DOWN means one gesture opens one dialog rather than another on each
        // move or up event.
        if(e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;

        ((RootActivity) adapter.context).showOkCancelDialog(
                adapter.context.getString(R.string.WantToDelete),
                "",
                adapter.context.getString(R.string.Delete),
                adapter.context.getString(R.string.Cancel),
                new ConfirmDeleteFileClickListener(this),
                new CancelDeleteFileClickListener(this)
        );

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
