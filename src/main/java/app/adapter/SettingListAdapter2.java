/*
 * Shows and edits the push-to-talk recording settings and writes most changes straight into the
 * PttPreferences object passed in. The constructor builds three fixed row lists and points items
 * at one of them, based on whether history saving is on and whether the last-PTT play button is
 * OFF. Click handlers change preferences, may point items at another list, and call
 * notifyDataSetChanged so getView redraws every row from the current list. Rows read lock values
 * from the activity's pttManager policies and sessionManager session id, and grey out when those
 * are non-blank. The storage-size and delete-all dialogs share one dialog field, so opening either
 * one dismisses whichever is still showing.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.PushToTalkRecordSettingActivity;
import com.lorletra.proptt.ui.RootActivity;
import app.data.PttDatabase;
import app.model2.PttPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the push-to-talk record settings screen. Each row is a Pair of an Integer row
 * kind (0 to 14) and a String array of label texts. getView picks the layout and behaviour from
 * that kind, not from the row position. The context must be a PushToTalkRecordSettingActivity,
 * because most rows cast it to that type to read pttManager or sessionManager. Any other
 * context throws ClassCastException when those rows are drawn or clicked.
 */
public class SettingListAdapter2 extends BaseAdapter {

    /**
     * Used for string lookup, inflation and system services, and cast to the settings activity,
     * Activity or RootActivity inside getView and its click handlers.
     */
    private Context context;
    /**
     * Inflater from the context's LAYOUT_INFLATER_SERVICE, used by getView for every row. The
     * storage dialog makes its own inflater from the Activity instead.
     */
    private LayoutInflater inflater;
    /**
     * The list the adapter currently shows. It always holds one of the three lists below, assigned
     * by reference, so getCount, getItem and getView all follow whichever list the last toggle
     * picked.
     */
    private List items = new ArrayList<>();
    /**
     * Fifteen rows, kinds 0 to 14, used when history saving is on and the play button type is
     * anything other than OFF.
     */
    private List<Pair> fullItems = new ArrayList();
    /**
     * Ten rows, kinds 0 to 9, used when history saving is on but the play button is OFF. Dropping
     * kinds 10 to 14 hides the key choices and the media and screen-off switches.
     */
    private List<Pair> offItems = new ArrayList();
    /**
     * Eight rows, kinds 0 to 7, used when history saving is off. This leaves out every last-PTT
     * play button row.
     */
    private List<Pair> limitedItems = new ArrayList();
    /**
     * The dialog now on screen, or the last one shown. Each new dialog dismisses this one before
     * it replaces it, and every button handler dismisses whatever dialog this field holds when the
     * button is pressed.
     */
    private AlertDialog dialog;
    /**
     * The preference store that every row reads when drawn and every toggle writes to.
     */
    private PttPreferences settings;
    /**
     * Megabytes kept free. The largest storage size the dialog accepts is freeMb minus this value.
     */
    private final int reserveMb = 500;
    /**
     * Measured each time the storage row is clicked. They are kept as fields so the dialog's
     * TextWatcher, which runs later, can compare input against the most recent measurement.
     */
    private long freeMb, freeBytes;

    /**
     * Resolves every label string once, here. A change of locale while this adapter exists is
     * therefore not picked up until a new adapter is built.
     */
    public SettingListAdapter2(Context context, PttPreferences settings) {
        this.context = context;
        this.settings = settings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Kind numbers match list positions in all three lists. The deletion-cycle rows depend on
        // this, because they are told apart by position.
        fullItems.add(new Pair(0, new String[]{context.getString(R.string.SaveChatFiles)}));
        fullItems.add(new Pair(1, new String[]{context.getString(R.string.DeletionCycle)}));
        fullItems.add(new Pair(2, new String[]{context.getString(R.string.SavePTTFiles)}));
        fullItems.add(new Pair(3, new String[]{context.getString(R.string.SavePTTFilesDescription)}));
        fullItems.add(new Pair(4, new String[]{context.getString(R.string.SaveSendingPTT)}));
        fullItems.add(new Pair(5, new String[]{context.getString(R.string.Storage)}));
        fullItems.add(new Pair(6, new String[]{context.getString(R.string.DeletionCycle)}));
        fullItems.add(new Pair(7, new String[]{context.getString(R.string.DeleteAllFiles)}));
        fullItems.add(new Pair(8, new String[]{context.getString(R.string.LastPTTPlayButtonUse)}));
        // Kind 9's single label joins five description strings, with a blank line after the first
        // and single line breaks between the rest.
        fullItems.add(new Pair(9,
                new String[]{
                        context.getString(R.string.LastPTTPlayButtonUseDescription) + "\n\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription1) + "\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription2) + "\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription3) + "\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription4)}));
        fullItems.add(new Pair(10, new String[]{context.getString(R.string.VolumeUp)}));
        fullItems.add(new Pair(11, new String[]{context.getString(R.string.VolumeDown)}));
        // Kinds 12 and 14 carry two strings, a title and an explanation. Their getView branches
        // set text only when the array has more than one entry.
        fullItems.add(new Pair(12, new String[]{context.getString(R.string.ExternalButtonUserDirect), context.getString(R.string.ExternalButtonUserDirectDescription)}));
        fullItems.add(new Pair(13, new String[]{context.getString(R.string.ButtonUseWhenMediaPlaying)}));
        // The screen-off explanation ends with a trailing newline, so the explanation view is one
        // line taller than its text.
        fullItems.add(new Pair(14, new String[]{context.getString(R.string.ButtonUseWhenScreenOff), context.getString(R.string.ButtonUseWhenScreenOffDescription2) + "\n" + context.getString(R.string.MaybeNotWork) + "\n" + context.getString(R.string.ButtonUseWhenScreenOffDescription3) + "\n"}));

        // The first ten entries repeat fullItems exactly, so positions stay the same when a toggle
        // switches between the two lists.
        offItems.add(new Pair(0, new String[]{context.getString(R.string.SaveChatFiles)}));
        offItems.add(new Pair(1, new String[]{context.getString(R.string.DeletionCycle)}));
        offItems.add(new Pair(2, new String[]{context.getString(R.string.SavePTTFiles)}));
        offItems.add(new Pair(3, new String[]{context.getString(R.string.SavePTTFilesDescription)}));
        offItems.add(new Pair(4, new String[]{context.getString(R.string.SaveSendingPTT)}));
        offItems.add(new Pair(5, new String[]{context.getString(R.string.Storage)}));
        offItems.add(new Pair(6, new String[]{context.getString(R.string.DeletionCycle)}));
        offItems.add(new Pair(7, new String[]{context.getString(R.string.DeleteAllFiles)}));
        offItems.add(new Pair(8, new String[]{context.getString(R.string.LastPTTPlayButtonUse)}));
        offItems.add(new Pair(9,
                new String[]{
                        context.getString(R.string.LastPTTPlayButtonUseDescription) + "\n\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription1) + "\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription2) + "\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription3) + "\n" +
                                context.getString(R.string.LastPTTPlayButtonUseDescription4)}));

        // The same first eight entries again. Switching to this list keeps positions 1 and 6 on
        // the two deletion-cycle rows.
        limitedItems.add(new Pair(0, new String[]{context.getString(R.string.SaveChatFiles)}));
        limitedItems.add(new Pair(1, new String[]{context.getString(R.string.DeletionCycle)}));
        limitedItems.add(new Pair(2, new String[]{context.getString(R.string.SavePTTFiles)}));
        limitedItems.add(new Pair(3, new String[]{context.getString(R.string.SavePTTFilesDescription)}));
        limitedItems.add(new Pair(4, new String[]{context.getString(R.string.SaveSendingPTT)}));
        limitedItems.add(new Pair(5, new String[]{context.getString(R.string.Storage)}));
        limitedItems.add(new Pair(6, new String[]{context.getString(R.string.DeletionCycle)}));
        limitedItems.add(new Pair(7, new String[]{context.getString(R.string.DeleteAllFiles)}));

        // Same selection rule the kind 3 click handler applies later: history off gives
        // limitedItems; history on gives offItems when the play button is OFF and fullItems
        // otherwise.
        if (settings.isSavePttHistory()) {
            if (settings.getLastPttPlayButtonType() == PttPreferences.LastPttPlayButtonType.OFF) {
                items = offItems;
            } else {
                items = fullItems;
            }
        } else {
            items = limitedItems;
        }
    }

    /**
     * Takes the PttDatabase singleton for this context and calls resetForAccount. It runs only
     * from the confirm button of the delete-all dialog and does not refresh the list.
     */
    private void deleteAllFiles() {
        PttDatabase database = PttDatabase.getInstance(context);
        database.resetForAccount();
    }

    @Override
    public int getCount() {
        // Follows whichever of the three lists items points to now, so the count changes between
        // 8, 10 and 15 as toggles switch lists.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the raw Pair. getView casts it back and reads first as an Integer kind and
        // second as a String array.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so nothing outside can tell rows apart by id.
        return 0;
    }


    /**
     * Inflates a new view on every call and never reuses convertView. The kind in the Pair, not
     * the position, picks the layout, except for the deletion-cycle rows. Each branch returns its
     * own view.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        TextView textView;

        // The unchecked casts hold because every Pair built in the constructor pairs an Integer
        // with a String array.
        Pair pair = (Pair) getItem(i);
        String[] description = (String[]) pair.second;

        // Unboxing the kind, which is a boxed Integer, lets the switch dispatch on its int value.
        switch ((Integer) pair.first) {
            case 0:
            case 2:
            case 8:
                // Header rows: text only, no click handler and no lock check.
                convertView = inflater.inflate(R.layout.custom_setting_sub_head, viewGroup, false);
                if (description.length > 0) {

                    textView = convertView.findViewById(R.id.sub_head_txt);
                    textView.setText(description[0]);
                }
                return convertView;
            // Kind 1 is the chat deletion cycle, read from getChatSelectDeletion. Kind 6 is the PTT
            // file deletion cycle, read from getPttFileDeletionCycle. The code tells them apart by
            // list position i, not by kind, so both must stay at positions 1 and 6 in every list.
            case 1:
            case 6:
                // Both deletion-cycle rows reuse the storage layout. storage_capacity gets the
                // label, txt_mb gets the chosen cycle text, and the megabyte number view is
                // hidden.
                convertView = inflater.inflate(R.layout.custom_other_setting_storage, viewGroup, false);
                LinearLayout layout = convertView.findViewById(R.id.storage_layout);
                textView = convertView.findViewById(R.id.storage_capacity);

                float alpha;

                TextView textView2 = convertView.findViewById(R.id.storage_capacity_mb);

                TextView textView1 = convertView.findViewById(R.id.txt_mb);

                // Row 5 shows the megabyte number view. Rows 1 and 6 hide it and show only the
                // cycle text in txt_mb.
                textView2.setVisibility(View.GONE);
                textView1.setVisibility(View.VISIBLE);

                // Left null when the code has no label below.
                String capa = null;
                if (i == 1) {
                    // The stored cycle is a numeric string. A non-numeric value makes
                    // Integer.parseInt throw NumberFormatException out of getView.
                    int temp = Integer.parseInt(settings.getChatSelectDeletion());
                    // Code 0 shows the Capacity label, 2 to 5 are hour spans, 6 to 10 are day
                    // spans, and 12 to 16 are data counts. For example, code 7 gives "2 " followed
                    // by the Day string. Codes 1 and 11, and any other value, keep capa null, so
                    // the view's text is cleared.
                    if (temp == 0) {
                        capa = context.getString(R.string.Capacity);
                    } else if (temp == 2) {
                        capa = "1 " + context.getString(R.string.Hours);
                    } else if (temp == 3) {
                        capa = "2 " + context.getString(R.string.Hours);
                    } else if (temp == 4) {
                        capa = "6 " + context.getString(R.string.Hours);
                    } else if (temp == 5) {
                        capa = "12 " + context.getString(R.string.Hours);
                    } else if (temp == 6) {
                        capa = "1 " + context.getString(R.string.Day);
                    } else if (temp == 7) {
                        capa = "2 " + context.getString(R.string.Day);
                    } else if (temp == 8) {
                        capa = "3 " + context.getString(R.string.Day);
                    } else if (temp == 9) {
                        capa = "5 " + context.getString(R.string.Day);
                    } else if (temp == 10) {
                        capa = "7 " + context.getString(R.string.Day);
                    } else if (temp == 12) {
                        capa = "10 " + context.getString(R.string.Datas);
                    } else if (temp == 13) {
                        capa = "20 " + context.getString(R.string.Datas);
                    } else if (temp == 14) {
                        capa = "50 " + context.getString(R.string.Datas);
                    } else if (temp == 15) {
                        capa = "100 " + context.getString(R.string.Datas);
                    } else if (temp == 16) {
                        capa = "200 " + context.getString(R.string.Datas);
                    }
                    // setText with null shows empty text, which is what unmapped codes display.
                    textView1.setText(capa);

                    // Codes 0 to 10, which are the capacity and time spans, are checked against
                    // getChatDeletionCycle. Any other code is checked against
                    // getChatDeletionCycleOverride. A non-blank value greys the row to 0.5 and
                    // disables it. Null or blank leaves it enabled at full opacity.
                    if (temp >= 0 && temp <= 10) {
                        if (((PushToTalkRecordSettingActivity) context).pttManager.getChatDeletionCycle() == null) {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        } else if (((PushToTalkRecordSettingActivity) context).pttManager.getChatDeletionCycle() == null) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else if (!((PushToTalkRecordSettingActivity) context).pttManager.getChatDeletionCycle().trim().equals("")) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        }
                        convertView.setAlpha(alpha);
                    } else {
                        // Same null, blank or non-blank rule as above, applied to the override
                        // value that goes with count-based codes.
                        if (((PushToTalkRecordSettingActivity) context).pttManager.getChatDeletionCycleOverride() == null) {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        } else if (((PushToTalkRecordSettingActivity) context).pttManager.getChatDeletionCycleOverride() == null) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else if (!((PushToTalkRecordSettingActivity) context).pttManager.getChatDeletionCycleOverride().trim().equals("")) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        }
                        convertView.setAlpha(alpha);
                    }
                } else {
                    // Position 6 reads the PTT file cycle. The code-to-label table is the same one
                    // row 1 uses.
                    int temp = Integer.parseInt(settings.getPttFileDeletionCycle());
                    if (temp == 0) {
                        capa = context.getString(R.string.Capacity);
                    } else if (temp == 2) {
                        capa = "1 " + context.getString(R.string.Hours);
                    } else if (temp == 3) {
                        capa = "2 " + context.getString(R.string.Hours);
                    } else if (temp == 4) {
                        capa = "6 " + context.getString(R.string.Hours);
                    } else if (temp == 5) {
                        capa = "12 " + context.getString(R.string.Hours);
                    } else if (temp == 6) {
                        capa = "1 " + context.getString(R.string.Day);
                    } else if (temp == 7) {
                        capa = "2 " + context.getString(R.string.Day);
                    } else if (temp == 8) {
                        capa = "3 " + context.getString(R.string.Day);
                    } else if (temp == 9) {
                        capa = "5 " + context.getString(R.string.Day);
                    } else if (temp == 10) {
                        capa = "7 " + context.getString(R.string.Day);
                    } else if (temp == 12) {
                        capa = "10 " + context.getString(R.string.Datas);
                    } else if (temp == 13) {
                        capa = "20 " + context.getString(R.string.Datas);
                    } else if (temp == 14) {
                        capa = "50 " + context.getString(R.string.Datas);
                    } else if (temp == 15) {
                        capa = "100 " + context.getString(R.string.Datas);
                    } else if (temp == 16) {
                        capa = "200 " + context.getString(R.string.Datas);
                    }
                    textView1.setText(capa);

                    // Same lock rule as row 1, using getPttDeletionCycle for codes 0 to 10 and
                    // getPttDeletionCycleOverride for any other code.
                    if (temp >= 0 && temp <= 10) {
                        if (((PushToTalkRecordSettingActivity) context).pttManager.getPttDeletionCycle() == null) {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        } else if (((PushToTalkRecordSettingActivity) context).pttManager.getPttDeletionCycle() == null) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else if (!((PushToTalkRecordSettingActivity) context).pttManager.getPttDeletionCycle().trim().equals("")) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        }
                        convertView.setAlpha(alpha);
                    } else {
                        if (((PushToTalkRecordSettingActivity) context).pttManager.getPttDeletionCycleOverride() == null) {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        } else if (((PushToTalkRecordSettingActivity) context).pttManager.getPttDeletionCycleOverride() == null) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else if (!((PushToTalkRecordSettingActivity) context).pttManager.getPttDeletionCycleOverride().trim().equals("")) {
                            convertView.setEnabled(false);
                            alpha = 0.5f;
                        } else {
                            convertView.setEnabled(true);
                            alpha = 1.0f;
                        }
                        convertView.setAlpha(alpha);
                    }
                }

                // The label goes into storage_capacity. The cycle text set earlier went into
                // txt_mb.
                if (description.length > 0) {
                    textView.setText(description[0]);
                }
                return convertView;

            case 3:
                // Master switch for saving PTT history. Turning it on or off changes which row
                // list the adapter shows.
                convertView = inflater.inflate(R.layout.custom_other_setting_switch_btn, viewGroup, false);
                if (description.length > 0) {
                    TextView explain = convertView.findViewById(R.id.other_setting_explain);
                    explain.setText(description[0]);
                }
                ImageView button = convertView.findViewById(R.id.other_setting_switch_button);
                // An activated image shows the on state, read from settings each time the row is
                // drawn.
                button.setActivated(settings.isSavePttHistory());
                // The handler re-reads the policy at click time. Null or blank lets the toggle go
                // ahead, and only a non-blank value blocks it.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // a non-empty policy value locks this setting
                        if (((PushToTalkRecordSettingActivity) context).pttManager.getSavePttHistoryPolicy() == null) {
                        } else if (((PushToTalkRecordSettingActivity) context).pttManager.getSavePttHistoryPolicy() == null) {
                            return;
                        } else if (!((PushToTalkRecordSettingActivity) context).pttManager.getSavePttHistoryPolicy().trim().equals("")) {
                            return;
                        }

                        // Flips the stored flag first. The branches below read the new value to
                        // choose the list.
                        settings.setSavePttHistory(!settings.isSavePttHistory());

                        ((PushToTalkRecordSettingActivity) context).pttManager.setSavePttHistory(true);

                        // Turning history off switches to the eight-row list and also clears
                        // saving of sent PTT, so kind 4's switch reads off if history is turned
                        // back on.
                        if (!settings.isSavePttHistory()) {
                            items = limitedItems;

                            // Only the sending flag is cleared. The play button type is kept, so
                            // turning history back on brings back offItems or fullItems to match
                            // it.
                            settings.setSaveSendingPttHistory(false);

                        } else {
                            if (settings.getLastPttPlayButtonType() == PttPreferences.LastPttPlayButtonType.OFF) {
                                items = offItems;
                            } else {
                                items = fullItems;
                            }
                        }
                        // Needed because items now points to a list of a different length. Without
                        // it the ListView would keep the old row count.
                        notifyDataSetChanged();
                    }
                });

                // The policy is read again at draw time so a locked row looks greyed out. The
                // disabled state comes from this block, while the click handler does its own
                // policy check.
                if (((PushToTalkRecordSettingActivity) context).pttManager.getSavePttHistoryPolicy() == null) {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                } else if (((PushToTalkRecordSettingActivity) context).pttManager.getSavePttHistoryPolicy() != null && !((PushToTalkRecordSettingActivity) context).pttManager.getSavePttHistoryPolicy().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }

                return convertView;
            case 4:
                // This row appears only in lists where history may be off. When history is off it
                // draws as an empty cell with no handler instead of a switch.
                if (!settings.isSavePttHistory()) {
                    convertView = inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                    return convertView;
                }
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, viewGroup, false);
                if (description.length > 0) {
                    TextView textView_cell_values = convertView.findViewById(R.id.auto_login_txt);
                    textView_cell_values.setText(description[0]);
                }
                ImageView imageView = convertView.findViewById(R.id.auto_login_switch_button);
                // The switch shows whether sent PTT messages are also saved.
                imageView.setActivated(settings.isSaveSendingPttHistory());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (((PushToTalkRecordSettingActivity) context).pttManager.getSaveSendingPttHistoryPolicy() == null) {
                        } else if (((PushToTalkRecordSettingActivity) context).pttManager.getSaveSendingPttHistoryPolicy() == null) {
                            return;
                        } else if (!((PushToTalkRecordSettingActivity) context).pttManager.getSaveSendingPttHistoryPolicy().trim().equals("")) {
                            return;
                        }

                        // Same flow as kind 3: a non-blank sending policy returns early, and
                        // otherwise the flag flips and the list redraws. The list itself does not
                        // change here.
                        settings.setSaveSendingPttHistory(!settings.isSaveSendingPttHistory());

                        ((PushToTalkRecordSettingActivity) context).pttManager.setSaveSendingPttHistory(true);
                        notifyDataSetChanged();
                    }
                });

                // Null or blank policy leaves the row active, and a non-blank one greys and
                // disables it.
                if (((PushToTalkRecordSettingActivity) context).pttManager.getSaveSendingPttHistoryPolicy() == null) {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                } else if (((PushToTalkRecordSettingActivity) context).pttManager.getSaveSendingPttHistoryPolicy() != null && !((PushToTalkRecordSettingActivity) context).pttManager.getSaveSendingPttHistoryPolicy().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }

                return convertView;
            case 5:
                // Storage size row: the label goes into storage_capacity and the current size in
                // megabytes into storage_capacity_mb.
                convertView = inflater.inflate(R.layout.custom_other_setting_storage, viewGroup, false);
                TextView storageCapacity = convertView.findViewById(R.id.storage_capacity);
                TextView storageCapacityMb = convertView.findViewById(R.id.storage_capacity_mb);
                View txt_mb = convertView.findViewById(R.id.txt_mb);
                txt_mb.setVisibility(View.VISIBLE);
                // Concatenating with an empty string turns the int size into text.
                storageCapacityMb.setText(settings.getPttHistoryStorageSize() + "");

                if (description.length > 0) {
                    storageCapacity.setText(description[0]);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Free space is measured on each click, so the dialog's upper limit tracks
                        // the space left right now. On API R and later it measures the app's
                        // external files directory, and on earlier releases the shared external
                        // storage root.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            StatFs stat = new StatFs(((PushToTalkRecordSettingActivity) context).getExternalFilesDir(null).getAbsolutePath());
                            // 프라이빗 저장공간
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                freeBytes = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
                            } else {
                                freeBytes = (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
                            }
                        } else {
                            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                freeBytes = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
                            } else {
                                freeBytes = (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
                            }
                        }
                        // Whole megabytes, rounded down. For example, 262144 free blocks of 4096
                        // bytes give 1073741824 bytes, which is 1024 MB, so the largest size
                        // accepted is 1024 − 500 = 524 MB.
                        freeMb = freeBytes / 1024 / 1024;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The dialog view is inflated with the Activity's inflater and no parent.
                        // The builder sizes it when the dialog is shown.
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        View dialogPushToTalkCapacityLayout = inflater.inflate(R.layout.custom_storage_capacity_dialog, null, false);

                        EditText storageCapacityInput = dialogPushToTalkCapacityLayout.findViewById(R.id.storage_capacity_input);
                        TextView storageCapacitySave = dialogPushToTalkCapacityLayout.findViewById(R.id.storage_capacity_save);
                        TextView remainderSize = dialogPushToTalkCapacityLayout.findViewById(R.id.remainder_size);

                        // Appending the stored size leaves the cursor after the digits. The
                        // TextWatcher is added later, so this text does not run the range check,
                        // and Save starts in whatever state the layout gives it.
                        storageCapacityInput.append(Integer.toString(settings.getPttHistoryStorageSize()));
                        // Handles the keyboard's action key. It toggles the soft keyboard, saves
                        // when allowed, closes the dialog and redraws the list. Returning true
                        // marks the action as handled.
                        storageCapacityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                // The IME action saves only while the Save button is enabled, so
                                // it applies the same 10 MB minimum and free-space maximum. An
                                // empty field saves nothing but still closes the dialog.
                                int size = !storageCapacitySave.isEnabled() || storageCapacityInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(storageCapacityInput.getText().toString());
                                if (size > 0) {
                                    settings.setPttHistoryStorageSize(Integer.parseInt(storageCapacityInput.getText().toString()));
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                notifyDataSetChanged();
                                return true;
                            }
                        });

                        // Keeps Save's enabled state in step with the typed text. Both Save and
                        // the keyboard action key check that state before they store anything.
                        storageCapacityInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Save is enabled only for values of at least 10 MB and at most
                                // freeMb minus reserveMb. If free space is under 510 MB, no value
                                // passes, nor do digits that overflow an int.
                                if (charSequence.length() == 0) {
                                    storageCapacitySave.setEnabled(false);
                                    return;
                                }
                                int len;
                                try {
                                    len = Integer.parseInt(charSequence.toString());
                                } catch (NumberFormatException e) {
                                    storageCapacitySave.setEnabled(false);
                                    return;
                                }
                                // Example with freeMb at 1024: typing 5 fails the minimum, 600
                                // fails the maximum, and 300 passes both, which enables Save.
                                boolean min = len >= 10;
                                boolean max = len <= freeMb - reserveMb;

                                if (min & max) {
                                    storageCapacitySave.setEnabled(true);
                                } else {
                                    storageCapacitySave.setEnabled(false);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                            }
                        });

                        // Save stores the parsed value, dismisses the dialog and redraws so row 5
                        // shows the new size. It does not repeat the range check, because the
                        // watcher above controls when Save is enabled.
                        storageCapacitySave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                // The value is parsed again from the field, not taken from the
                                // watcher, so whatever text is in the field when Save is pressed
                                // is what gets stored.
                                settings.setPttHistoryStorageSize(Integer.parseInt(storageCapacityInput.getText().toString()));
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                notifyDataSetChanged();
                            }
                        });

                        // Cancel only toggles the keyboard and closes the dialog. The stored size
                        // stays as it was.
                        View storageCapacityCancel = dialogPushToTalkCapacityLayout.findViewById(R.id.storage_capacity_cancel);
                        storageCapacityCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.setView(dialogPushToTalkCapacityLayout);
                        // Closes any dialog still open, from this row or the delete-all row,
                        // before this one is shown and stored in the shared field.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        dialog = builder.show();

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open after the dialog appears. The toggle in
                        // each button handler switches it back when the dialog closes.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    }
                });

                return convertView;
            case 7:
                // Delete-all row. Its click opens a confirm dialog, and only the confirm button
                // runs deleteAllFiles.
                convertView = inflater.inflate(R.layout.custom_setting_my_profile, viewGroup, false);
                TextView delete = convertView.findViewById(R.id.my_profile_txt);
                if (description.length > 0) {
                    delete.setText(description[0]);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Built with the general OK/Cancel layout. Only the title is set, to the
                        // same DeleteAllFiles string as the row label.
                        AlertDialog.Builder deleteMyProfileBuilder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        View deleteMyProfileView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
                        TextView txt = deleteMyProfileView.findViewById(R.id.dialog_title);
                        txt.setText(context.getString(R.string.DeleteAllFiles));
                        View buttonYes = deleteMyProfileView.findViewById(R.id.txt_delete_button);
                        buttonYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Deletes first and then closes the dialog, which is whatever the
                                // shared field holds at that moment.
                                deleteAllFiles();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        View buttonNo = deleteMyProfileView.findViewById(R.id.txt_cancel_button);
                        buttonNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        deleteMyProfileBuilder.setView(deleteMyProfileView);
                        // The same one-dialog rule as the storage row: any open dialog is
                        // dismissed before this one is shown.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        dialog = deleteMyProfileBuilder.show();
                    }
                });
                return convertView;
            case 9:
                // On/off switch for the last-PTT play button. Any type other than OFF shows as on.
                convertView = inflater.inflate(R.layout.custom_other_setting_switch_btn, viewGroup, false);
                if (description.length > 0) {
                    TextView explain = convertView.findViewById(R.id.other_setting_explain);
                    explain.setText(description[0]);
                }
                ImageView buttonV = convertView.findViewById(R.id.other_setting_switch_button);
                // The type is captured here, when the row is drawn, and the click handler below
                // decides from this captured value, not from a fresh read.
                PttPreferences.LastPttPlayButtonType type = settings.getLastPttPlayButtonType();
                if (type == PttPreferences.LastPttPlayButtonType.OFF) {
                    buttonV.setActivated(false);
                } else {
                    buttonV.setActivated(true);
                }

                // Only a non-null, non-blank session id locks the row: it is greyed out and
                // returned with no click handler. A null or blank id falls through to attach the
                // handler and enable the row.
                if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                } else if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                } else if (!((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turning on sets the type to NONE and switches to the full fifteen-row
                        // list. One of the three branches below then always replaces NONE with a
                        // concrete key type.
                        if (type == PttPreferences.LastPttPlayButtonType.OFF) {
                            settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.NONE);
                            items = fullItems;

                            PttPreferences.ExternalButtonType externalButtonType = settings.getExternalButtonType();
                            int volumeShare = settings.getVideoShareButtonValue();
                            int volumePrevious = settings.getPreviousChannelButtonValue();
                            int volumeCustomNext = settings.getCustomChannelNextButtonValue();
                            int volumeCustomSos = settings.getCustomSosButtonValue();
                            // Picks the first volume key that neither the external button type nor
                            // any of the share, previous-channel, next-channel or SOS key values
                            // uses. For example, if the external button is VOLUME_UP and none of
                            // those values is KEYCODE_VOLUME_DOWN, the first test fails and the
                            // second passes, so the type becomes VOLUME_DOWN. If both keys are
                            // taken, the type becomes CUSTOM.
                            if (externalButtonType != PttPreferences.ExternalButtonType.VOLUME_UP &&
                                    volumeShare != KeyEvent.KEYCODE_VOLUME_UP && volumePrevious != KeyEvent.KEYCODE_VOLUME_UP &&
                                    volumeCustomNext != KeyEvent.KEYCODE_VOLUME_UP && volumeCustomSos != KeyEvent.KEYCODE_VOLUME_UP) { //volume up은 사용중이 아닐 때, 처리
                                settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.VOLUME_UP);
                            } else if (externalButtonType != PttPreferences.ExternalButtonType.VOLUME_DOWN &&
                                    volumeShare != KeyEvent.KEYCODE_VOLUME_DOWN && volumePrevious != KeyEvent.KEYCODE_VOLUME_DOWN &&
                                    volumeCustomNext != KeyEvent.KEYCODE_VOLUME_DOWN && volumeCustomSos != KeyEvent.KEYCODE_VOLUME_DOWN) { //volume_up을 사용중일 때, 처리
                                settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.VOLUME_DOWN);
                            } else {
                                settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.CUSTOM);
                            }
                        } else {
                            // Turning off resets the stored key value to -1, clears both the
                            // media-playing and screen-off flags, and switches to offItems, which
                            // drops rows 10 to 14.
                            settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.OFF);
                            settings.setLastPttPlayButtonValue(-1);
                            settings.setUseLastPttPlayWhenMediaPlaying(false);
                            settings.setUseLastPttPlayWhenScreenOff(false);
                            items = offItems;
                        }
                        notifyDataSetChanged();
                    }
                });
                // Reached only when no session locks the row. Setting enabled and full opacity
                // here, rather than leaving the flags alone, matters because a locked draw sets
                // them the other way.
                convertView.setEnabled(true);
                convertView.setAlpha(1.0f);
                return convertView;

            case 10:
                // Radio choice for using Volume Up as the play button. Both the title and the
                // radio image are activated when it is the chosen type.
                convertView = inflater.inflate(R.layout.custom_push_to_talk_radio_button, viewGroup, false);
                TextView pushToTalkSettingTitle = convertView.findViewById(R.id.ptt_setting_title);

                if (description.length > 0) {
                    pushToTalkSettingTitle.setText(description[0]);
                }
                ImageView pushToTalkSettingRadio1 = convertView.findViewById(R.id.ptt_setting_radio);

                // The state is read fresh from settings on every draw. Choosing Volume Down or
                // Custom clears this one on the next redraw.
                if (settings.getLastPttPlayButtonType() == PttPreferences.LastPttPlayButtonType.VOLUME_UP) {
                    pushToTalkSettingTitle.setActivated(true);
                    pushToTalkSettingRadio1.setActivated(true);
                } else {
                    pushToTalkSettingTitle.setActivated(false);
                    pushToTalkSettingRadio1.setActivated(false);
                }

                // The same session lock as kind 9: a non-blank id greys the row and returns before
                // any click handler is attached.
                if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                } else if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                } else if (!((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The handler does anything only when the context is a RootActivity,
                        // because the conflict check and the message dialog come from that class.
                        if (context instanceof RootActivity) {
                            RootActivity rootActivity = (RootActivity) context;
                            int check = rootActivity.getKeyAction(KeyEvent.KEYCODE_VOLUME_UP);

                            String message = null;

                            // getKeyAction returns a code for the volume-up key. Codes 0 and 2
                            // accept it, and codes 1 and 3 to 6 each pick an already-used message
                            // for a different function. Any other code returns without doing
                            // anything.
                            switch (check) {
                                case 0:
                                case 2:
                                    // Accepting the key resets the stored custom key value to -1
                                    // before the type is set, so no custom key code is left over.
                                    settings.setLastPttPlayButtonValue(-1);
                                    settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.VOLUME_UP);
                                    notifyDataSetChanged();
                                    return;
                                case 1:
                                    message = context.getString(R.string.PushToTalkButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 3:
                                    message = context.getString(R.string.VideoShareButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 4:
                                    message = context.getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 5:
                                    message = context.getString(R.string.NextChannelButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 6:
                                    message = context.getString(R.string.SOSButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                // Unlisted codes return here, so message is never null when
                                // showOkDialog runs.
                                default:
                                    return;
                            }
                            // The rejection dialog has only an OK button, and the stored setting
                            // stays as it was.
                            rootActivity.showOkDialog(message, context.getString(R.string.OK), null);
                        }
                    }
                });
                convertView.setEnabled(true);
                convertView.setAlpha(1.0f);
                return convertView;

            case 11:
                // Same as kind 10, but for Volume Down: getKeyAction is called with
                // KEYCODE_VOLUME_DOWN and VOLUME_DOWN is stored when accepted.
                convertView = inflater.inflate(R.layout.custom_push_to_talk_radio_button, viewGroup, false);
                TextView pushToTalkSettingTitle2 = convertView.findViewById(R.id.ptt_setting_title);

                if (description.length > 0) {
                    pushToTalkSettingTitle2.setText(description[0]);
                }
                ImageView pushToTalkSettingRadio2 = convertView.findViewById(R.id.ptt_setting_radio);

                if (settings.getLastPttPlayButtonType() == PttPreferences.LastPttPlayButtonType.VOLUME_DOWN) {
                    pushToTalkSettingTitle2.setActivated(true);
                    pushToTalkSettingRadio2.setActivated(true);
                } else {
                    pushToTalkSettingTitle2.setActivated(false);
                    pushToTalkSettingRadio2.setActivated(false);
                }

                if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                } else if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                } else if (!((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context instanceof RootActivity) {
                            RootActivity rootActivity = (RootActivity) context;
                            // The return codes are handled as in kind 10: 0 and 2 accept, 1 and 3
                            // to 6 show a conflict message, and any other code does nothing.
                            int check = rootActivity.getKeyAction(KeyEvent.KEYCODE_VOLUME_DOWN);

                            String message = null;

                            switch (check) {
                                case 0:
                                case 2:
                                    settings.setLastPttPlayButtonValue(-1);
                                    settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.VOLUME_DOWN);
                                    notifyDataSetChanged();
                                    return;
                                case 1:
                                    message = context.getString(R.string.PushToTalkButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 3:
                                    message = context.getString(R.string.VideoShareButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 4:
                                    message = context.getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 5:
                                    message = context.getString(R.string.NextChannelButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                case 6:
                                    message = context.getString(R.string.SOSButtonAlreadyUsed) + "\n" + context.getString(R.string.PressOtherButton);
                                    break;
                                default:
                                    return;
                            }
                            rootActivity.showOkDialog(message, context.getString(R.string.OK), null);
                        }
                    }
                });
                convertView.setEnabled(true);
                convertView.setAlpha(1.0f);
                return convertView;

            case 12:
                // Custom key choice. The row shows a title, an explanation and the key code
                // currently stored.
                convertView = inflater.inflate(R.layout.custom_push_to_talk_radio_button3, viewGroup, false);
                TextView pushToTalkSettingTitle3 = convertView.findViewById(R.id.ptt_setting_title3);
                TextView pushToTalkSettingExplain3 = convertView.findViewById(R.id.ptt_sub_explain3);
                TextView selectedKey = convertView.findViewById(R.id.ptt_selected_key);
                // Text is set only when the array has both a title and an explanation, so a
                // one-string entry would leave the layout's own text.
                if (description.length > 1) {
                    pushToTalkSettingTitle3.setText(description[0]);
                    pushToTalkSettingExplain3.setText(description[1]);
                }
                PttPreferences.LastPttPlayButtonType type3 = settings.getLastPttPlayButtonType();
                ImageView pushToTalkSettingRadio3 = convertView.findViewById(R.id.ptt_setting_radio3);

                // The stored key value is shown only while CUSTOM is the chosen type. -1, which
                // the other rows write when they take over, shows as empty text.
                if (type3 == PttPreferences.LastPttPlayButtonType.CUSTOM) {
                    pushToTalkSettingTitle3.setActivated(true);
                    pushToTalkSettingRadio3.setActivated(true);
                    // The raw integer key value is shown as a number, not as a key name.
                    if (settings.getLastPttPlayButtonValue() != -1) {
                        selectedKey.setText(settings.getLastPttPlayButtonValue() + "");
                    } else {
                        selectedKey.setText("");
                    }
                } else {
                    pushToTalkSettingTitle3.setActivated(false);
                    pushToTalkSettingRadio3.setActivated(false);
                    selectedKey.setText("");
                }

                // The same session lock as kinds 9 to 11.
                if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                } else if (((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId() == null) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                } else if (!((PushToTalkRecordSettingActivity) context).sessionManager.getSessionId().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                    return convertView;
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking only marks CUSTOM as the type and keeps the stored key value.
                        // The row shows that value only if it is not -1.
                        settings.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.CUSTOM);

                        notifyDataSetChanged();
                    }
                });
                convertView.setEnabled(true);
                convertView.setAlpha(1.0f);
                return convertView;

            case 13:
                // Switch for whether the play button works while media is playing. Only the title
                // and the switch image fade, not the whole row.
                convertView = inflater.inflate(R.layout.custom_setting_my_location_send, viewGroup, false);
                TextView locationTitle = convertView.findViewById(R.id.share_my_location_txt);
                TextView locationExplain = convertView.findViewById(R.id.share_my_location_explain);
                if (description.length > 0) {
                    locationTitle.setText(description[0]);
                    // The explanation view is cleared even though the layout provides it, so this
                    // row shows a title only.
                    locationExplain.setText("");
                }
                ImageView locationButton = convertView.findViewById(R.id.location_switch_button);
                PttPreferences.LastPttPlayButtonType typeLocation = settings.getLastPttPlayButtonType();
                // The switch applies only when a volume key is the play button. With CUSTOM, NONE
                // or OFF the row is disabled and faded.
                if (typeLocation != PttPreferences.LastPttPlayButtonType.VOLUME_DOWN &&
                        typeLocation != PttPreferences.LastPttPlayButtonType.VOLUME_UP) {
                    convertView.setEnabled(false);
                    locationTitle.setAlpha(0.5f);
                    locationButton.setAlpha(0.5f);
                    // Drawing this row writes to settings: whenever the type is not a volume key,
                    // the media-playing flag is set false, so the switch below always reads off in
                    // that case.
                    settings.setUseLastPttPlayWhenMediaPlaying(false);
                } else {
                    convertView.setEnabled(true);
                    locationTitle.setAlpha(1.0f);
                    locationButton.setAlpha(1.0f);
                }
                // Read after the forced reset above, so a disabled row never shows as on.
                locationButton.setActivated(settings.isUseLastPttPlayWhenMediaPlaying());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setUseLastPttPlayWhenMediaPlaying(!settings.isUseLastPttPlayWhenMediaPlaying());
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            case 14:
                // Screen-off switch, using the same layout as kind 13 but with a title and an
                // explanation. It has no lock or type check, so it stays active for every play
                // button type.
                convertView = inflater.inflate(R.layout.custom_setting_my_location_send, viewGroup, false);
                TextView locationScreenOffTitle = convertView.findViewById(R.id.share_my_location_txt);
                TextView locationScreenOffExplain = convertView.findViewById(R.id.share_my_location_explain);
                ImageView locationScreenOffButton = convertView.findViewById(R.id.location_switch_button);
                // Both strings are set only when the array has two entries. Kind 14 is built with
                // two.
                if (description.length > 1) {
                    locationScreenOffTitle.setText(description[0]);
                    locationScreenOffExplain.setText(description[1]);
                }
                // Each click flips the stored screen-off flag and redraws the list. Turning the
                // play button off in kind 9 also resets this flag to false.
                locationScreenOffButton.setActivated(settings.isUseLastPttPlayWhenScreenOff());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setUseLastPttPlayWhenScreenOff(!settings.isUseLastPttPlayWhenScreenOff());
                        notifyDataSetChanged();
                    }
                });
                return convertView;
        }
        // Reached only for a kind outside 0 to 14, and returns whatever view was passed in.
        return convertView;

    }
}
