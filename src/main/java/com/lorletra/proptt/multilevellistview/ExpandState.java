/*
 * Holds one row's place in the flattened tree. ViewListener builds one for each row on every
 * rebuild and passes it to row views and click listeners. Its fields never change after
 * construction.
 */
package com.lorletra.proptt.multilevellistview;

/**
 * Where a row stands in the tree: its depth (0 for a top item), whether it has children and
 * whether they are shown.
 */
public class ExpandState {

    private final int level;
    private final boolean expandable;
    private final boolean expanded;

    public ExpandState(int level, boolean expandable, boolean expanded) {
        this.level = level;
        this.expandable = expandable;
        this.expanded = expanded;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
