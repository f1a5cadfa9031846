/*
 * Lists countries with a live name filter. The constructor copies every entry into shownCountries,
 * filter rebuilds that list from the full list and refreshes the view, and getCount, getItem and
 * getView read only the shown list. Rows are recycled through convertView and ViewHolderUtil, so
 * every bind sets both the name and the check mark's visibility.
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

import org.json.JSONObject;

import java.util.ArrayList;

import app.util2.StringMatcher;

/**
 * Country picker rows over JSONObject entries ("Name", "Code"). The row whose Code equals the
 * code given at construction shows the check mark. filter keeps the entries whose Name matches.
 */
public class CountryListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList countries;
    /**
     * What the list shows: always a subset of countries in their original order, rebuilt from
     * scratch on each filter call.
     */
    private ArrayList shownCountries = new ArrayList();
    private String selectedCode;

    public CountryListAdapter(Context context, ArrayList countries, String selectedCode) {
        this.inflater = LayoutInflater.from(context);
        this.countries = countries;
        this.selectedCode = selectedCode;
        shownCountries.addAll(countries);
    }

    /**
     * An empty query shows every country again.
     */
    public void filter(String query) {
        shownCountries.clear();
        for (Object o : countries) {
            JSONObject country = (JSONObject) o;
            // query must not be null; an empty query short-circuits, so StringMatcher is asked
            // only for a non-empty query.
            if (query.length() == 0 || StringMatcher.matches(country.optString("Name"), query)) {
                shownCountries.add(country);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownCountries.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return (JSONObject) shownCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_country_list, parent, false);
        }
        TextView nameText = ViewHolderUtil.findCachedView(convertView, R.id.txt_country_name);
        ImageView checkImage = ViewHolderUtil.findCachedView(convertView, R.id.img_country_check);

        JSONObject country = getItem(position);
        nameText.setText(country.optString("Name"));
        // The check mark is set in both directions because a recycled row may still show the mark
        // of the row it showed before.
        if (country.optString("Code").equals(selectedCode)) {
            checkImage.setVisibility(View.VISIBLE);
        } else {
            checkImage.setVisibility(View.GONE);
        }
        return convertView;
    }
}
