/*
 * Lets the user pick how chat history is pruned, from a radio list of 17 rows where rows 1 and 11
 * are unselectable group titles. setupViews builds the rows, marks the stored choice and wires the
 * clicks. A row click records selectedIndex and selectedTitle and moves the single checked state.
 * The save click writes the choice and its alarm period in hours to the shared user info, cancels
 * the deletion alarm for count-based rows, and returns the row title to the caller.
 */
package com.lorletra.proptt.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.RadioOptionAdapter;
import app.model2.BillingItem;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import java.util.ArrayList;

public class ChatDeletionCycleSettingActivity extends RootActivity {
   private ListView listView;
   private RadioOptionAdapter adapter;
   private ArrayList items;
   private int selectedIndex;
   private String initialCycle;
   private boolean loaded;
   private Resources resources;
   private TextView saveButton;
   private TextView selectedTitle;
   private AlarmManager alarmManager;
   private View actionBar;

   public ChatDeletionCycleSettingActivity() {
      this.loaded = false;
   }

   private void setupViews() {
      // "alarm" is the value of Context.ALARM_SERVICE.
      this.alarmManager = (AlarmManager)this.getSystemService("alarm");
      this.resources = this.getResources();
      this.actionBar = this.findViewById(R.id.other_setting_action_bar);
      ((TextView)this.actionBar.findViewById(R.id.action_bar_title)).setText(this.resources.getString(R.string.DeletionCycle));
      this.actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            ChatDeletionCycleSettingActivity.this.finish();
         }
      });
      this.initialCycle = this.getIntent().getStringExtra("ChatDeletionCycle");
      this.items = new ArrayList();
      // Row order is fixed and the save switch depends on it: 0 is automatic deletion, 1 is the
      // hours title, 2 to 10 are time periods, 11 is the count title, and 12 to 16 are record
      // counts.
      this.items.add(new BillingItem(this.resources.getString(R.string.AutomaticDeletion), "", 0));
      this.items.add(new BillingItem(this.resources.getString(R.string.Hours), "", 0));
      this.items.add(new BillingItem("1 " + this.resources.getString(R.string.Hours), "", 0));
      this.items.add(new BillingItem("2 " + this.resources.getString(R.string.Hours), "", 0));
      this.items.add(new BillingItem("6 " + this.resources.getString(R.string.Hours), "", 0));
      this.items.add(new BillingItem("12 " + this.resources.getString(R.string.Hours), "", 0));
      this.items.add(new BillingItem("1 " + this.resources.getString(R.string.Day), "", 0));
      this.items.add(new BillingItem("2 " + this.resources.getString(R.string.Day), "", 0));
      this.items.add(new BillingItem("3 " + this.resources.getString(R.string.Day), "", 0));
      this.items.add(new BillingItem("5 " + this.resources.getString(R.string.Day), "", 0));
      this.items.add(new BillingItem("7 " + this.resources.getString(R.string.Day), "", 0));
      this.items.add(new BillingItem(this.resources.getString(R.string.LastCount), "", 0));
      this.items.add(new BillingItem("10 " + this.resources.getString(R.string.Datas), "", 0));
      this.items.add(new BillingItem("20 " + this.resources.getString(R.string.Datas), "", 0));
      this.items.add(new BillingItem("50 " + this.resources.getString(R.string.Datas), "", 0));
      this.items.add(new BillingItem("100 " + this.resources.getString(R.string.Datas), "", 0));
      this.items.add(new BillingItem("200 " + this.resources.getString(R.string.Datas), "", 0));
      this.adapter = new RadioOptionAdapter(this, this.items);
      this.listView = (ListView)this.findViewById(R.id.other_setting_list_view);
      this.listView.setAdapter(this.adapter);
      ((BillingItem)this.items.get(RootActivity.userInfo.getChatDeletionCycle())).setState(1);
      this.adapter.notifyDataSetChanged();
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Rows 1 and 11 are group titles and cannot be selected.
            if(position != 1 && position != 11) {
               ChatDeletionCycleSettingActivity.this.selectedTitle = (TextView)view.findViewById(R.id.ptt_setting_title);
               ChatDeletionCycleSettingActivity.this.selectedIndex = position;
               // Save stays disabled when the tapped row is the one already stored, so re-saving
               // the same choice is not offered.
               if(RootActivity.userInfo.getChatDeletionCycle() == position) {
                  ChatDeletionCycleSettingActivity.this.saveButton.setEnabled(false);
               } else {
                  ChatDeletionCycleSettingActivity.this.saveButton.setEnabled(true);
               }

               // 17 is the row count; title rows are skipped so their state is never changed, and
               // exactly one other row ends up with state 1.
               for(int index = 0; index < 17; ++index) {
                  if(index != 1 && index != 11) {
                     BillingItem item = (BillingItem)ChatDeletionCycleSettingActivity.this.items.get(index);
                     if(index != position) {
                        item.setState(0);
                     } else {
                        item.setState(1);
                     }
                  }
               }

               ChatDeletionCycleSettingActivity.this.adapter.notifyDataSetChanged();
            }

         }
      });
      // The click listener above reads saveButton only when a row is tapped, which happens after
      // this assignment.
      this.saveButton = (TextView)this.findViewById(R.id.save_button);
      this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            ChatDeletionCycleSettingActivity.this.finish();
         }
      });
      this.saveButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // The row index itself is stored as the cycle, so reopening the screen checks the same
            // row.
            RootActivity.userInfo.setChatDeletionCycle(ChatDeletionCycleSettingActivity.this.selectedIndex);
            Intent intent = new Intent();
            // Time-based rows set the alarm period in hours; the others clear it.
            switch(ChatDeletionCycleSettingActivity.this.selectedIndex) {
            // Automatic deletion clears the alarm time but does not cancel a scheduled alarm.
            case 0:
               RootActivity.userInfo.setChatAlarmTime(0);
               break;
            case 1:
            // Title rows and any other index leave the alarm time as it was.
            case 11:
            default:
               break;
            case 2:
               RootActivity.userInfo.setChatAlarmTime(1);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(1);
               break;
            case 3:
               RootActivity.userInfo.setChatAlarmTime(2);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(2);
               break;
            case 4:
               RootActivity.userInfo.setChatAlarmTime(6);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(6);
               break;
            case 5:
               RootActivity.userInfo.setChatAlarmTime(12);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(12);
               break;
            case 6:
               RootActivity.userInfo.setChatAlarmTime(24);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(24);
               break;
            case 7:
               RootActivity.userInfo.setChatAlarmTime(48);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(48);
               break;
            case 8:
               RootActivity.userInfo.setChatAlarmTime(72);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(72);
               break;
            case 9:
               RootActivity.userInfo.setChatAlarmTime(120);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(120);
               break;
            case 10:
               RootActivity.userInfo.setChatAlarmTime(168);
               ChatDeletionCycleSettingActivity.this.deleteRecordsBefore(168);
               break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               // Count-based rows cancel the timed deletion alarm before clearing its period, so
               // time and count pruning are not both scheduled.
               ChatDeletionCycleSettingActivity.this.cancelDeletionAlarm();
               RootActivity.userInfo.setChatAlarmTime(0);
            }

            // The same index is also kept as a decimal string, for example row 13 becomes "13".
            RootActivity.userInfo.setChatSelectDeletion(Integer.toString(ChatDeletionCycleSettingActivity.this.selectedIndex));
            // selectedTitle is the title view of the last tapped row, so the returned text matches
            // what the user saw.
            String title = ChatDeletionCycleSettingActivity.this.selectedTitle.getText().toString();
            RootActivity.pttManager.setChatDeletionCycle(true);
            intent.putExtra("ChatDeletionCycle", title);
            // -1 is Activity.RESULT_OK; the caller receives the title under the
            // "ChatDeletionCycle" extra.
            ChatDeletionCycleSettingActivity.this.setResult(-1, intent);
            ChatDeletionCycleSettingActivity.this.finish();
         }
      });
   }

   /**
    * AlarmManager.cancel only matches a PendingIntent equal to the scheduled one, so the target
    * service, the "action.chat.deletion" action and request code 9001 must match whatever set the
    * alarm. Any exception is printed and otherwise ignored, leaving the alarm in place.
    */
   public void cancelDeletionAlarm() {
      try {
         this.alarmManager = (AlarmManager)this.getSystemService("alarm");
         Intent intent = new Intent(this, PTTService.class);
         intent.setAction("action.chat.deletion");
         PendingIntent pendingIntent = PendingIntent.getService(this, 9001, intent, PendingIntent.FLAG_IMMUTABLE);
         this.alarmManager.cancel(pendingIntent);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The layout must be set before setupViews, since every view it wires is found with
    * findViewById.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_deletion_cycle_setting);
      this.setupViews();
   }
}
