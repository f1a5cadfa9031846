/*
 * Supplies list rows for one chat room's messages, using the list taken from the room once in the
 * constructor. Each row is inflated fresh: the sender layout is used when the message's user ID
 * equals the repository's own ID, and the receive layout otherwise. Child views are found through
 * ViewHolder, which caches them in the row view's tag. Text content fills the message text view,
 * and other content is cast to Asset and decoded by an ImageTask off the UI thread. The click
 * listener set by setOnImageClick is read only when a decode finishes, so it must be set before
 * images finish loading.
 */
package com.lorletra.proptt.wearable.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.Asset;
import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.data.ChatItem;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.service.WearableService;

import java.util.List;

/**
 * Adapter for chat conversations
 */
public class ChatCursorAdapter extends BaseAdapter {
    private String TAG = getClass().getSimpleName();

    private Context context;
    private ProPTTChatRoom chatRoom;
    private PTTRepository repository;
    /**
     * These three fields are overwritten by every getView call, so they only ever hold the views
     * of the row built last.
     */
    private TextView textName;
    private TextView textMessage;
    private ImageView imgMessage;
    private View.OnClickListener onImageClick;
    private LayoutInflater inflater;
    /**
     * Indexed directly by getCount, getItem and getView; it is never reassigned after the
     * constructor.
     */
    private List<ChatItem> message;

    public ChatCursorAdapter(Context context, ProPTTChatRoom chatRoom) {
        this.context = context;
        this.chatRoom = chatRoom;

        message = chatRoom.getMessages();

        inflater = LayoutInflater.from(context);
        repository = PTTRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        return message.size();
    }

    @Override
    public Object getItem(int position) {
        return message.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same ID, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so a row of either layout can be built for any position
        // without checking the recycled view's type.
        ChatItem item = message.get(position);
        View view;

        // getUserID must be non-null here, since equals is called on it.
        if(item.getUserID().equals(repository.getMyID())) {
            view = inflater.inflate(R.layout.chat_list_sender_cell, parent, false);
        } else {
            view = inflater.inflate(R.layout.chat_list_receive_cell, parent, false);
        }

        // Both layouts must define these three IDs, because the same lookups run whichever layout
        // was inflated.
        textName = ViewHolder.get(view, R.id.text_receiver_name_and_date);
        textMessage = ViewHolder.get(view, R.id.text_receiver_message);
        imgMessage = ViewHolder.get(view, R.id.img_receiver_message);

        textName.setText(item.getUserName());

        // Content
        Object content = item.getContent();
        // Any content that is not a String takes the image branch; a null passes the Asset cast
        // and skips the task, while another type makes the cast throw ClassCastException.
        if (content instanceof String) {
            String strMessage = (String)content;
            textMessage.setText(strMessage);
            textMessage.setVisibility(View.VISIBLE);
            imgMessage.setVisibility(View.GONE);
        } else {
            // Image
            Asset assetMessage = (Asset)content;

            // The image loads off the UI thread, and the view stays visible but empty until
            // onPostExecute runs, or for good when the phone sent no asset (it could not read the
            // picture).
            if (assetMessage != null) {
                // The task keeps the row view itself, so that after decoding it can find the image
                // view again through the row's cached views.
                ImageTask task = new ImageTask(view, assetMessage);
                task.execute();
            }

            // Visibility is switched at once, before the bitmap arrives.
            textMessage.setVisibility(View.GONE);
            imgMessage.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Set OnClickListener to image view
     */
    public void setOnImageClick(View.OnClickListener onImageClick) {
        this.onImageClick = onImageClick;
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute applies its result on the UI
     * thread.
     */
    private class ImageTask extends AsyncTask {
        private View view;
        private Asset asset;

        public ImageTask(View view, Asset asset) {
            this.view = view;
            this.asset = asset;
        }

        @Override
        protected Bitmap doInBackground(Object[] objects) {
            return WearableService.loadBitmapFromAsset(asset);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Because rows are never recycled, this image view still belongs to the message the
            // task was started for.
            ImageView imgView = ViewHolder.get(view, R.id.img_receiver_message);

            Bitmap bitmap = (Bitmap)o;
            imgView.setImageBitmap(bitmap);
            // Storing the bitmap in the tag makes it reachable from the view that a click listener
            // receives.
            imgView.setTag(bitmap);
            // Reads the field at finish time, so a listener set after this task completed is not
            // attached to this image.
            imgView.setOnClickListener(onImageClick);
        }
    }
}
