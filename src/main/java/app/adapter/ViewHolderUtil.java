/*
 * Caches findViewById results in a SparseArray kept as the view's tag, so repeated lookups of the
 * same id skip the search.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.View;

public abstract class ViewHolderUtil {

	public static <T extends View> T findCachedView(View view, int id) {
		SparseArray vh;
		if((vh=(SparseArray) view.getTag())==null){
			view.setTag(vh=new SparseArray());
		}
		View v;
		if((v=(View) vh.get(id))==null){
			vh.put(id,v =view.findViewById(id));
		}
		return (T) v;
	}
}
