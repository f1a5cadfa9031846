/*
 * Shows the user's passes and payment history as two tabs that swap inflated views in one
 * container. onCreate builds the views, then, for service type 2, fetches current payments (period
 * 0) into the My Pass list; any other type shows the free-service text. On the history tab the
 * period dialog sets selectedMonths and the inquiry button fetches payments for that period. The
 * purchase button opens ProPTTPassActivity; an OK result reloads the pass list and passes
 * RESULT_OK back to this activity's caller. Results arrive through LogSink.write, where level 200
 * means success and the text is a JSON object.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.ClientConfig;
import app.model2.BillingItem;

import app.adapter.PurchaseHistoryAdapter;
import app.adapter.ServiceListAdapter;
import app.adapter.MoreMenuAdapter;

import app.model.LogSink;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPassActivity extends RootActivity {

	private Resources r;
	private LayoutInflater mInflater;

	/**
	 * Session repository that supplies the user id and app key for every getPayments call.
	 */
	private ClientConfig m;

	private View choiceButtonsView;
	private Button myPassButton;
	private Button paymentHistoryButton;
	private View actionBarView;

	private LinearLayout myPassView;
	/**
	 * Fixed catalogue of pass names, handed to both list adapters.
	 */
	private ArrayList passList = new ArrayList();
	private LinearLayout contentContainer;
	private TextView serviceTypeText;
	private ListView myPassListView;
	private ServiceListAdapter myPassAdapter;
	/**
	 * JSON payment objects shown on the My Pass tab; created in initViews, so initViews must run
	 * before loadPaymentStatus.
	 */
	private ArrayList myPassItems;
	private Button purchaseButton;
	private Button monthButton;
	private View purchaseHistoryView;
	private ListView purchaseHistoryListView;
	private ArrayList purchaseHistoryItems;

	private TextView noHistoryText;
	private PurchaseHistoryAdapter purchaseHistoryAdapter;
	private TextView commentText;
	/**
	 * Period in months for history queries: 1, 3, 6 or 12, starting at 1 to match the initial
	 * button label.
	 */
	private int selectedMonths = 1;
	private Button paymentInquiryButton;
	/**
	 * Identifies the purchase screen's result in onActivityResult.
	 */
	private final int paymentRequestCode = 1001;
	boolean needsRefresh = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_pass);

		// Runs before the branch below, since both paths use views and lists that initViews
		// creates.
		initViews();

		// Service type 2 is the paid case that needs a server lookup; any other value is shown as
		// free service.
		if(prefs.getSessionRepository().getServiceType() == 2) {
			showProgressDialog();
			loadPaymentStatus();
		} else {
			// FREE
			serviceTypeText.setText(getString(R.string.FreeService));
			commentText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fetches current passes with a period of 0. An empty JSON object means free service;
	 * otherwise the "Payments" array is copied into myPassItems. A non-empty object without that
	 * array throws, is caught, and leaves the list empty while the dialog is still dismissed.
	 */
	private void loadPaymentStatus() {
		audioRouter.getPayments(m.getUserId(), m.getAppKey(), 0, new LogSink() {
			@Override
			public void write(int _level, String _log) {
				if (_level == 200) {
					DLog.log(logTag, "payment() result : " + _log);
					JSONObject jo;
					try {
						// Cleared first so a reload after a purchase does not repeat entries.
						myPassItems.clear();
						jo = new JSONObject(_log);
						int n = jo.length();
						if (n == 0) {
							serviceTypeText.setText(getString(R.string.FreeService));
							commentText.setVisibility(View.VISIBLE);
						} else {
							commentText.setVisibility(View.GONE);
							JSONArray ja = jo.getJSONArray("Payments");
							for(int i=0; i<ja.length(); i++) {
								myPassItems.add(ja.getJSONObject(i));
							}
							serviceTypeText.setText(getString(R.string.PaidService));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The dialog dismissal and list refresh are posted to the UI thread and run
					// even after a parse error.
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							myPassAdapter.notifyDataSetChanged();
						}
					});
				} else {
					// On failure the list keeps what it held before, since it is cleared only on
					// success.
					DLog.log(logTag, "payment() result : Fail");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
						}
					});
				}
			}
		});
	}

	private void initViews() {
		r = getResources();

		m = prefs.getSessionRepository();

		choiceButtonsView = findViewById(R.id.my_pass_choice_btn);
		actionBarView = findViewById(R.id.my_pass_action_bar);
		// The left and right buttons of the shared choice bar act as the two tabs.
		myPassButton = (Button) choiceButtonsView.findViewById(R.id.left_btn);
		paymentHistoryButton = (Button) choiceButtonsView.findViewById(R.id.right_btn);

		((TextView)actionBarView.findViewById(R.id.action_bar_title)).setText(getResources().getString(R.string.MyPass));
		actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPassActivity.this.finish();
			}
		});

		passList.add(new BillingItem(null, "Monthly Pass", "Use ProPTT monthly", ""));
		passList.add(new BillingItem(null, "1-Day Pass  ", "Use ProPTT for 1day", ""));
		passList.add(new BillingItem(null, "7-Day Pass", "Use ProPTT for 7days", ""));
		passList.add(new BillingItem(null, "30-Day Pass", "Use ProPTT for 30days", ""));
		passList.add(new BillingItem(null, "90-Day Pass", "Use ProPTT for 90days", ""));
		passList.add(new BillingItem(null, "180-Day Pass", "Use ProPTT for 180days", ""));
		passList.add(new BillingItem(null, "360-Day Pass", "Use ProPTT for 360days", ""));

		myPassButton.setSelected(true);
		myPassButton.setText("My Pass");
		paymentHistoryButton.setText("Payment History");

		mInflater = getLayoutInflater();
		// Each tab view is inflated once with no parent and swapped into the container; My Pass is
		// added first to match its selected button.
		myPassView = (LinearLayout) mInflater.inflate(R.layout.custom_my_pass, null, false);
		serviceTypeText = myPassView.findViewById(R.id.txt_service_type);
		myPassListView = myPassView.findViewById(R.id.my_pass_list_view);
		purchaseButton = myPassView.findViewById(R.id.btn_purchase);

		contentContainer = (LinearLayout) findViewById(R.id.view_adder);
		myPassView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		contentContainer.addView(myPassView);

		purchaseHistoryView = mInflater.inflate(R.layout.custom_purchase_history, null, false);
		purchaseHistoryListView = (ListView) purchaseHistoryView.findViewById(R.id.purchase_history_list_view);
		purchaseHistoryItems = new ArrayList();
		myPassItems = new ArrayList();

		monthButton = (Button)purchaseHistoryView.findViewById(R.id.btn_month);
		monthButton.setText(getString(R.string.OneMonth) + "  ");
		
		paymentInquiryButton = (Button)purchaseHistoryView.findViewById(R.id.btn_payment_inquiry);
		noHistoryText = (TextView)purchaseHistoryView.findViewById(R.id.text_not_existing);

		commentText = (TextView)myPassView.findViewById(R.id.txt_comment);

		// Bound to its list only when the first inquiry response arrives.
		purchaseHistoryAdapter = new PurchaseHistoryAdapter(this, purchaseHistoryItems, passList);

		myPassAdapter = new ServiceListAdapter(this, myPassItems, passList);
		myPassListView.setAdapter(myPassAdapter);

		monthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPeriodDialog();
			}
		});

		paymentInquiryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// Earlier results are dropped before the request, so a new period never mixes with
				// the last one.
				purchaseHistoryItems.clear();
				audioRouter.getPayments(m.getUserId(), m.getAppKey(), selectedMonths, new LogSink() {
					@Override
					public void write(int _level, String _log) {
						if (_level == 200) {
							DLog.log(logTag, "payment() result : " + _log);
							JSONObject jo;
							try {
								jo = new JSONObject(_log);
								int n = jo.length();
								if (n == 0) {
									noHistoryText.setVisibility(View.VISIBLE);
								} else {
									noHistoryText.setVisibility(View.GONE);
									JSONArray ja = jo.getJSONArray("Payments");
									for(int i=0; i<ja.length(); i++) {
										purchaseHistoryItems.add(ja.getJSONObject(i));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Setting the adapter on each response rebinds the list to the
							// refreshed items.
							purchaseHistoryListView.setAdapter(purchaseHistoryAdapter);
						} else {
							DLog.log(logTag, "payment() result : Fail");
						}
						// Runs on both success and failure so the progress dialog never stays up.
						dismissProgressDialog();
					}
				});
			}
		});

		myPassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myPassButton.setSelected(true);
				paymentHistoryButton.setSelected(false);
				// Removing all views first keeps exactly one tab view in the container.
				contentContainer.removeAllViews();
				contentContainer.addView(myPassView);
			}
		});

		paymentHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myPassButton.setSelected(false);
				paymentHistoryButton.setSelected(true);
				contentContainer.removeAllViews();
				contentContainer.addView(purchaseHistoryView);
			}
		});

		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyPassActivity.this, ProPTTPassActivity.class);
				startActivityForResult(intent, paymentRequestCode);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the purchase screen triggers a reload; cancels are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == paymentRequestCode) {
			showProgressDialog();
			needsRefresh = true;
			loadPaymentStatus();
            // Tells the activity that opened this screen that a purchase went through.
            setResult(RESULT_OK);
		}
	}

	// More Dialog
	private AlertDialog.Builder dialogBuilder8;
	private Dialog moreDialog;

	/**
	 * Builds a new period picker each call. Positions 0 to 3 map to 1, 3, 6 and 12 months and
	 * relabel the month button; position 4 (Cancel) changes nothing. For example, tapping position
	 * 2 sets selectedMonths to 6, and the next inquiry asks for six months.
	 */
	private void showPeriodDialog() {
		dialogBuilder8 = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.custom_more_dialog, null, false);
		ListView listView = (ListView) view.findViewById(R.id.more_list);
		ArrayList listViewItems = new ArrayList();
		listViewItems.add(getString(R.string.OneMonth));
		listViewItems.add(getString(R.string.ThreeMonth));
		listViewItems.add(getString(R.string.SixMonth));
		listViewItems.add(getString(R.string.OneYear));
		listViewItems.add(getString(R.string.Cancel));

		MoreMenuAdapter adapter = new MoreMenuAdapter(MyPassActivity.this, listViewItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:// 1 Month
						monthButton.setText(getString(R.string.OneMonth) + "  ");
						selectedMonths = 1;
						break;
					case 1:// 3 Month
						monthButton.setText(getString(R.string.ThreeMonth) + "  ");
						selectedMonths = 3;
						break;
					case 2:// 6 Month
						monthButton.setText(getString(R.string.SixMonth) + "  ");
						selectedMonths = 6;
						break;
					case 3:// 1 Year
						monthButton.setText(getString(R.string.OneYear) + "  ");
						selectedMonths = 12;
						break;
					case 4:// Cancel
					default:
						break;
				}

				// Any choice, Cancel included, closes the picker.
				if(moreDialog!=null)
					moreDialog.dismiss();
			}
		});

		dialogBuilder8.setView(view);
		// Closes any earlier picker so only one is open at a time.
		if (moreDialog != null)
			moreDialog.dismiss();
		moreDialog = dialogBuilder8.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed on destroy so the dialog window does not outlive the activity.
		if (moreDialog != null) {
			moreDialog.dismiss();
			moreDialog = null;
		}
	}
}
