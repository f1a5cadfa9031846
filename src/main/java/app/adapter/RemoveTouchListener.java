package app.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

/**
 * Touch handler that confirms removing one message, working like DeleteTouchListener.
 */
class RemoveTouchListener implements View.OnTouchListener {
    final ChatAdapter adapter;
    final long messageId;
    final int fileChannel;
    final int position;

    RemoveTouchListener(ChatAdapter adapter, long messageId, int fileChannel, int position) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.fileChannel = fileChannel;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // The touch is never consumed, so other handlers on the view still run after this.
        if (!adapter.isClickAllowed()) return false;
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;

        ((RootActivity) adapter.context).showOkCancelDialog(
                adapter.context.getString(R.string.WantToDelete),
                "",
                adapter.context.getString(R.string.Delete),
                adapter.context.getString(R.string.Cancel),
                new ConfirmRemoveClickListener(this),
                new CancelRemoveClickListener(this)
        );

        return false;
    }
}
