/*
 * Draws a five-entry menu whose text comes from the items list, with each position fixed to a
 * color. Position 0 uses the default color, 1 and 3 the save color, and 4 the delete color.
 * Position 2 depends on the mode passed to the constructor: in mode 0 it is greyed and its text
 * view disabled, otherwise it uses the save color.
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

import app.model2.PTTRepository2;

import java.util.ArrayList;

public class HistoryMoreListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList items;
	private PTTRepository2 session;
	private int mode = 0;

	public HistoryMoreListAdapter(Context context, ArrayList items, int mode) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		session = PTTRepository2.initInstance(context);
		this.mode = mode;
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
		// A fresh row is inflated on every call and convertView is ignored, so no state carries
		// over from reused rows.
		View view = inflater.inflate(R.layout.custom_ptt_history_more_list,
				parent, false);

		// Placeholder that each case 0 to 4 overwrites; the default case returns before any color
		// is applied.
		int color = 0;

		TextView txtTitle = (TextView) view.findViewById(R.id.txt_more_title);
		switch (position) {
		case 0:
			txtTitle.setText((CharSequence) items.get(position));
			// Context.getColor exists from API 23, and older releases fall back to
			// Resources.getColor; every case below uses this same pattern.
			if (Build.VERSION.SDK_INT >= 23)
				color = context.getColor(R.color.default_color);
			else
				color = context.getResources().getColor(R.color.default_color);
			break;
		case 1:
		case 2:
		case 3:
			txtTitle.setText((CharSequence) items.get(position));
			if (position == 2) {
				if (mode == 0) {
					if (Build.VERSION.SDK_INT >= 23)
						color = context.getColor(R.color.disable_color);
					else
						color = context.getResources().getColor(
								R.color.disable_color);
					// Only the text view is disabled, alongside the grey color.
					txtTitle.setEnabled(false);
				} else {
					if (Build.VERSION.SDK_INT >= 23)
						color = context
								.getColor(R.color.explain_confirm_save_color);
					else
						color = context
								.getResources()
								.getColor(R.color.explain_confirm_save_color);
				}
			} else {
				if (Build.VERSION.SDK_INT >= 23)
					color = context
							.getColor(R.color.explain_confirm_save_color);
				else
					color = context.getResources().getColor(
							R.color.explain_confirm_save_color);
			}

			break;
		case 4:
			txtTitle.setText((CharSequence) items.get(position));
			if (Build.VERSION.SDK_INT >= 23)
				color = context.getColor(R.color.delete_color);
			else
				color = context.getResources().getColor(R.color.delete_color);
			break;
		// Positions past 4 keep the layout's default text and color.
		default:
			return view;
		}

		txtTitle.setTextColor(color);

		return view;
	}
}
