/*
 * Builds the rows of a fixed-position settings menu for positions 0 to 19, picking each row's
 * layout by position and filling labels from the BillingItem at that position. Whether a row
 * appears depends on the server category from PTTRepository2 and on its feature-flag map; hidden
 * rows are drawn as an empty cell so every position keeps its meaning. Lockable rows are disabled
 * and dimmed when PttPreferences reports the option lock. Two rows carry a new-notice badge: one
 * is driven by a notices table query plus the server config object, the other by a value on its
 * item.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.data.NoticeDatabase;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingListAdapter4 extends BaseAdapter {

    private ArrayList items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Each cell field is reassigned on every call for its positions and returned straight away.
     */
    private View profileCell;
    private View subHeadCell;
    private View generalCell;
    private View lockCell;
    private View currentCell;
    /**
     * Fetched once in the constructor and used for the server category, feature flags, server URL
     * and account on every row.
     */
    private PTTRepository2 preferences;
    private NoticeDatabase noticeDatabase;

    public SettingListAdapter4(Context context, ArrayList items) {
        super();
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PTTRepository2.initInstance(context);

        noticeDatabase = NoticeDatabase.getInstance(context);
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
        // Every case inflates a new row and ignores convertView. Cases cover positions 0 through
        // 19; any higher position returns convertView as received, which may be null.
        switch (position) {
            case 2:
                // This is the reverse of the test at position 13: the language row is shown for
                // every server category except 3 and 4, which get an empty cell.
                if (preferences.getServerCategory() != 3 && preferences.getServerCategory() != 4) {
                    profileCell = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);

                    TextView myProfile = (TextView) profileCell.findViewById(R.id.my_profile_txt);
                    TextView selectedLanguage = (TextView) profileCell.findViewById(R.id.selected_language);

                    myProfile.setText(((BillingItem) items.get(position)).getProductId());
                    selectedLanguage.setText(((BillingItem) items.get(position)).getTitle());

                    // Colors the selected value. Context.getColor(int) exists from API 23, so
                    // older versions go through Resources.getColor.
                    if(position == 2) {
                        int color;
                        if (Build.VERSION.SDK_INT >= 23) {
                            color  = context.getColor(R.color.explain_confirm_save_color);
                        } else {
                            color = context.getResources().getColor(R.color.explain_confirm_save_color);
                        }
                        selectedLanguage.setTextColor(color);
                    }
                } else {
                    profileCell = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                }
                return profileCell;
            case 3:
            case 8:
            case 16:
                // Positions 3, 8 and 16 are section headings showing only the productId label.
                subHeadCell = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);

                TextView subHead = (TextView) subHeadCell.findViewById(R.id.sub_head_txt);

                subHead.setText(((BillingItem) items.get(position)).getProductId());

                return subHeadCell;

            case 4:
                // Position 4 always shows, with productId as the label and title as the
                // explanation.
                generalCell = inflater.inflate(R.layout.custom_setting_general_setting, parent, false);

                TextView generalSetting = (TextView) generalCell.findViewById(R.id.general_setting_txt);
                TextView explainGeneralSetting = (TextView) generalCell.findViewById(R.id.general_setting_explain);

                generalSetting.setText(((BillingItem) items.get(position)).getProductId());
                explainGeneralSetting.setText(((BillingItem) items.get(position)).getTitle());
                return generalCell;

            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
                // Read once per call and shared by the position 11 and 17 checks below; each check
                // tests for null before looking up a key.
                Map nationalCodeMap = preferences.getFeatureFlagMap();

                // These seven positions use the lock layout. When isPttOptionLock is true, the row
                // is disabled, drawn at half opacity and shows the lock icon. Otherwise it is
                // enabled, fully opaque, and the icon is INVISIBLE, so its space is kept.
                if (position == 5 || position == 6 || position == 7
                        || position == 10 || position == 11 || position == 12 ||
                        position == 14) {
                    // The flag must equal the String "1" to hide the row; a missing key or any
                    // other value shows it.
                    if (position == 11) {
                        // The item is hidden when the "M02" flag is "1"
                        if (nationalCodeMap != null && nationalCodeMap.containsKey("M02") &&
                                ((String) nationalCodeMap.get("M02")).equals("1")) {
                            currentCell = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                        } else {
                            currentCell = inflater.inflate(R.layout.custom_setting_setup_lock, parent, false);

                            TextView myLocation = (TextView) currentCell.findViewById(R.id.my_profile_txt);
                            ImageView imgLock = (ImageView) currentCell.findViewById(R.id.img_setup_lock);

                            myLocation.setText(((BillingItem) items.get(position)).getProductId());

                            if (!PttPreferences.getInstance(context).isPttOptionLock()) {
                                currentCell.setEnabled(true);
                                currentCell.setAlpha(1.0f);
                                imgLock.setVisibility(View.INVISIBLE);
                            } else {
                                currentCell.setEnabled(false);
                                currentCell.setAlpha(0.5f);
                                imgLock.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        currentCell = inflater.inflate(R.layout.custom_setting_setup_lock, parent, false);

                        TextView myLocation = (TextView) currentCell.findViewById(R.id.my_profile_txt);
                        ImageView imgLock = (ImageView) currentCell.findViewById(R.id.img_setup_lock);

                        myLocation.setText(((BillingItem) items.get(position)).getProductId());

                        if (!PttPreferences.getInstance(context).isPttOptionLock()) {
                            currentCell.setEnabled(true);
                            currentCell.setAlpha(1.0f);
                            imgLock.setVisibility(View.INVISIBLE);
                        } else {
                            currentCell.setEnabled(false);
                            currentCell.setAlpha(0.5f);
                            imgLock.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Positions 0, 1, 9, 15, 17, 18 and 19 use the two-text profile layout with
                    // productId and title. Only position 17 can be replaced by an empty cell, when
                    // flag "SC1" equals "1".
                    if (position == 17) {
                        if (nationalCodeMap != null && nationalCodeMap.containsKey("SC1") &&
                                ((String) nationalCodeMap.get("SC1")).equals("1")) {
                            currentCell = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                        } else {
                            currentCell = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);

                            TextView myProfile = (TextView) currentCell.findViewById(R.id.my_profile_txt);
                            TextView selectedLanguage = (TextView) currentCell.findViewById(R.id.selected_language);

                            myProfile.setText(((BillingItem) items.get(position)).getProductId());
                            selectedLanguage.setText(((BillingItem) items.get(position)).getTitle());
                        }
                    } else {
                        currentCell = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);

                        TextView myProfile = (TextView) currentCell.findViewById(R.id.my_profile_txt);
                        TextView selectedLanguage = (TextView) currentCell.findViewById(R.id.selected_language);

                        myProfile.setText(((BillingItem) items.get(position)).getProductId());
                        selectedLanguage.setText(((BillingItem) items.get(position)).getTitle());
                    }
                }

                // Repeats the SC1 test so the notice query and badge lookup run only when the
                // profile layout was inflated for position 17.
                if (position == 17) {
                    if (nationalCodeMap != null && nationalCodeMap.containsKey("SC1") &&
                            ((String) nationalCodeMap.get("SC1")).equals("1")) {
                    } else {
                        // Selects notices rows matching the current server URL and account with
                        // KEY_READ equal to 0. Single quotes in both values are doubled so each
                        // stays inside its quoted SQL literal; for example, a'b becomes a''b.
                        // String.valueOf turns a null into the text null. Locale.ENGLISH keeps %d
                        // in ASCII digits whatever the device locale.
                        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%d'",
                                "notices", "KEY_SERVER_ADDRESS",
                                String.valueOf(preferences.getServerUrl()).replace("'", "''"),
                                "KEY_ACCOUNT",
                                String.valueOf(preferences.getSessionRepository().getAccount()).replace("'", "''"),
                                "KEY_READ", 0);
                        com.lorletra.propttsdk.utils.DLog.log("SettingListAdapter", "provisionServerUri : " + query);
                        // The cursor is closed below whether or not the server config is present
                        // or its count is readable.
                        Cursor cursor = noticeDatabase.rawQuery5(query);

                        JSONObject rt = PTTRepository2.initInstance(context).getServerConfigObject();
                        if (rt != null) {
                            try {
                                // The badge shows when the server config reports
                                // NewNotificationCount above 0, or when the query found at least
                                // one row. The count is checked first, so with a count of 2 the
                                // cursor is never advanced. If the key is missing or not numeric,
                                // getInt throws, the exception is printed, and the badge keeps the
                                // visibility it was inflated with; the same holds when the config
                                // object is null.
                                if (rt.getInt("NewNotificationCount") > 0 || cursor.moveToNext()) {
                                    currentCell.findViewById(R.id.img_new_notice).setVisibility(View.VISIBLE);
                                } else {
                                    currentCell.findViewById(R.id.img_new_notice).setVisibility(View.INVISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                    }
                } else if (position == 19) {
                    // Position 19's badge depends only on its own item: a getStartTime of exactly
                    // 1 shows it, and any other value hides it.
                    if (((BillingItem) items.get(position)).getStartTime() == 1) {
                        currentCell.findViewById(R.id.img_new_notice).setVisibility(View.VISIBLE);
                    } else {
                        currentCell.findViewById(R.id.img_new_notice).setVisibility(View.INVISIBLE);
                    }
                }

                return currentCell;

            case 13:
                // Position 13 is built only for server categories 3 or 4 with isPttLockAvailable
                // true; failing either test gives an empty cell, and the flag check below can
                // still hide it.
                if ((preferences.getServerCategory() == 3
                        || preferences.getServerCategory() == 4)
                        && preferences.isPttLockAvailable()) {
                    Map nationalCodeMap2 = preferences.getFeatureFlagMap();
                    // The lock setting is hidden when the "M01" flag is "1"
                    if (nationalCodeMap2 != null && nationalCodeMap2.containsKey("M01") && ((String) nationalCodeMap2.get("M01")).equals("1")) {
                        lockCell = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                    } else {
                        lockCell = inflater.inflate(R.layout.custom_setting_setup_lock, parent, false);

                        TextView pttLock = (TextView) lockCell.findViewById(R.id.my_profile_txt);
                        ImageView imgLock = (ImageView) lockCell.findViewById(R.id.img_setup_lock);

                        pttLock.setText(((BillingItem) items.get(position)).getProductId());
                        // This follows the same rule as the other lockable rows: when locked, the
                        // row is disabled, drawn at half opacity and shows the lock icon.
                        if (PttPreferences.getInstance(context).isPttOptionLock()) {
                            lockCell.setEnabled(false);
                            lockCell.setAlpha(0.5f);
                            imgLock.setVisibility(View.VISIBLE);
                        } else {
                            lockCell.setEnabled(true);
                            lockCell.setAlpha(1.0f);
                            imgLock.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    lockCell = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                }
                return lockCell;
        }
        // Reached only for positions above 19, which have no case.
        return convertView;
    }
}
