/*
 * Opens the delete confirmation for a chat row when a touch starts; ConfirmDeleteClickListener and
 * CancelDeleteClickListener read this object's message id, file channel and position.
 */
package app.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

class DeleteTouchListener implements View.OnTouchListener {
    final ChatAdapter adapter;
    final long messageId;
    final int fileChannel;
    final int position;

    DeleteTouchListener(ChatAdapter adapter, long messageId, int fileChannel, int position) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.fileChannel = fileChannel;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // When clicks are not allowed the touch passes through untouched.
        if (!adapter.isClickAllowed()) return false;
        // Only ACTION_DOWN triggers, so a single gesture cannot raise several dialogs.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;

        ((RootActivity) adapter.context).showOkCancelDialog(
                adapter.context.getString(R.string.WantToDelete),
                "",
                adapter.context.getString(R.string.Delete),
                adapter.context.getString(R.string.Cancel),
                new ConfirmDeleteClickListener(this),
                new CancelDeleteClickListener(this)
        );

        // False keeps the view's normal touch processing in effect.
        return false;
    }
}
