/*
 * Lists chat rooms, one row each, showing the room name (with its number in brackets when one
 * exists) and the last update time and content. The list starts empty, and setData replaces it
 * with the caller's list; setData does not call notifyDataSetChanged. Tapping a row starts
 * ChatDetailActivity with the room's ID and then finishes the host activity. For that reason the
 * constructor's context has to be a ChatListActivity.
 */
package com.lorletra.proptt.wearable.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.data.DateFormat;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.ui.ChatDetailActivity;
import com.lorletra.proptt.wearable.ui.ChatListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying chat list in ChatListActivity
 */
public class ChatRoomListAdapter extends BaseAdapter {

    private final String TAG = "ChatRoomListAdapter";
    private ViewHolder holder = null;
    private List<ProPTTChatRoom> chatRoomList;
    private Context context = null;
    private String myID = null;
    private PTTRepository repository;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return chatRoomList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public ChatRoomListAdapter(Context context) {
        // Starting with an empty list lets getCount return 0 until setData is called.
        this.chatRoomList = new ArrayList<>();
        this.context = context;
        repository = PTTRepository.getInstance(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The raw List is only cast element by element when getView reads a room, so a wrong element
     * type fails there, not here.
     */
    public void setData(List chatRoomList) {
        this.chatRoomList = chatRoomList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View view = inflater.inflate(R.layout.custom_chatroom_channel_cell, parent, false);

        ProPTTChatRoom chatRoom = chatRoomList.get(position);

        TextView textName = ViewHolder.get(view, R.id.text_chatroom_name);
        TextView textContent = ViewHolder.get(view, R.id.text_chatroom_content);
        TextView textDate = ViewHolder.get(view, R.id.text_chatroom_date);

        if (chatRoom != null) {
            // Date and last content are set only when an update time exists; otherwise both keep
            // the layout's default text.
            if(chatRoom.getLastUpdateTime() != null) {
                String dateStr = DateFormat.getDefaultChatRoom().format(chatRoom.getLastUpdateTime());
                textDate.setText(dateStr);
                textContent.setText(chatRoom.getLastUpdateContent());
            }

            // ChatRoomName displays as "[ChatRoomNo] ChatRoomName" format
            if(chatRoom.getChatRoomNo().length() == 0) {
                textName.setText(chatRoom.getChatRoomName());
            } else {
                textName.setText("[" + chatRoom.getChatRoomNo() + "] " + chatRoom.getChatRoomName());
            }
        }

        // When row is clicked, move into ChatDetailActivity
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ChatDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(chatRoom != null) {
                    // With no room, the activity is still started, just without a chatRoomID
                    // extra.
                    intent.putExtra("chatRoomID", chatRoom.getChatRoomID());
                }
                context.startActivity(intent);

                // Throws ClassCastException unless the context passed to the constructor is a
                // ChatListActivity.
                ChatListActivity activity = (ChatListActivity)context;
                activity.finish();
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return chatRoomList.size();
    }
}
