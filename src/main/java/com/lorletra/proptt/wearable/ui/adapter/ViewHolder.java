package com.lorletra.proptt.wearable.ui.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches child views in the tag of a row view
 */
public class ViewHolder {
    /**
     * Caches child lookups in a SparseArray stored as the view's tag, so the tag must not be used
     * for anything else.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();

        // if viewHolder is null, create new viewHolder
        if(viewHolder == null) {
            // This array is created once per view, and every later call reads from it.
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }

        View childView = viewHolder.get(id);

        // if childView is null, it run 'findViewById' and adds view to viewholder.
        if(childView == null) {
            childView = view.findViewById(id);
            // A null result is stored too, but it is looked up again on the next call because null
            // counts as a miss.
            viewHolder.put(id, childView);
        }

        return (T) childView;
    }
}
