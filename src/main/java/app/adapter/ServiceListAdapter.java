/*
 * Shows one row per purchased service held as a JSONObject, giving its product name, its start and
 * end times and a status word. The numeric Type field picks the BillingItem in serviceNames at a
 * fixed slot, and that item's product id becomes the displayed name. UTC time strings are parsed
 * with the DateFormats helper and then reformatted as medium date and time for the device locale.
 * Missing JSON fields or unparseable times stop filling the row at that point and are only logged.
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each element must be a JSONObject; getView casts it without checking.
     */
    private ArrayList services;
    /**
     * Holds BillingItem entries in a fixed slot order; a known Type reads slots 0 to 6, so this
     * list needs at least seven entries.
     */
    private ArrayList serviceNames;
    private LayoutInflater inflater;
    /**
     * Formats in the default locale and time zone at MEDIUM length, for both date and time.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    public ServiceListAdapter(Context context, ArrayList services, ArrayList serviceNames) {
        this.context = context;
        this.services = services;
        this.serviceNames = serviceNames;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int i) {
        // No row object is exposed through the adapter; row data stays inside getView.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        final JSONObject item = (JSONObject) services.get(position);

        // A recycled row is reused, so any field this method does not set keeps the text from the
        // row it showed before.
        if (convertView == null) convertView = inflater.inflate(R.layout.custom_my_service_list, vg, false);

        TextView tvServiceName = ViewHolderUtil.findCachedView(convertView, R.id.txt_service_name);
        TextView tvStartDate = ViewHolderUtil.findCachedView(convertView, R.id.txt_start_date);
        TextView tvEndDate = ViewHolderUtil.findCachedView(convertView, R.id.txt_end_date);
        TextView tvServiceState = ViewHolderUtil.findCachedView(convertView, R.id.txt_using);

        try {
            String status = item.getString("Status");
            String state = null;

            // Only "10" (StandBy) and "20" (Active) are mapped; any other status leaves state
            // null.
            switch (status) {
                case "10":
                    state = context.getString(R.string.StandBy);
                    break;
                case "20":
                    state = context.getString(R.string.Active);
                    break;
            }

            // getInt throws JSONException if Type is missing or not numeric, which skips the name,
            // dates and status for this row.
            final int type = item.getInt("Type");

            String productId = null;
            // unknown service types leave the name text as it is
            boolean knownType = true;

            // The Type maps to a serviceNames slot: 1000→0, 1→1, 7→2, 30→3, 90→4, 180→5, 360→6.
            // For example, Type 30 shows the product id of serviceNames.get(3).
            switch (type) {
                case 1000:
                    productId = ((BillingItem) serviceNames.get(0)).getProductId();
                    break;
                case 1:
                    productId = ((BillingItem) serviceNames.get(1)).getProductId();
                    break;
                case 7:
                    productId = ((BillingItem) serviceNames.get(2)).getProductId();
                    break;
                case 30:
                    productId = ((BillingItem) serviceNames.get(3)).getProductId();
                    break;
                case 90:
                    productId = ((BillingItem) serviceNames.get(4)).getProductId();
                    break;
                case 180:
                    productId = ((BillingItem) serviceNames.get(5)).getProductId();
                    break;
                case 360:
                    productId = ((BillingItem) serviceNames.get(6)).getProductId();
                    break;
                default:
                    knownType = false;
                    break;
            }

            if (knownType) tvServiceName.setText(productId);

            try {
                final String startT = item.getString("StartTime");
                // The stored times are parsed as UTC, and the Date produced is an absolute
                // instant, so the local display below shows it in the device's time zone.
                final Date startDate = DateFormats.getUtcDateTimeFormat().parse(startT);

                String startDateStr = dateFormat.format(startDate);

                final String endT = item.getString("EndTime");
                Date endDate = DateFormats.getUtcDateTimeFormat().parse(endT);
                String endDateStr = dateFormat.format(endDate);

                // The " ~ " suffix lets the start and end fields read as one range, for example
                // "Jan 5, 2024 ~ " followed by the end time.
                tvStartDate.setText(startDateStr + " ~ ");
                tvEndDate.setText(endDateStr);

            } catch (ParseException e) {
                // If either time fails to parse, both date fields keep their previous text, but
                // the status below is still set.
                e.printStackTrace();
            }

            // A null state (unknown status) clears the field. A missing StartTime or EndTime
            // throws JSONException from the inner block, which is not caught there, so this line
            // is skipped.
            tvServiceState.setText(state);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
