/*
 * Shows each BillingItem in the list as a pass row: a title cut from its productId, its title as
 * the content line and its token as the price text.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.BillingItem;
import app.model2.PTTRepository2;

import java.util.ArrayList;

public class PassListAdapter extends BaseAdapter {

    private Context context;

    private ArrayList items;

    private LayoutInflater inflater;

    private View itemView;

    private PTTRepository2 session;

    public PassListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = PTTRepository2.initInstance(context);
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
        // A new row is inflated on every call, ignoring convertView, and the itemView field keeps
        // only the most recent one.
        itemView = inflater.inflate(R.layout.custom_pass_list_once, parent, false);
        TextView passTitleTxt = (TextView) itemView.findViewById(R.id.txt_pass_title);
        TextView passContentTxt = (TextView) itemView.findViewById(R.id.txt_pass_content);
        TextView passPriceTxt = (TextView) itemView.findViewById(R.id.txt_pass_price);

        String productId = ((BillingItem) items.get(position)).getProductId();
        // show only the part before a parenthesised suffix
        if(productId.indexOf("(")>0){
            productId = productId.substring(0, productId.indexOf("("));
        }
        passTitleTxt.setText(productId);
        passContentTxt.setText(((BillingItem) items.get(position)).getTitle());
        // The token string is shown as the price exactly as stored.
        passPriceTxt.setText(((BillingItem) items.get(position)).getToken());

        return itemView;
    }

}
