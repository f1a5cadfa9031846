/*
 * Lets the user search channels by text and open one in ChannelDetailActivity. performSearch
 * clears the shown rows and asks networkManager for results. onChannelSearched later parses the
 * JSON reply into Item objects for ChannelSearchAdapter and keeps each reply's raw "Channel" array
 * in channelData. A row tap rebuilds one flat list from those arrays, so the adapter position
 * picks the matching raw object, which is sent as the "data" extra. The text watcher and the
 * editor listener decide when a search may start.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorletra.proptt.R;

import app.adapter.ChannelSearchAdapter;
import app.model2.Item;

public class ChannelSearchActivity extends RootActivity {

	private Button clearButton;
	private TextWatcher searchTextWatcher;
	/**
	 * Holds one JSONArray per reply, in arrival order. performSearch replaces it with an empty
	 * array before each request so that it stays aligned with results.
	 */
	private JSONArray channelData;
	/**
	 * Shared with the adapter by reference, so it is cleared and filled in place, each time
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList results;
	private ChannelSearchAdapter adapter;
	private View actionBar;
	private EditText searchInput;
	private Button searchButton;
	private ListView resultList;
	private View searchBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_search);

		initViews();
	}

	private void initViews()
	{
		searchBar = findViewById(R.id.channel_search_bar);
		searchInput = (EditText)searchBar.findViewById(R.id.edit_search_input);
		clearButton = (Button)searchBar.findViewById(R.id.btn_delete);
		searchButton = (Button)searchBar.findViewById(R.id.btn_search_button);

		resultList = (ListView)findViewById(R.id.channel_search_list);
		results = new ArrayList();
		adapter = new ChannelSearchAdapter(this,results);
		resultList.setAdapter(adapter);

		searchInput.setHint(getString(R.string.HintChannelSearch));

		actionBar = findViewById(R.id.channel_search_action_bar);
		((TextView)actionBar.findViewById(R.id.action_bar_title)).setText(getResources().getString(R.string.ChannelSearch));
		// actionBar
		findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The main activity's pause hook runs at once, while finish is deferred 400 ms by
				// posting it to the action bar view.
				RootActivity.prefs.getMainActivity().onPauseHook();

				actionBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 400);
			}
		});
		findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(ChannelSearchActivity.this,ChannelDetailActivity.class);
				JSONArray channels = new JSONArray();
				try {
					// flatten the result pages into one list matching the adapter positions
					for (int i = 0; i < channelData.length(); i++) {
						for (int j = 0; j < channelData
								.getJSONArray(i).length(); j++) {
							channels.put(channelData.getJSONArray(i).getJSONObject(
									j));
						}
					}
					// This works because replies are appended to channelData and results in the
					// same order: with pages of 3 and 2 channels, position 4 is the second object
					// of the second page.
					intent.putExtra("data", channels.getJSONObject(position).toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


		});


		// watcher
		searchTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The search button needs at least two non-blank characters: "a" or " a " keeps it
				// disabled and hides the clear button, while "ab" enables it.
				if(s.toString().trim().length() > 1)
				{
					clearButton.setVisibility(View.VISIBLE);
					searchButton.setEnabled(true);
				}
				else
				{
					clearButton.setVisibility(View.INVISIBLE);
					searchButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();

				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
		});

		searchInput.addTextChangedListener(searchTextWatcher);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher above, which hides this button and disables
				// search again.
				searchInput.setText(null);
			}
		});

		//touch search start search
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard action searches on any non-blank text, even a single character, so
				// it is looser than the search button. It hides the keyboard either way and always
				// returns true, consuming the action.
				if(!searchInput.getText().toString().trim().equals("")) {
					performSearch();
				}

				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				return true;
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void performSearch()
	{
		try {
			showProgressDialog();
			// Emptying the list and channelData before the request keeps stale rows from showing
			// and keeps later taps aligned with the new reply.
			results.clear();
			channelData = new JSONArray();
			adapter.notifyDataSetChanged();

			// Both the raw text and a copy with hyphens removed are sent: "12-34" gives "12-34" as
			// the first argument and "1234" as the second.
			String searchInputOldValue = searchInput.getText().toString().replace("-","");
			String searchInputNewValue = searchInput.getText().toString();
			networkManager.searchChannel(searchInputNewValue,searchInputOldValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChannelSearched(final String response) {
		super.onChannelSearched(response);
		// A null response is ignored, and the progress dialog is left as it is.
		if(response != null)
		{
			// Parsing and view changes go through runOnUiThread so that the adapter and layouts
			// are touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONArray array;
					ArrayList add = new ArrayList();
					dismissProgressDialog();
					try {
						JSONObject json = new JSONObject(response);
						// Any reply carrying ResponseCode ends here without adding rows. Only code
						// 204 swaps the list for the not-found layout.
						if(json.has("ResponseCode"))
						{
							if(json.getInt("ResponseCode") == 204)
							{
								findViewById(R.id.layout_result_not_found).setVisibility(View.VISIBLE);
								findViewById(R.id.channel_search_list).setVisibility(View.GONE);
								findViewById(R.id.layout_lets_search).setVisibility(View.GONE);
								dismissProgressDialog();
								return;
							}
							return;
						}

						array = json.getJSONArray("Channel");
						// The whole page is stored before its items are parsed, so the row tap can
						// hand the full JSON object to the detail screen.
						channelData.put(array);
						for (int i = 0; i < array.length() ; i ++)
						{
							JSONObject o = array.getJSONObject(i);

							if(o.has("Status"))
							{
								// Objects with a Status field use the Item constructor that takes
								// it first. The remaining arguments are the same as in the other
								// branch.
								add.add(new Item(o.getInt("Status"),o.getString("OwnerName"), o.getString("Description"), o.getString("ChannelType2"), o.getInt("ChannelID"), o.getBoolean("IsEncrypted"), o.getString("Notification"), o.getString("Function"), o.getString("ChannelName"), o.getString("OwnerID"),o.getString("ChannelNo"),o.getInt("TOT"), o.getBoolean("IsRecordable"), o.getString("ChannelType")));
							}
							else
							{
								add.add(new Item(o.getString("OwnerName"), o.getString("Description"), o.getString("ChannelType2"), o.getInt("ChannelID"), o.getBoolean("IsEncrypted"), o.getString("Notification"),o.getString("Function"),o.getString("ChannelName"),o.getString("OwnerID"), o.getString("ChannelNo"), o.getInt("TOT"), o.getBoolean("IsRecordable"), o.getString("ChannelType")));
							}
						}

						// Items are gathered in a local list first, so a JSONException partway
						// through adds none of this page's rows.
						results.addAll(add);
						adapter.notifyDataSetChanged();

						findViewById(R.id.layout_lets_search).setVisibility(View.GONE);
						findViewById(R.id.layout_result_not_found).setVisibility(View.GONE);
						findViewById(R.id.channel_search_list).setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

}
