/*
 * Flattens a tree into list rows for a BaseAdapter. Subclasses answer hasChildren and getChildren
 * and build each row's view. setItems, updateItems and reloadItems rebuild the parallel rows and
 * states lists by walking the open items depth-first, then notify the list. MultiLevelListView
 * drives toggle, getState and setRequestedItem on clicks.
 */
package com.lorletra.proptt.multilevellistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Adapter for a MultiLevelListView. Subclasses tell the children of an item and make its row; this
 * class flattens the open part of the tree into list rows. Which items are open is kept by object
 * identity, so it survives a reload as long as the same objects are handed in.
 */
public abstract class ViewListener extends BaseAdapter {

    /**
     * The list handed in is kept, not copied, so changes made to it later show only after
     * reloadItems.
     */
    private List roots = new ArrayList();
    /**
     * Open items are compared by identity. Two equal but distinct objects are separate entries, so
     * an item stays open only if the very same instance comes back from the roots or getChildren.
     */
    private final Set<Object> expanded = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * rows and states are parallel lists indexed by list position; reloadItems always clears and
     * refills both together.
     */
    private final List<Object> rows = new ArrayList<Object>();
    private final List<ExpandState> states = new ArrayList<ExpandState>();
    /**
     * The last clicked item that had no children yet: the one whose children a caller fetches.
     */
    private Object requestedItem;

    /**
     * Called only for items that hasChildren reports true for and that are open.
     */
    protected abstract List getChildren(Object object);

    protected abstract View createItemView(Object object, View convertView, ExpandState state);

    protected abstract boolean hasChildren(Object object);

    /**
     * New top items; every item starts closed.
     */
    public void setItems(List items) {
        expanded.clear();
        requestedItem = null;
        // A null list is treated as empty, so the rebuild never iterates null.
        roots = items != null ? items : new ArrayList();
        reloadItems();
    }

    /**
     * New top items keeping what was open. selectedId is the id of the item whose children were
     * asked for (0 for none): that item, the last one clicked without children, opens once it has
     * some.
     */
    public void updateItems(List items, int selectedId) {
        roots = items != null ? items : new ArrayList();
        // selectedId acts only as a flag here: any nonzero value lets the requested item open. If
        // that item still has no children, it stays requested for a later update.
        if (selectedId != 0 && requestedItem != null && hasChildren(requestedItem)) {
            expanded.add(requestedItem);
            requestedItem = null;
        }
        reloadItems();
    }

    /**
     * Rebuilds the rows from the same items, asking for children again.
     */
    public void reloadItems() {
        rows.clear();
        states.clear();
        addRows(roots, 0);
        notifyDataSetChanged();
    }

    /**
     * Depth-first: each item is followed at once by its open subtree. With roots A (open, children
     * a1 and a2) and B, the rows are A, a1, a2, B at levels 0, 1, 1, 0. An item still in the open
     * set whose hasChildren is now false is listed as closed.
     */
    private void addRows(List items, int level) {
        for (Object item : items) {
            boolean expandable = hasChildren(item);
            boolean open = expandable && expanded.contains(item);
            rows.add(item);
            states.add(new ExpandState(level, expandable, open));
            if (open) {
                addRows(getChildren(item), level + 1);
            }
        }
    }

    /**
     * Opens a closed group or closes an open one; returns its new state.
     */
    ExpandState toggle(int position) {
        Object item = rows.get(position);
        // remove returns false when the item was closed, and only then is it added, so one call
        // flips the state either way.
        if (!expanded.remove(item)) {
            expanded.add(item);
        }
        reloadItems();
        // Rows above the toggled item are rebuilt unchanged, so the item is found again and its
        // new state is read from the rebuilt list.
        return states.get(rows.indexOf(item));
    }

    void setRequestedItem(Object item) {
        requestedItem = item;
    }

    ExpandState getState(int position) {
        return states.get(position);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever a group above opens or closes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(rows.get(position), convertView, states.get(position));
    }
}
