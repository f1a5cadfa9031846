package app.adapter;

import android.view.View;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

/**
 * Click handler that asks for confirmation before removing a message, skipped while clicks are
 * disallowed.
 */
class RemoveClickListener implements View.OnClickListener {
    final ChatAdapter adapter;
    final long messageId;
    final int fileChannel;
    final int position;

    RemoveClickListener(ChatAdapter adapter, long messageId, int fileChannel, int position) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.fileChannel = fileChannel;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // When clicks are blocked it returns early, so no dialog is shown.
        if (!adapter.isClickAllowed()) return;

        ((RootActivity) adapter.context).showOkCancelDialog(
                adapter.context.getString(R.string.WantToDelete),
                "",
                adapter.context.getString(R.string.Delete),
                adapter.context.getString(R.string.Cancel),
                new ConfirmRemoveListener(this),
                new CancelRemoveListener(this)
        );
    }
}
