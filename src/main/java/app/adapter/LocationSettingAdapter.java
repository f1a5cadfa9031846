/*
 * Builds each row of a fixed-position location settings list, choosing the layout and state by row
 * index alone, with row text taken from BillingItem entries in the supplied list. Whether a row is
 * enabled depends on policy and session values read from the hosting LocationSettingActivity.
 * Switch states come from PttPreferences, and the scan rows read the shared PTTRepository2 state.
 * While scanning and the external device are both on, the device-list row sends start and stop
 * intents to PTTService, prints up to four scan results, then refills the shown list from the
 * pending one. scrollHandler scrolls to the last row using the list view that earlier getView
 * calls captured.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.LocationSettingActivity;

import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Each entry is cast to BillingItem, with getProductId used as the row title or heading and
 * getTitle as explanation text, so entries must sit at the indexes the switch below expects.
 */
public class
LocationSettingAdapter extends BaseAdapter {

	private Context context;
	
  /**
   * getCount returns its size, so any case whose position is at or beyond that size is never
   * requested by the list.
   */
  private ArrayList items;
	private PttPreferences settings;
	/**
	 * Shared scan state read by rows 14 to 17: scan availability, beacon and pending lists, and
	 * Wi-Fi alert and recent lists.
	 */
	private PTTRepository2 scanState;

	private LayoutInflater inflater;
	/**
	 * Reassigned each time row 0 is built.
	 */
	ImageView locationSwitch;
	/**
	 * Overwritten by every radio or beacon row build, so it refers only to the most recently built
	 * one.
	 */
	private ImageView radioButton;
  /**
   * Stays null until row 12, 14, 15, 16 or 17 has been built; scrollHandler dereferences it.
   */
  private ListView listView;

	// Constructor
	public LocationSettingAdapter(Context mContext, ArrayList _items) {

		this.context = mContext;
		this.items = _items;
		
		settings = PttPreferences.getInstance(context);
		scanState = PTTRepository2.getInstance(context);
		// The context must be a LocationSettingActivity: getView casts it to reach sessionManager,
		// pttManager and the setting list view.
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {		
		// Rows read their data directly from items by position instead of through this method.
		return null;
	}

	@Override
	public long getItemId(int arg0) {		
		// A row's id is simply its position.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every matched case inflates a new view and ignores the passed convertView; a position
		// with no case returns convertView as passed.
		switch (position) {
	
			// Section heading rows, showing only the item's productId.
			case 1:
			case 6:
			case 11:
			case 13:
			case 18:
			{				
				convertView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
				
				TextView subHeadView = (TextView) convertView.findViewById(R.id.sub_head_txt);
				subHeadView.setText(((BillingItem) items.get(position)).getProductId());
			} break;
			// Explanation rows, showing the item's productId as body text.
			case 2:
			case 7:
			{
				convertView = inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
				TextView text = (TextView) convertView.findViewById(R.id.ptt_setting_explain);
				text.setText(((BillingItem) items.get(position)).getProductId());
			} break;
			// Radio rows in two groups: 3 to 5 are gated by the session key and user location
			// policy, 8 to 10 by the session token and PTT token. Item state 1 activates both the
			// text and the radio image.
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
			case 10:
			{
				convertView = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
				
				TextView text = (TextView) convertView.findViewById(R.id.ptt_setting_title);
				text.setText(((BillingItem) items.get(position)).getProductId());
				
				this.radioButton = (ImageView) convertView.findViewById(R.id.ptt_setting_radio);
				
				if(((BillingItem) items.get(position)).getState() == 1) {
					text.setActivated(true);
					this.radioButton.setActivated(true);
				} else {
					text.setActivated(false);
					this.radioButton.setActivated(false);
				}				
				// 값이 지정되어 있으면 클릭 Off
				if(position == 3 || position == 4 || position == 5) {
					if((((LocationSettingActivity) context).sessionManager.getSessionKey() != null)
							&& ((((LocationSettingActivity) context).sessionManager.getSessionKey() == null)
							|| ! (((LocationSettingActivity) context).sessionManager.getSessionKey().trim().equals("")))) {
						
						convertView.setEnabled(false);
						convertView.setAlpha(0.5f);
					} else {
						if((((LocationSettingActivity) context).pttManager.getUserLocationPolicy() != null)
								&& ((((LocationSettingActivity) context).pttManager.getUserLocationPolicy() == null)
								|| ! (((LocationSettingActivity) context).pttManager.getUserLocationPolicy().trim().equals("")))) {
							convertView.setEnabled(false);
							convertView.setAlpha(0.5f);
						} else {
							convertView.setEnabled(true);
							convertView.setAlpha(1.0f);
						}
					}
				}
				// Same rule as rows 3 to 5, using the session token first and then the PTT token.
				if(position == 8 || position == 9 || position == 10) {
					if((((LocationSettingActivity) context).sessionManager.getSessionToken() != null)
							&& ((((LocationSettingActivity) context).sessionManager.getSessionToken() == null)
							|| ! (((LocationSettingActivity) context).sessionManager.getSessionToken().trim().equals("")))) {
						convertView.setEnabled(false);
						convertView.setAlpha(0.5f);
					} else {
						if((((LocationSettingActivity) context).pttManager.getPttToken() != null)
								&& ((((LocationSettingActivity) context).pttManager.getPttToken() == null)
								|| ! (((LocationSettingActivity) context).pttManager.getPttToken().trim().equals("")))) {
							convertView.setEnabled(false);
							convertView.setAlpha(0.5f);
						} else {
							convertView.setEnabled(true);
							convertView.setAlpha(1.0f);
						}
					}
				}

				// The text colour is built from a selector XML, so it follows the activated state
				// set above. API 23 and later use the theme-aware overload of createFromXml.
				XmlResourceParser parser = 
						context.getResources().getXml(R.drawable.selector_ptt_button_setting_text);
				ColorStateList stateList = null;
				try {
					if ( Build.VERSION.SDK_INT >= 23 ) {
						stateList = ColorStateList.createFromXml(context.getResources(), parser, context.getTheme());
					} else { 
						stateList = ColorStateList.createFromXml(context.getResources(), parser);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				text.setTextColor(stateList);
				radioButton.setVisibility(View.VISIBLE);
			}	break;
			// Location-share row: the switch image mirrors isLocationShareEnabled.
			case 0:
			{
				convertView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
				
				TextView title = (TextView) convertView.findViewById(R.id.share_my_location_txt);
				TextView explain = (TextView) convertView.findViewById(R.id.share_my_location_explain);
				title.setText(((BillingItem) items.get(position)).getProductId());
				explain.setText(((BillingItem) items.get(position)).getTitle());

				locationSwitch = (ImageView) convertView.findViewById(R.id.location_switch_button);				
				if(PttPreferences.getInstance(context).isLocationShareEnabled()) {
					locationSwitch.setActivated(true);
				} else {
					locationSwitch.setActivated(false);
				}
				
				// 값이 있으면 OFF, 없으면 ON
				if( ((LocationSettingActivity) context).pttManager.getLocationPolicy() != null) {
					if( ((LocationSettingActivity) context).pttManager.getLocationPolicy() == null) {
						convertView.setEnabled(false);
						convertView.setAlpha(0.5f);
					} else {
						if((((LocationSettingActivity) context).pttManager.getLocationPolicy().trim().equals(""))) {
							convertView.setEnabled(true);
							convertView.setAlpha(1.0f);
						} else {
							convertView.setEnabled(false);
							convertView.setAlpha(0.5f);
						}
					}
				} else {
					convertView.setEnabled(true);
					convertView.setAlpha(1.0f);
				}
			}	break;
			// NFC location row. When NFC send is off, the state line is hidden and cleared. When
			// it is on, the line shows the stored state text, or the EmergencyWaiting string when
			// that text is null or empty.
			case 12:
			{
				convertView = inflater.inflate(R.layout.custom_setting_nfc_location_send, parent, false);
				// Captured so scrollHandler has a list to scroll.
				listView = ((LocationSettingActivity) context).getListView();
				TextView title = (TextView) convertView.findViewById(R.id.share_my_location_txt);
				TextView explain = (TextView) convertView.findViewById(R.id.share_my_location_explain);
				TextView state = (TextView) convertView.findViewById(R.id.share_my_location_state);
				title.setText(((BillingItem) items.get(position)).getProductId());
				explain.setText(((BillingItem) items.get(position)).getTitle());
				if(!settings.isNfcLocationSendEnabled()) {
					state.setVisibility(View.GONE);
					state.setText(null);
				} else {
					if(settings.getNfcStateText() != null && !settings.getNfcStateText().equals("")) {
						state.setVisibility(View.VISIBLE);
						state.setText(settings.getNfcStateText());
					} else {
						state.setVisibility(View.VISIBLE);
						state.setText(context.getString(R.string.EmergencyWaiting));
					}
				}

				ImageView switchButton = (ImageView) convertView.findViewById(R.id.location_switch_button);
				if(settings.isNfcLocationSendEnabled())
					switchButton.setActivated(true);
				else 
					switchButton.setActivated(false);				
			}	break;
			// External device row: enabled only while scanning is available. Its switch is active
			// only when the external device is also enabled.
			case 14:
			{
				convertView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
				listView = ((LocationSettingActivity) context).getListView();
				TextView title = (TextView) convertView.findViewById(R.id.share_my_location_txt);
				TextView explain = (TextView) convertView.findViewById(R.id.share_my_location_explain);
				title.setText(((BillingItem) items.get(position)).getProductId());
				explain.setText(((BillingItem) items.get(position)).getTitle());

				if(scanState.isScanAvailable()) {
					convertView.setEnabled(true);
					convertView.setAlpha(1.0f);
				} else {
					convertView.setEnabled(false);
					convertView.setAlpha(0.5f);
				}
				
				ImageView switchButton = (ImageView) convertView.findViewById(R.id.location_switch_button);
				if(scanState.isScanAvailable() && PttPreferences.getInstance(context).isExternalDeviceEnabled()) {
					switchButton.setActivated(true);
					// 리스트뷰 끝으로 스크롤
					if(((LocationSettingActivity)context).isScrolledToBottom()){
						scrollHandler.sendEmptyMessageDelayed(0, 100);
					}
				} else {
					switchButton.setActivated(false);
				}
				
			}	break;
			// Beacon mode row. It is drawn only when scanning is available and the external device
			// is enabled, and is otherwise an empty cell. Each draw writes the item's state into
			// setBeaconMode, so the preference follows the item.
			case 15: // beacon
			{
				if(scanState.isScanAvailable() && settings.isExternalDeviceEnabled()) {
					convertView = inflater.inflate(R.layout.custom_setting_beacon, parent, false);
					LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.beacon_layout);
					listView = ((LocationSettingActivity) context).getListView();
					TextView title = (TextView) convertView.findViewById(R.id.auto_login_txt);
					title.setText(((BillingItem) items.get(position)).getProductId());
					
					this.radioButton = (ImageView) convertView.findViewById(R.id.ptt_setting_radio);
					
					if(((BillingItem) items.get(position)).getState() == 1) {
						title.setActivated(true);
						radioButton.setActivated(true);
						settings.setBeaconMode(true);
					} else {
						title.setActivated(false);
						radioButton.setActivated(false);
						settings.setBeaconMode(false);
					}
					
					XmlResourceParser parser = context.getResources().getXml(R.drawable.selector_ptt_button_setting_text);
					ColorStateList stateList = null;
					try {
						if ( Build.VERSION.SDK_INT >= 23 ) {
							stateList = ColorStateList.createFromXml(context.getResources(), parser, context.getTheme());
						} else { 
							stateList = ColorStateList.createFromXml(context.getResources(), parser);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					title.setTextColor(stateList);
					
					notifyDataSetChanged();
				} else {
					convertView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
					notifyDataSetChanged();
				}
			}	break;
			// Beacon service row: same gating as row 15, with the item's state written into
			// setBeaconService on each draw.
			case 16: // beacon
			{
				if(scanState.isScanAvailable() && settings.isExternalDeviceEnabled()) {
					convertView = inflater.inflate(R.layout.custom_setting_beacon, parent, false);
					LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.beacon_layout);
					listView = ((LocationSettingActivity) context).getListView();
					TextView title = (TextView) convertView.findViewById(R.id.auto_login_txt);
					title.setText(((BillingItem) items.get(position)).getProductId());

					this.radioButton = (ImageView) convertView.findViewById(R.id.ptt_setting_radio);

					if(((BillingItem) items.get(position)).getState() == 1) {
						title.setActivated(true);
						radioButton.setActivated(true);
						settings.setBeaconService(true);
					} else {
						title.setActivated(false);
						radioButton.setActivated(false);
						settings.setBeaconService(false);
					}

					XmlResourceParser parser = context.getResources().getXml(R.drawable.selector_ptt_button_setting_text);
					ColorStateList stateList = null;
					try {
						if ( Build.VERSION.SDK_INT >= 23 ) {
							stateList = ColorStateList.createFromXml(context.getResources(), parser, context.getTheme());
						} else { 
							stateList = ColorStateList.createFromXml(context.getResources(), parser);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					title.setTextColor(stateList);
					notifyDataSetChanged();
				} else {
					convertView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
					notifyDataSetChanged();
				}

			}	break;
			// Scan result row. Beacon search takes precedence; the Wi-Fi branch runs only when
			// beacon search is off.
			case 17: // 검색 beacon 목록
			{
				if(scanState.isScanAvailable() && settings.isExternalDeviceEnabled()) {

					convertView = inflater.inflate(R.layout.custom_setting_external_device_list, parent, false);
					listView = ((LocationSettingActivity) context).getListView();
					TextView title = (TextView) convertView.findViewById(R.id.empty_device);
					title.setText("");
					
					// First asks PTTService to stop the Wi-Fi AP action, then to start beacon
					// search. On Android O and later both go through startForegroundService and
					// mark the foreground service as started in scanState.
					if(settings.isBeaconSearchEnabled() && scanState.isScanAvailable()) {
						
						{
							// wi-fi scanning stop.
							Intent intent = new Intent(context, PTTService.class);
							intent.setAction("action.stop.wifi.ap");
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								context.startForegroundService(intent);
								scanState.setForegroundServiceStarted(true);
							} else {
								context.startService(intent);
							}
						}

						{
							// Beacon scanning monitoring start.
							Intent intent = new Intent(context, PTTService.class);
							intent.setAction("action.search.beacon");
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								context.startForegroundService(intent);
								scanState.setForegroundServiceStarted(true);
							} else {
								context.startService(intent);
							}
						}
					
						// Prints at most four beacons as "ID : id2.id3, RSSI : n dBm". Example:
						// with six beacons, the loop prints four, and at count 4 it breaks.
						if(scanState.getBeaconList() != null && scanState.getBeaconList().size() > 0) {
							Iterator<Beacon> item = scanState.getBeaconList().iterator(); 
							int count = 0;
							while(item.hasNext()) {
								if(count < 4) {
									Beacon beacon = item.next();
									title.append("ID : " + beacon.getId2() + "." + beacon.getId3()
															 + ", RSSI : " + beacon.getRssi() + "dBm\n");
									count++;
								} else {
									break;
								}
							}
						} 
						
						// After display, the beacon list's contents are replaced with the pending
						// list, so the next draw shows the newer batch.
						scanState.getBeaconList().clear();
						scanState.getBeaconList().addAll(scanState.getPendingList());
						if(((LocationSettingActivity)context).isScrolledToBottom()){
							scrollHandler.sendEmptyMessageDelayed(0, 100);
						}					
					} else {

						// Wi-Fi branch: it asks PTTService to stop beacon scanning, then lists up
						// to four alert results with BSSID, SSID and signal level.
						if(settings.isWifiScanEnabled() && scanState.isScanAvailable()) {
							Intent intent = new Intent(context, PTTService.class);
							intent.setAction("action.stop.beacon");

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								context.startForegroundService(intent);
								scanState.setForegroundServiceStarted(true);;
							} else {
								context.startService(intent);
							}

							if(settings.isWifiScanEnabled()) {
								List<ScanResult> list = scanState.getAlertList();
								if(list != null && list.size() > 0) {
									Iterator<ScanResult> item = list.iterator(); 
									int count = 0;
									while(item.hasNext()) {
										if(count < 4) {
											ScanResult result = item.next();
											title.append("ID : " + result.BSSID 
																	 + "("
																	 + result.SSID 
																	 + ")\nRSSI : " 
																	 + String.valueOf(result.level) + "dBm"
																	 + "\n\n");
											count++;
										} else {
											break;
										}
									}
									// After display, the alert list is refilled from the recent
									// list. When the alert list is empty, the text stays blank and
									// no refill happens.
									scanState.getAlertList().clear();
									scanState.getAlertList().addAll(scanState.getRecentList());
								} else {
									title.setText("");
								}

								if(((LocationSettingActivity)context).isScrolledToBottom()){
									scrollHandler.sendEmptyMessageDelayed(0, 100);
								}
							}
						}
					}
					notifyDataSetChanged();					
				} else {
					convertView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
					notifyDataSetChanged();
				}
			}	break;
			// Sensor link row: the switch image mirrors isSensorLinkEnabled.
			case 19:
			{
				convertView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
				
				TextView title = (TextView) convertView.findViewById(R.id.share_my_location_txt);
				TextView explain = (TextView) convertView.findViewById(R.id.share_my_location_explain);
				title.setText(((BillingItem) items.get(position)).getProductId());
				explain.setText(((BillingItem) items.get(position)).getTitle());

				ImageView switchButton = (ImageView) convertView.findViewById(R.id.location_switch_button);				
				if(PttPreferences.getInstance(context).isSensorLinkEnabled()) {
					switchButton.setActivated(true);
				} else {
					switchButton.setActivated(false);
				}
				
			}	break;
		}
		
		
		return convertView;
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the adapter. Any message, whatever its what value, scrolls to the last row.
	 */
	public Handler scrollHandler = new Handler() {
		public void handleMessage(Message msg) {
			listView.smoothScrollToPosition(getCount() - 1);
		}
	};
}
