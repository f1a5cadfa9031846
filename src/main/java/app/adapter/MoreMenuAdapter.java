/*
 * Turns a list of titles into the rows of a small menu and colors each row by its position.
 * getView builds a fresh row on every call. getCount follows the list size, but getItem returns
 * null, so callers get row content only through getView.
 */
package app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.R;

import java.util.ArrayList;

public class MoreMenuAdapter extends BaseAdapter {
    private Context context;
    /**
     * Elements are cast to CharSequence in getView, so every entry shown at positions 0 to 4 must
     * be one; the list size alone sets getCount.
     */
    private ArrayList titles;
    private LayoutInflater inflater;

    public MoreMenuAdapter(Context context, ArrayList titles) {
        this.context = context;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // No backing object is exposed for any position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is always replaced by a newly inflated row, so recycled views are never
        // reused; passing parent with attachToRoot false still applies the layout's parameters.
        convertView = inflater.inflate(R.layout.custom_ptt_history_more_list, parent, false);
        TextView txtMoreTitle = (TextView) convertView.findViewById(R.id.txt_more_title);

        // Positions 0 to 3 get the confirm color and position 4 the delete color. Positions 5 and
        // up keep the layout's default text and color, because the title is never set for them.
        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
                txtMoreTitle.setText((CharSequence) titles.get(position));
                // Context.getColor exists only from API 23, so older devices go through
                // Resources.getColor.
                txtMoreTitle.setTextColor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? context.getColor(R.color.explain_confirm_save_color) : context.getResources().getColor(R.color.explain_confirm_save_color));
                break;
            case 4:
                txtMoreTitle.setText((CharSequence) titles.get(position));
                txtMoreTitle.setTextColor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? context.getColor(R.color.delete_color) : context.getResources().getColor(R.color.delete_color));
                break;
            default:
                break;
        }
        return convertView;
    }
}
