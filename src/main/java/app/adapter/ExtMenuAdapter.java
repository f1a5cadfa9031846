/*
 * Supplies the rows of a selectable menu, one row per ContactNames entry, where the last name acts
 * as the row's key and the first name as its label. Rows keyed "Setup" or "Logout" fall back to a
 * localized label when their first name is empty. The "Setup" row also controls a badge icon,
 * using the server config from PTTRepository2, the unread count in NoticeDatabase and the upgrade
 * check of the hosting RootActivity.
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
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.propttsdk.utils.URLDecoder;

import app.data.NoticeDatabase;
import app.model2.ContactNames;
import app.model2.PTTRepository2;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExtMenuAdapter extends BaseAdapter {

    private Context context;

    /**
     * The caller's list is used directly, not copied, so changes to it show up after
     * notifyDataSetChanged.
     */
    private ArrayList<ContactNames> items = new ArrayList<>();

    private PTTRepository2 account;

    public ExtMenuAdapter(Context context, ArrayList<ContactNames> item) {
        this.items = item;
        this.context = context;

        this.account = PTTRepository2.initInstance(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public String getItem(int i) {
        // Returns the row's key (the last name), not the label that is displayed.
        return items.get(i).getLastName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_select_ext_menu_cell, vg, false);
        }

        TextView tvChannelName = ViewHolderUtil.<TextView>findCachedView(convertView, R.id.txt_video_channel_name);
        ImageView imgBadge = ViewHolderUtil.<ImageView>findCachedView(convertView, R.id.img_badge);

        String channelName = items.get(position).getFirstName();
        // Labels longer than 20 characters are cut to their first 20 plus "...", so a 25-character
        // name is shown as 23 characters; a name of exactly 20 stays as it is.
        if (channelName.length() > 20) channelName = channelName.substring(0, 20) + "...";

        if (items.get(position).getLastName().equals("Setup")) {
            if (channelName.equals("")) channelName = this.context.getResources().getString(R.string.Setup);

            int noticeCount = NoticeDatabase.getInstance(context).getUnreadNoticeCount();

            PTTRepository2 account2 = PTTRepository2.initInstance(context);

            JSONObject serverConfigObject = account2.getServerConfigObject();

            // The adapter must be built with a RootActivity context, because the Setup row casts
            // the context to run the upgrade check.
            RootActivity activity = (RootActivity) context;
            RootActivity.UpgradeLevel upgradeLevel = activity.checkUpgrade(serverConfigObject);

            try {
                // A server config without NewNotificationCount counts as zero new notices.
                int newNoticeBadge = 0;

                if (serverConfigObject != null) {
                    if (serverConfigObject.has("NewNotificationCount"))
                        newNoticeBadge = serverConfigObject.getInt("NewNotificationCount");
                }

                // When the config carries UpgradeURL, the decoded value decides the badge on its
                // own: any value other than "store" hides it, and "store" leaves the visibility it
                // already had.
                if (serverConfigObject.has("UpgradeURL")) {
                    String updateUrl = serverConfigObject.getString("UpgradeURL");
                    updateUrl = URLDecoder.decode(updateUrl);

                    if (!updateUrl.equals("store"))
                        imgBadge.setVisibility(View.INVISIBLE);
                } else {
                    // Without UpgradeURL, the badge shows if any one source asks for it: new
                    // server notices, unread local notices, or an upgrade level of UPGRADE_SELECT.
                    if (newNoticeBadge > 0 || noticeCount > 0 || upgradeLevel == RootActivity.UpgradeLevel.UPGRADE_SELECT)
                        imgBadge.setVisibility(View.VISIBLE);
                    else
                        imgBadge.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // A JSON read failure leaves the badge as it was and still lets the label be set
                // below.
                e.printStackTrace();
            }

        } else if (items.get(position).getLastName().equals("Logout")) {
            if (channelName.equals(""))
                channelName = this.context.getResources().getString(R.string.Logout);
        }

        tvChannelName.setText(channelName);

        return convertView;
    }
}
