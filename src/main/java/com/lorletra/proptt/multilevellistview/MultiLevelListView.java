/*
 * Shows a tree as a flat ListView whose adapter must be a ViewListener. Every constructor installs
 * a private item-click listener that looks the clicked row up in the adapter. A row with children
 * is toggled there and its new state is reported as a group click. Any other row is remembered as
 * the adapter's requested item and reported as a plain click.
 */
package com.lorletra.proptt.multilevellistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list of a tree: rows with children open and close on a click. Its adapter is a ViewListener.
 */
public class MultiLevelListView extends ListView {

    private ViewListener adapter;
    private ItemListener itemListener;

    public MultiLevelListView(Context context) {
        super(context);
        init();
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiLevelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The platform listener is set once here. The public setOnItemClickListener overload
        // taking an ItemListener only stores the callback, so the adapter work always runs before
        // the caller hears of the click.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null) {
                    return;
                }
                Object item = adapter.getItem(position);
                // Expandability is read from the state before toggling, since toggle rebuilds
                // every row and state.
                if (adapter.getState(position).isExpandable()) {
                    ExpandState state = adapter.toggle(position);
                    if (itemListener != null) {
                        itemListener.onGroupItemClicked(MultiLevelListView.this, view, item, state);
                    }
                } else {
                    // The leaf is recorded so that a later updateItems can open it once it has
                    // children.
                    adapter.setRequestedItem(item);
                    if (itemListener != null) {
                        itemListener.onItemClicked(MultiLevelListView.this, view, item, adapter.getState(position));
                    }
                }
            }
        });
    }

    public void setAdapter(ViewListener adapter) {
        // Kept as a ViewListener so the click handler can call toggle, getState and
        // setRequestedItem, which BaseAdapter lacks.
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(ItemListener listener) {
        this.itemListener = listener;
    }
}
