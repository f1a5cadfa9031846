/*
 * Renders purchase records, each a JSONObject, as rows showing the plan name, the payment status
 * and the commit time. The record's numeric Type selects an entry of the plans list whose
 * productId names the plan, and the UTC CommitTime is reformatted for display.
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
import app.model2.DateFormats;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryAdapter extends BaseAdapter {

    private Context context;

    private ArrayList records, plans;

    private LayoutInflater inflater;

    /**
     * Built once per adapter, with a long date and a medium time in the default locale at
     * construction; every row is formatted through it.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

    public PurchaseHistoryAdapter(Context context, ArrayList records, ArrayList plans) {
        this.context = context;
        this.records = records;
        this.plans = plans;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return records.size();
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

        // records must hold JSONObject elements, or this cast throws.
        JSONObject record = (JSONObject) records.get(position);

        // Recycled rows keep their old text, so any field that the code below does not set still
        // shows the previous record's value.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_purchase_history_list, parent, false);

        }
        TextView serviceType = ViewHolderUtil.findCachedView(convertView, R.id.text_service_type);
        TextView payment = ViewHolderUtil.findCachedView(convertView, R.id.text_payment);
        TextView date = ViewHolderUtil.findCachedView(convertView, R.id.text_date);

        try {
            int type = record.getInt("Type");
            // Type picks a fixed plans index: 1000→0, 1→1, 7→2, 30→3, 90→4, 180→5, 360→6. For
            // example, Type 30 shows the productId of plans.get(3). plans therefore needs at least
            // seven entries, and any other Type leaves the service text as it was.
            switch (type) {
                case 1:
                    serviceType.setText(((BillingItem) plans.get(1)).getProductId());
                    break;
                case 7:
                    serviceType.setText(((BillingItem) plans.get(2)).getProductId());
                    break;
                case 30:
                    serviceType.setText(((BillingItem) plans.get(3)).getProductId());
                    break;
                case 90:
                    serviceType.setText(((BillingItem) plans.get(4)).getProductId());
                    break;
                case 180:
                    serviceType.setText(((BillingItem) plans.get(5)).getProductId());
                    break;
                case 360:
                    serviceType.setText(((BillingItem) plans.get(6)).getProductId());
                    break;
                case 1000:
                    serviceType.setText(((BillingItem) plans.get(0)).getProductId());
                    break;
        }
            String status = record.getString("Status");
            // status "90" marks a refunded purchase
            switch (status) {
                case "90":
                    payment.setText(context.getString(R.string.Refund));
                    break;
                default:
                    payment.setText(context.getString(R.string.CompletePurchased));
                    break;
            }

            try {
                // CommitTime is parsed with the UTC pattern from DateFormats and shown in the
                // local format; a ParseException only leaves the date text unchanged.
                date.setText(dateFormat.format(DateFormats.getUtcDateTimeFormat().parse(record.getString("CommitTime"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
