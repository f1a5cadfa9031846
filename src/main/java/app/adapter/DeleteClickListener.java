/*
 * Click handler for a chat row that, when clicks are allowed, asks the hosting RootActivity for a
 * Delete/Cancel dialog and hands itself to both button listeners so they can read the captured
 * values.
 */
package app.adapter;

import android.view.View;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

class DeleteClickListener implements View.OnClickListener {
    final ChatAdapter adapter;
    final long messageId;
    final int fileChannel;
    /**
     * Row index fixed at construction; ConfirmClickListener removes this position from the
     * adapter.
     */
    final int position;

    DeleteClickListener(ChatAdapter adapter, long messageId, int fileChannel, int position) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.fileChannel = fileChannel;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (!adapter.isClickAllowed()) return;

        ((RootActivity) adapter.context).showOkCancelDialog(
                adapter.context.getString(R.string.WantToDelete),
                "",
                adapter.context.getString(R.string.Delete),
                adapter.context.getString(R.string.Cancel),
                new ConfirmClickListener(this),
                new CancelClickListener(this)
        );
    }
}
