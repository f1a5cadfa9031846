/*
 * Shows a list of languages with a check mark on the one whose code matches the first selected
 * code. Each element of languages is a StringPair: its second value is shown as text, and its
 * first value is compared with selectedCodes.get(0). Rows are inflated only when no recycled view
 * is passed in.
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

import app.model2.StringPair;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter{
	/**
	 * Only element 0 is read, so an empty list makes every getView call throw
	 * IndexOutOfBoundsException.
	 */
	ArrayList selectedCodes;
	ArrayList languages;
	Context context;

	public LanguageAdapter(Context context, ArrayList languages, ArrayList selectedCodes) {
		this.context = context;
		this.languages = languages;
		this.selectedCodes = selectedCodes;
	}

	@Override
	public int getCount() {
		return languages.size();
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
		if (convertView == null) {
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_language, parent, false);
		}

		TextView languageText = ViewHolderUtil.findCachedView(convertView, R.id.language_txt);
		ImageView languageCB = ViewHolderUtil.findCachedView(convertView, R.id.language_check);

		languageText.setText(((StringPair) this.languages.get(position)).second);

		// The match uses equals on element 0, so a null there throws. For example, a selected "en"
		// checks only the row whose pair.first is "en", and every other row hides its check with
		// GONE.
		if(((String) selectedCodes.get(0)).equals(((StringPair) this.languages.get(position)).first)) {
			languageCB.setVisibility(View.VISIBLE);
		}else {
			languageCB.setVisibility(View.GONE);
		}
		return convertView;
	}
}
