/*
 * Builds a settings list whose slot layout depends on a mode string read from the hosting
 * RootActivity and on the repository. When the mode is "false", or "auto" with a store version
 * set, a twelve-slot layout is used; otherwise a nine-slot layout is used. In both layouts, slot 1
 * is an update row: its image turns visible when the item's start time is 1. Clicking the row
 * while the image is visible opens a dialog whose buttons call startUpgrade on the newest tracked
 * activity or, when the item's end time is 1, finish every tracked activity. Click handlers and
 * getView share the dialog and selectedPosition fields.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;

import java.util.ArrayList;

import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.util2.ActivityTracker;

public class SettingsListAdapter extends BaseAdapter {
  private ArrayList items;
  private LayoutInflater inflater;
  private Context context;
  /**
   * headerView, emptyView and cellView are re-inflated on every call; updateView and versionView
   * are inflated once and reused, with their text refreshed each time.
   */
  private View headerView, updateView, emptyView, cellView, versionView;
  private View myProfileView;
  private PTTRepository2 settings;
  /**
   * Holds the most recently shown upgrade dialog so the dialog's button handlers can dismiss it.
   */
  private Dialog dialog;
  /**
   * Set to 1 whenever the update row is built. The dialog handlers read the item at this index to
   * choose their behavior.
   */
  private int selectedPosition;

  /**
   * The context must be a RootActivity, since getView casts it to read the mode setting.
   */
  public SettingsListAdapter(Context context, ArrayList items, PTTRepository2 settings){
    this.items = items;
    this.context = context;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.settings = settings;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int arg0) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView( int position, View convertView, final ViewGroup parent) {
    // The returned string must be non-null, because equals is called on it.
    String path = ((RootActivity)context).getModeSetting();

    // Any mode other than "false", and "auto" without a store version, takes the else branch. For
    // example, "auto" with isStoreVersionSet false builds the nine-slot layout.
    if((path.equals("auto")  && settings.isStoreVersionSet()) || path.equals("false"))
    {
      // Twelve-slot layout: 0, 9, 10 and 11 are headers, 1 is the update row, 2, 5 and 8 are
      // spacers, 3 and 4 are profile cells, 6 is the version row and 7 is a profile row.
      switch (position)
      {
        case 0:
        case 9:
        case 10:
        case 11:
        {
          headerView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
          TextView title = (TextView)headerView.findViewById(R.id.latest_version_title);
          TextView content = (TextView)headerView.findViewById(R.id.latest_version_content);

          title.setText(((BillingItem)items.get(position)).getProductId());
          content.setText(((BillingItem)items.get(position)).getTitle());
          // The first header uses the default color; the other headers use dark gray.
          if(position == 0) {
            // Context.getColor exists only from API 23, so older devices use Resources.getColor
            // instead.
            if(Build.VERSION.SDK_INT >= 23)
            {
              title.setTextColor(context.getColor(R.color.default_color));
              content.setTextColor(context.getColor(R.color.default_color));
            }
            else {
              title.setTextColor(context.getResources().getColor(R.color.default_color));
              content.setTextColor(context.getResources().getColor(R.color.default_color));
            }
          }
          else {
            if(Build.VERSION.SDK_INT >= 23)
            {
              title.setTextColor(context.getColor(R.color.dark_gray_color));
              content.setTextColor(context.getColor(R.color.dark_gray_color));
            }
            else {
              title.setTextColor(context.getResources().getColor(R.color.dark_gray_color));
              content.setTextColor(context.getResources().getColor(R.color.dark_gray_color));
            }
          }
          return headerView;
        }
        case 1: {
          selectedPosition = position;
          // The same view object serves every call for slot 1, and a new click listener replaces
          // the previous one each time.
          if(updateView == null)
          {
            updateView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
          }
          TextView title = (TextView)updateView.findViewById(R.id.latest_version_title);
          TextView content = (TextView)updateView.findViewById(R.id.latest_version_content);

          // Only the content text is recolored; the title keeps the color from its layout.
          if(Build.VERSION.SDK_INT >= 23)
          {
            content.setTextColor(context.getColor(R.color.default_color));
          }
          else
          {
            content.setTextColor(context.getResources().getColor(R.color.default_color));
          }
          // Declared final so the click listener can read the image's visibility at click time.
          final ImageView updateImage = (ImageView)updateView.findViewById(R.id.img_update);
          updateView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
              // Clicks do nothing unless the update image is visible.
              if(updateImage.getVisibility() == View.VISIBLE)
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Inflated without a parent because the AlertDialog supplies the container through
                // setView.
                View v = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
                // When end time is not 1, the title, message and confirm label are replaced with
                // the upgrade strings. When end time is 1, the layout's own text stays in place.
                if(((BillingItem) items.get(selectedPosition)).getEndTime() != 1)
                {
                  ((TextView)v.findViewById(R.id.dialog_title)).setText(context.getString(R.string.Upgrade));
                  ((TextView)v.findViewById(R.id.dialog_content)).setText(context.getString(R.string.UpgradeMessage) + "\n" + context.getString(R.string.UpgradeMessage2));
                  ((TextView)v.findViewById(R.id.txt_delete_button)).setText(context.getString(R.string.OK));
                }

                v.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener(){

                  @Override
                  public void onClick(View view) {

                    // The last entry in the tracker's list is taken as the activity to upgrade and
                    // must be a RootActivity. With an empty or null list, startUpgrade is skipped
                    // but the dialog is still dismissed.
                    ArrayList list = ActivityTracker.getInstance().getActivities();
                    if(list != null && list.size() > 0)
                      ((RootActivity)list.get(list.size() - 1)).startUpgrade();
                    if(dialog != null)
                      dialog.dismiss();
                  }
                });
                v.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener(){

                  @Override
                  public void onClick(View view) {
                    // With end time 1, cancel finishes all tracked activities without dismissing
                    // the dialog first. Any other value just dismisses the dialog.
                    if(((BillingItem) items.get(selectedPosition)).getEndTime() == 1)
                      ActivityTracker.getInstance().finishAll();
                    else {
                      if(dialog != null)
                        dialog.dismiss();
                    }
                  }
                });
                builder.setView(v);
                // show() both creates and displays the dialog; keeping the result lets the button
                // handlers above dismiss it.
                dialog = builder.show();
              }
            }
          });

          title.setText(((BillingItem)items.get(position)).getProductId());
          content.setText(((BillingItem)items.get(position)).getTitle());

          // The image is only ever made visible here, never hidden. Because updateView is reused,
          // the image stays visible even if a later item's start time is not 1.
          if(((BillingItem)items.get(position)).getStartTime() == 1)
            updateImage.setVisibility(View.VISIBLE);
          return updateView;
        }
        case 2:
        case 5:
        case 8:
          // Spacer rows carry no item data.
          emptyView = inflater.inflate(R.layout.custom_empty_item, parent, false);
          return emptyView;
        case 3:
        case 4:
          // When the server category is 4, slots 3 and 4 render as empty cells instead of profile
          // entries.
          if(settings.getServerCategory() == 4)
          {
            cellView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
            return cellView;
          }
          else {
            cellView = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
            ((TextView)cellView.findViewById(R.id.my_profile_txt)).setText(((BillingItem)items.get(position)).getProductId());
          }
          return cellView;
        case 6:
          // The cached version view is shared with slot 3 of the other layout; its text and
          // content color are reset on every call.
          if(versionView == null)
            versionView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
          TextView title = (TextView)versionView.findViewById(R.id.latest_version_title);
          TextView content = (TextView)versionView.findViewById(R.id.latest_version_content);
          title.setText(((BillingItem)items.get(position)).getProductId());
          content.setText(((BillingItem)items.get(position)).getTitle());
          if(Build.VERSION.SDK_INT >= 23)
          {
            content.setTextColor(context.getColor(R.color.explain_confirm_save_color));
          }
          else {
            content.setTextColor(context.getResources().getColor(R.color.explain_confirm_save_color));
          }

          return versionView;
        case 7:
          // A profile row labelled with the item's product id; it has no click handling here.
          myProfileView = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
          ((TextView)myProfileView.findViewById(R.id.my_profile_txt)).setText(((BillingItem)items.get(position)).getProductId());
          return myProfileView;
      }
    }
    else {
      // Nine-slot layout: 0, 6, 7 and 8 are headers, 1 is the update row, 2 and 5 are spacers, 3
      // is the version row and 4 is a profile cell, which is not replaced by the server-category
      // check.
      switch (position) {
        case 0:
        case 6:
        case 7:
        case 8: {
          headerView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
          TextView title = (TextView) headerView.findViewById(R.id.latest_version_title);
          TextView content = (TextView) headerView.findViewById(R.id.latest_version_content);

          title.setText(((BillingItem) items.get(position)).getProductId());
          content.setText(((BillingItem) items.get(position)).getTitle());
          if (position == 0) {
            if (Build.VERSION.SDK_INT >= 23) {
              title.setTextColor(context.getColor(R.color.default_color));
              content.setTextColor(context.getColor(R.color.default_color));
            } else {
              title.setTextColor(context.getResources().getColor(R.color.default_color));
              content.setTextColor(context.getResources().getColor(R.color.default_color));
            }
          } else {
            if (Build.VERSION.SDK_INT >= 23) {
              title.setTextColor(context.getColor(R.color.dark_gray_color));
              content.setTextColor(context.getColor(R.color.dark_gray_color));
            } else {
              title.setTextColor(context.getResources().getColor(R.color.dark_gray_color));
              content.setTextColor(context.getResources().getColor(R.color.dark_gray_color));
            }
          }
          return headerView;
        }
        case 1: {
          // Same update-row behavior as in the twelve-slot layout, using the same updateView,
          // selectedPosition and dialog fields.
          selectedPosition = position;
          if (updateView == null) {
            updateView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
          }
          TextView title = (TextView) updateView.findViewById(R.id.latest_version_title);
          TextView content = (TextView) updateView.findViewById(R.id.latest_version_content);

          if (Build.VERSION.SDK_INT >= 23) {
            content.setTextColor(context.getColor(R.color.default_color));
          } else {
            content.setTextColor(context.getResources().getColor(R.color.default_color));
          }
          final ImageView updateImage = (ImageView) updateView.findViewById(R.id.img_update);
          updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (updateImage.getVisibility() == View.VISIBLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View v = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
                if (((BillingItem) items.get(selectedPosition)).getEndTime() != 1) {
                  ((TextView) v.findViewById(R.id.dialog_title)).setText(context.getString(R.string.Upgrade));
                  ((TextView) v.findViewById(R.id.dialog_content)).setText(context.getString(R.string.UpgradeMessage) + "\n" + context.getString(R.string.UpgradeMessage2));
                  ((TextView) v.findViewById(R.id.txt_delete_button)).setText(context.getString(R.string.OK));
                }

                v.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View view) {

                    ArrayList list = ActivityTracker.getInstance().getActivities();
                    if (list != null && list.size() > 0)
                      ((RootActivity) list.get(list.size() - 1)).startUpgrade();
                    if (dialog != null)
                      dialog.dismiss();
                  }
                });
                v.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View view) {
                    if (((BillingItem) items.get(selectedPosition)).getEndTime() == 1)
                      ActivityTracker.getInstance().finishAll();
                    else {
                      if (dialog != null)
                        dialog.dismiss();
                    }
                  }
                });
                builder.setView(v);
                dialog = builder.show();
              }
            }
          });

          title.setText(((BillingItem) items.get(position)).getProductId());
          content.setText(((BillingItem) items.get(position)).getTitle());

          if (((BillingItem) items.get(position)).getStartTime() == 1)
            updateImage.setVisibility(View.VISIBLE);
          return updateView;
        }
        case 2:
        case 5:
          emptyView = inflater.inflate(R.layout.custom_empty_item, parent, false);
          return emptyView;
        // Uses the same cached versionView as slot 6 of the twelve-slot layout.
        case 3:
          if (versionView == null)
            versionView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
          TextView title = (TextView) versionView.findViewById(R.id.latest_version_title);
          TextView content = (TextView) versionView.findViewById(R.id.latest_version_content);
          title.setText(((BillingItem) items.get(position)).getProductId());
          content.setText(((BillingItem) items.get(position)).getTitle());
          if (Build.VERSION.SDK_INT >= 23) {
            content.setTextColor(context.getColor(R.color.explain_confirm_save_color));
          } else {
            content.setTextColor(context.getResources().getColor(R.color.explain_confirm_save_color));
          }
          return versionView;
        case 4:
          cellView = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
          ((TextView) cellView.findViewById(R.id.my_profile_txt)).setText(((BillingItem) items.get(position)).getProductId());
          return cellView;
      }
    }
    // Reached only for slots with no case, such as 9 or above in the nine-slot layout or 12 or
    // above in the other.
    return convertView;
  }
}
