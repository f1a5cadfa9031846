/*
 * Lists share targets as icon-and-label rows. The constructor fixes the labels once: a message
 * entry and an email entry always, plus a third only when the server category is not 0 and
 * isSendSharedLink is false. The list therefore holds two or three rows. getView recycles rows,
 * sets the icon by position and takes the label from the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.PTTRepository2;

import java.util.ArrayList;

public class ShareListAdapter extends BaseAdapter {

    private ArrayList items;

    LayoutInflater inflater;
    Context context;

    public ShareListAdapter(Context context, boolean isSendSharedLink) {
        super();

        this.context = context;
        items = new ArrayList();
        // Labels are resolved from string resources at construction, so the list keeps whatever
        // text was current then.
        items.add(context.getResources().getString(R.string.Message));
        items.add(context.getResources().getString(R.string.Email));
        if (PTTRepository2.initInstance(context).getServerCategory() != 0
                && !isSendSharedLink)
            items.add(context.getResources().getString(R.string.Facebook));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is looked up lazily, and a row is inflated only when none is recycled.
        // Reused rows get their icon and text reset below, so they show no earlier entry.
        if(convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_share_list, parent, false);
        }

        ImageView shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
        TextView shareTxt = (TextView) convertView.findViewById(R.id.share_txt);

        switch (position) {
            case 0:
                shareIcon.setBackgroundResource(R.drawable.icon_message);
                break;
            case 1:
                shareIcon.setBackgroundResource(R.drawable.icon_email);
                break;
            case 2:
                shareIcon.setBackgroundResource(R.drawable.icon_facebook);
                break;
            // Never reached, since the list holds at most three entries and positions stay within
            // 0 to 2.
            default:
                return convertView;
        }

        shareTxt.setText((CharSequence) items.get(position));

        return convertView;
    }
}
