/*
 * Builds the rows of a notification settings list from a fixed slot layout. Positions 0 and 6 are
 * sub-headers, positions 1–5 and 7–10 are toggle rows, and position 11 is a location-sharing row.
 * Labels come from the BillingItem at each position: its product id, plus its title for the
 * location explanation. Toggles 1–5 mirror PttPreferences getters, while toggles 7–10 and the
 * location toggle mirror characters of the flags array, where '1' means activated. Only the
 * location row is kept and reused; every other row is inflated afresh on each call.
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

import java.util.ArrayList;

import app.model2.BillingItem;
import app.model2.PttPreferences;

public class NotificationSettingAdapter extends BaseAdapter {
  private ArrayList items;
  private Context context;
  private LayoutInflater inflater;
  private View subHeaderView;
  /**
   * notificationView and subHeaderView are overwritten on every call; locationView is inflated
   * once and then returned as is.
   */
  private View notificationView, locationView;
  private ImageView switchView;
  private ImageView locationSwitch;
  private PttPreferences settings;
  /**
   * Indexes 0, 1, 2, 3 and 5 are read, so the array needs at least six entries. The field holds
   * the caller's array itself, so later edits by the caller are seen by later getView calls.
   */
  private char[] settingFlags;

  public NotificationSettingAdapter(Context context, ArrayList items, char flags[]){
    this.context = context;
    this.items = items;
    this.settingFlags = flags;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    settings = PttPreferences.getInstance(context);
  }

  @Override
  public int getCount() {
    // Slots above 11 have no case in getView and fall through to returning convertView, so the
    // list is expected to hold at most twelve items.
    return items.size();
  }

  @Override
  public Object getItem(int arg0) {
    // Always null, so callers must read the items list directly to get a row's data.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The row's kind depends only on its index, so the order of the items list must match the slot
    // layout described above.
    switch (position)
    {
    case 0:
    case 6:
      subHeaderView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
      ((TextView)subHeaderView.findViewById(R.id.sub_head_txt)).setText(((BillingItem)items.get(position)).getProductId());
      return subHeaderView;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
    {
      notificationView = inflater.inflate(R.layout.custom_notificaton_setting_list, parent, false);
      ((TextView)notificationView.findViewById(R.id.notification_setting_txt)).setText(((BillingItem)items.get(position)).getProductId());
      // The switch image is activated when the matching setting is on; the row's click handling is
      // not set here.
      switchView = (ImageView)notificationView.findViewById(R.id.notification_switch_button);;
      switch (position)
      {
      case 1:
        if(settings.isNotReceiveVoiceVideo())
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 2:
        if(settings.isNotReceiveChat())
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 3:
        if(settings.isNotReceiveShareVideo())
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 4:
        if(settings.isNotReceiveJoinChannel())
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 5:
        if(settings.isUseVibrationAtVoiceVideoPtt())
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 7:
        // Slot-to-flag mapping: 7→index 0, 8→index 5, 9→index 3, 10→index 1; index 2 is used by
        // the location row and index 4 is not read.
        if(settingFlags[0] == '1')
          switchView.setActivated(true);
        else  switchView.setActivated(false);
        break;
      case 8:
        if(settingFlags[5] == '1')
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 9:
        if(settingFlags[3] == '1')
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      case 10:
        if(settingFlags[1] == '1')
          switchView.setActivated(true);
        else switchView.setActivated(false);
        break;
      }
      return notificationView;
    }
    case 11:
      // The text and the switch state are set only when the view is first built. Later calls
      // return the same view without reading settingFlags[2] again, so a flag change made after
      // that first build does not show.
      if(locationView == null)
      {
        locationView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
        TextView locationSend = (TextView)locationView.findViewById(R.id.share_my_location_txt);
        TextView explain = (TextView)locationView.findViewById(R.id.share_my_location_explain);
        locationSend.setText(((BillingItem)items.get(position)).getProductId());
        explain.setText(((BillingItem)items.get(position)).getTitle());
        locationSwitch = (ImageView)locationView.findViewById(R.id.location_switch_button);

        if(settingFlags[2] == '1')
          locationSwitch.setActivated(true);
        else locationSwitch.setActivated(false);
      }
      return locationView;
    }
    // Reached only for positions with no case, such as 12 or above.
    return convertView;
  }
}
