/*
 * Lists push-to-talk setting rows from a raw list of BillingItem elements, titling each row with
 * the item's product id. Positions 1 and 11 use a plain title layout with its switch hidden. Every
 * other position uses a radio-button layout, where the title and radio are activated when the
 * item's state is 1. Rows are inflated fresh on each call.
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

import com.lorletra.proptt.R;

import java.util.ArrayList;

import app.model2.BillingItem;
import app.model2.PTTRepository2;

public class PushToTalkSettingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList items;
    private PTTRepository2 appData;

    private MediaPlayer player;
    private int playingPosition=-1;

    /**
     * The items list is kept by reference, so changes made elsewhere appear the next time the list
     * draws.
     */
    public PushToTalkSettingAdapter(Context context, ArrayList items) {

        player = new MediaPlayer();

        this.context = context;
        this.items = items;

        appData = PTTRepository2.initInstance(context);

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

        View view;

        // Only the index picks the layout, not the item. For example, a 12-item list gets plain
        // title rows at 1 and 11 and radio rows everywhere else. Those title items must still be
        // BillingItem objects for their titles.
        switch (position) {

            case 1:
            case 11: {

                view = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
                ImageView slideImg = (ImageView) view.findViewById(R.id.auto_login_switch_button);
                TextView titleTxt = (TextView) view.findViewById(R.id.auto_login_txt);
                slideImg.setVisibility(View.GONE);
                titleTxt.setText(((BillingItem)items.get(position)).getProductId());

                break;
            }

            default: {

                view = this.inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);

                TextView titleTxt = (TextView) view.findViewById(R.id.ptt_setting_title);
                // setPadding takes pixels, so this 30 offset is not scaled for screen density.
                titleTxt.setPadding(30, 0, 0, 0);
                titleTxt.setText(((BillingItem)items.get(position)).getProductId());

                ImageView radio = (ImageView) view.findViewById(R.id.ptt_setting_radio);

                // State 1 activates both the title and the radio, so the layout's activated
                // styling applies to them. Any other state clears both.
                if(((BillingItem)items.get(position)).getState() == 1) {
                    titleTxt.setActivated(true);
                    radio.setActivated(true);
                } else {
                    titleTxt.setActivated(false);
                    radio.setActivated(false);
                }

                break;
            }
        }

        return view;
    }

}
