/*
 * MultiLevelListView calls this instead of the platform item-click listener. For a group, the
 * state passed is the one after its toggle; for any other row, it is the row's current state.
 */
package com.lorletra.proptt.multilevellistview;

import android.view.View;

/**
 * Clicks on a MultiLevelListView. A row with children is a group: the list opens or closes it,
 * then calls onGroupItemClicked with the new state. Any other row goes to onItemClicked.
 */
public interface ItemListener {

    void onItemClicked(MultiLevelListView parent, View view, Object item, ExpandState state);

    void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ExpandState state);
}
