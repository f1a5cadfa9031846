/*
 * Lists video channels in a selection dialog and throttles list refreshes. A refresh that arrives
 * within 100 ms of the previous call is replaced by a single message sent 100 ms later, and each
 * new call cancels any earlier pending message. The handler and the immediate path both copy the
 * array size into count before telling the base adapter, so count is the only state they share.
 * Each row is dimmed or full strength according to the nickname, the session level and whether the
 * channel is recording.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.model2.AppSettings;
import app.model2.PTTRepository2;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.propttsdk.utils.DLog;

/**
 * Lists video channels held in a SparseArray and indexed by position through valueAt, so rows
 * follow ascending key order. The row count is cached and is only re-read from the array when
 * a refresh is delivered to the list.
 */
public class VideoShareAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor replaces this empty array with the caller's, which must be non-null because
     * its size is read at once.
     */
    private SparseArray items = new SparseArray<>();
    private int count;
    private PTTRepository2 config;
    /**
     * Starting at 0 means the first refresh compares against the time since boot, so it is almost
     * always more than 100 ms and runs immediately.
     */
    private long lastUptime = 0;
    /**
     * Set by every shouldRefresh call to the gap since the previous call.
     */
    public long elapsedMillis;

    /**
     * A Handler built without a Looper binds to the constructing thread, so the adapter must be
     * created on a thread with a Looper, normally the main thread.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            count = items.size();
            // This calls BaseAdapter's version directly, skipping the throttling override, so a
            // deferred refresh cannot defer itself again.
            VideoShareAdapter.super.notifyDataSetChanged();
        }
    };

    public VideoShareAdapter(Context context, SparseArray items) {
        this.items = items;
        this.context = context;
        this.config = PTTRepository2.initInstance(context);
        this.count = this.items.size();
    }

    @Override
    public VideoChannelController getItem(int i) {
        // Position i maps to the i-th value in key order, not to key i.
        return (VideoChannelController) items.valueAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.dialog_select_video_cell, parent, false);
        }
        // A row past the array's end (it shrank before the deferred refresh) leaves nothing to
        // bind, and valueAt would be out of range, so the inflated row is returned as is.
        if (i >= items.size()) return v;

        VideoChannelController videoPTTChannel = (VideoChannelController) items.valueAt(i);
        // With a nickname set, the row is dimmed when the level differs from the default and the
        // nickname is "0" or "3", or when the channel is recording. Without a nickname, only
        // recording dims it. For example, a non-default level with nickname "3" gives 0.5, and
        // nickname "1" while not recording gives 1.0.
        if (AppSettings.getInstance(context).getNickname() != null) {
            if ((config.getSessionRepository().getLevel() != MainActivity.DEFAULT_LEVEL &&
                    (AppSettings.getInstance(context).getNickname() == null || AppSettings.getInstance(context).getNickname().equals("0") || AppSettings.getInstance(context).getNickname().equals("3"))) || videoPTTChannel.isRecording()) {
                v.setAlpha(0.5f);
            } else {
                v.setAlpha(1.0f);
            }
        } else if (videoPTTChannel.isRecording()) {
            v.setAlpha(0.5f);
        } else {
            v.setAlpha(1.0f);
        }
        TextView txtChannelName = (TextView) ViewHolderUtil.findCachedView(v, R.id.txt_video_channel_name);
        TextView txtFreqName = (TextView) ViewHolderUtil.findCachedView(v, R.id.txt_sender_name);
        ImageView imgChannelIcon = (ImageView) ViewHolderUtil.findCachedView(v, R.id.img_channel_slot_type);
        ImageView imgRightArrow = (ImageView) ViewHolderUtil.findCachedView(v, R.id.img_right_arrow);

        ProPttChannel _propttVideoChannel = videoPTTChannel.getVideoListener();
        // When a channel has no video listener, the text and icons are left as they were, so a
        // reused row keeps the previous channel's content.
        if (_propttVideoChannel != null) {
            txtChannelName.setText(_propttVideoChannel.getDisplayName());

            txtFreqName.setText(videoPTTChannel.getOwnerName());
            DLog.log("VideoSelectAdapter", "videoPTTChannel.getOwnerName()) : " + videoPTTChannel.getOwnerName() + " ownerID : " + videoPTTChannel.getOwnerId() + " getChannelDescription : " + videoPTTChannel.getChannelDescription());
            // Slot types 0, 1 and 2 get their own icons; every other value uses the single-channel
            // icon.
            switch (_propttVideoChannel.getSlotType()) {
                case 0:
                    imgChannelIcon.setImageResource(R.drawable.window_ch_a);
                    break;
                case 1:
                    imgChannelIcon.setImageResource(R.drawable.window_ch_b);
                    break;
                case 2:
                    imgChannelIcon.setImageResource(R.drawable.window_ch_c);
                    break;
                default:
                    imgChannelIcon.setImageResource(R.drawable.window_ch_one);
                    break;
            }

            // An empty description shows the right arrow; any other description shows the other
            // drawable.
            int visval = videoPTTChannel.getChannelDescription().equals("") ? R.drawable.icon_arrow_right : 2131231789;
            imgRightArrow.setImageResource(visval);
        }
        return v;
    }

    /**
     * The timestamp moves on every call, so the gap is measured from the last call rather than the
     * last refresh. Calls at 1000, 1050 and 1200 ms give gaps of 50 and 150, so the first is
     * throttled and the second is not.
     */
    public boolean shouldRefresh() {
        long currentUptime = SystemClock.uptimeMillis();
        final long elapsedMillis = this.elapsedMillis = currentUptime - lastUptime;
        lastUptime = currentUptime;
        return elapsedMillis > 100L;
    }


    @Override
    public void notifyDataSetChanged() {
        // Cancelling first keeps at most one deferred refresh queued, and the immediate path also
        // drops any pending one.
        refreshHandler.removeMessages(0);
        if (!shouldRefresh()) {
            refreshHandler.sendEmptyMessageDelayed(0, 100L);
            return;
        }
        count = items.size();
        super.notifyDataSetChanged();
    }
}
