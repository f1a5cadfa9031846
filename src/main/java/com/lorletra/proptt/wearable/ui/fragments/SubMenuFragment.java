/*
 * Builds the watch sub-menu with close, chat and replay entries and attaches click listeners that
 * the owner must set through the setters before the view is created, since they are read only in
 * onCreateView. The replay entry is hidden when the repository's isLastPTTExist check returns
 * false.
 */
package com.lorletra.proptt.wearable.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.data.PTTRepository;

public class SubMenuFragment extends Fragment {

    private ImageButton btn_close;
    private LinearLayout layout_replay;
    private LinearLayout layout_chat;
    private View.OnClickListener onCloseClick;
    private View.OnClickListener onChatClick;
    private View.OnClickListener onReplayClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_submenu, container, false);

        layout_replay = v.findViewById(R.id.layout_replay);
        layout_chat = v.findViewById(R.id.layout_chat);
        btn_close = v.findViewById(R.id.btn_close);

        // A setter called after the view is created does not reach the views already shown.
        btn_close.setOnClickListener(onCloseClick);
        layout_chat.setOnClickListener(onChatClick);
        layout_replay.setOnClickListener(onReplayClick);

        // Visibility is decided once per view creation, so a replay that becomes available later
        // appears only after the view is recreated.
        if(!PTTRepository.getInstance(getActivity()).isLastPTTExist()) {
            layout_replay.setVisibility(View.GONE);
        }

        return v;
    }

    public void setOnCloseClick(View.OnClickListener onCloseClick) {
        this.onCloseClick = onCloseClick;
    }

    public void setOnChatClick(View.OnClickListener onChatClick) {
        this.onChatClick = onChatClick;
    }

    public void setOnReplayClick(View.OnClickListener onReplayClick) {
        this.onReplayClick = onReplayClick;
    }
}
