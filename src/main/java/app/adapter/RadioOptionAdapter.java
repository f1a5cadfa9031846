/*
 * List adapter that renders a list of BillingItem objects as option rows. Positions 1 and 11
 * become plain text rows built from the auto-login layout with its switch hidden; every other
 * position becomes a radio row whose title and radio image are activated when the item's state is
 * 1. Each row shows the item's product id, and every getView call inflates a new view.
 */
package app.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.BillingItem;
import app.model2.PTTRepository2;

import com.lorletra.proptt.R;

import java.util.ArrayList;

public class RadioOptionAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw list; getView casts each element to BillingItem, so other element types fail there.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private int selectedIndex = -1;
    private MediaPlayer player = new MediaPlayer();
    private PTTRepository2 settings;

    public RadioOptionAdapter(Context context, ArrayList items) {
        super();
        this.context = context;
        this.items = items;
        settings = PTTRepository2.initInstance(this.context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fixed indices: with fewer than 12 items only position 1 takes this branch.
        if (position == 1 || position == 11) {
            convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
            ImageView button = (ImageView)convertView.findViewById(R.id.auto_login_switch_button);
            button.setVisibility(View.GONE);
            TextView txt = (TextView)convertView.findViewById(R.id.auto_login_txt);

             txt.setText(((BillingItem)items.get(position)).getProductId());
            return convertView;
        }
        convertView = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);

        TextView title = (TextView)convertView.findViewById(R.id.ptt_setting_title);
        // Indents the radio row title by 30 pixels on the left.
        title.setPadding(30,0,0,0);
         title.setText(((BillingItem)items.get(position)).getProductId());
        ImageView radioButton = (ImageView)convertView.findViewById(R.id.ptt_setting_radio);
        // Any state other than 1, including 0, clears the activated flag on both views.
        if(((BillingItem)items.get(position)).getState() == 1){
            title.setActivated(true);
            radioButton.setActivated(true);
        }else{
            title.setActivated(false);
            radioButton.setActivated(false);
        }

        return convertView;
    }

}
