/*
 * Shows a presence submenu with online, busy and close targets. It holds no state of its own and
 * changes nothing itself; the host decides what each click does through the three setters. Each
 * listener is stored in a field and attached only in onCreateView. So the setters must run before
 * the view is created, and a listener left null gives that target no handler.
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

/**
 * Submenu for changing Presence
 */
public class PresenceSubMenuFragment extends Fragment {
    private LinearLayout layout_busy;
    private LinearLayout layout_online;
    private ImageButton btn_close;
    private View.OnClickListener onCloseClick;
    private View.OnClickListener onOnlineClick;
    private View.OnClickListener onBusyClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_presence_submenu, container, false);
        layout_busy = view.findViewById(R.id.layout_busy);
        layout_online = view.findViewById(R.id.layout_online);
        btn_close = view.findViewById(R.id.btn_close);

        // Listeners set after this point reach the views only when they are created again.
        btn_close.setOnClickListener(onCloseClick);

        layout_online.setOnClickListener(onOnlineClick);

        layout_busy.setOnClickListener(onBusyClick);

        return view;
    }

    /**
     * Set OnClickListener for close button
     */
    public void setOnCloseClick(View.OnClickListener onCloseClick) {
        this.onCloseClick = onCloseClick;
    }

    /**
     * Set OnClickListener for online button
     */
    public void setOnOnlineClick(View.OnClickListener onOnlineClick) {
        this.onOnlineClick = onOnlineClick;
    }

    /**
     * Set OnClickListener for busy button
     */
    public void setOnBusyClick(View.OnClickListener onBusyClick) {
        this.onBusyClick = onBusyClick;
    }
}
