/*
 * Feeds a list view with one row per element of a raw list, labeling each row with the product id
 * of that element, which is cast to BillingItem. Every row is inflated fresh, so convertView is
 * never reused.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.R;

import java.util.ArrayList;

import app.model2.BillingItem;
import app.model2.PTTRepository2;

public class BleSettingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList items;
    private PTTRepository2 appData;

    /**
     * The items list is kept by reference, so its current size and contents are read each time the
     * list draws. Any element that is not a BillingItem makes getView throw a ClassCastException.
     */
    public BleSettingAdapter(Context context, ArrayList items) {

        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appData = PTTRepository2.initInstance(context);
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

        View view = inflater.inflate(R.layout.custom_setting_ble, parent, false);
        TextView generalSettingTxt = (TextView) view.findViewById(R.id.general_setting_txt);
        generalSettingTxt.setText(((BillingItem) items.get(position)).getProductId());

        return view;
    }
}
