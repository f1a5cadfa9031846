/*
 * Shows a list for choosing what one widget shows: three fixed slots read from the repository by
 * position, followed by each channel of type "1". A parallel list of BillingItem rows holds each
 * slot's label and selection state for the adapter, and tapping an enabled row makes it the only
 * selected one. OK broadcasts an "action.slot_change" intent to the widget receiver with the slot
 * type, the chosen channel id when there is one and the widget id from the launching intent, then
 * closes; Cancel just closes.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;

import app.adapter.ChannelSlotAdapter;

import app.model.ProPttChannel;

import app.model2.BillingItem;
import app.model2.PTTRepository2;

import java.util.ArrayList;
import java.util.List;

public class WidgetSlotActivity extends Activity {

  private PTTRepository2 channelManager;

  private TextView okText;
  private TextView cancelText;

  private int widgetId;

  private ListView listView;
  /**
   * slots and slotItems are index-aligned, so item i describes slot i; the click and OK loops rely
   * on both having equal sizes.
   */
  private List slots;
  private ArrayList slotItems;
  private ChannelSlotAdapter adapter;


  private void setupViews() {

    channelManager = PTTRepository2.initInstance(this);

    listView = findViewById(R.id.list_view);

    channelManager.getChannels();

    okText = findViewById(R.id.ok_text);
    cancelText = findViewById(R.id.cancel_text);
    // The widget id arrives under the "widgetID" extra; 0 is used when it is absent and is sent
    // back unchanged in the broadcast.
    widgetId = getIntent().getIntExtra("widgetID", 0);

    // loadSlots must run before the label list is built, because that loop sizes itself from
    // slots.
    loadSlots();

    slotItems = new ArrayList();
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i) != null) {
        slotItems.add(new BillingItem(((ProPttChannel) slots.get(i)).getDisplayName(), "",
            0));
      } else {
        slotItems.add(new BillingItem("", "",
            0));
      }
    }

    adapter = new ChannelSlotAdapter(this, slots, slotItems);

    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.isEnabled()) {
          // Sets state 1 on the tapped row and 0 on all others, so the click handler leaves at
          // most one row selected.
          for (int i = 0; i < slots.size(); i++) {
            BillingItem item = (BillingItem) slotItems.get(i);
            if (i == position) {
              item.setState(1);
            } else {
              item.setState(0);
            }
          }
          adapter.notifyDataSetChanged();
        }
      }
    });

    okText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each row in state 1 gets its own broadcast; after a tap, that is just the tapped row.
        for (int i = 0; i < slots.size(); i++) {
          int state = ((BillingItem) slotItems.get(i)).getState();
          if (state == 1) {
            ProPttChannel channel = (ProPttChannel) slots.get(i);
            int slotType = -1;
            // the first three slots without a channel keep their position as type, a channel slot is 3
            if (channel == null) {
              if (i == 0) {
                slotType = 0;
              } else if (i == 1) {
                slotType = 1;
              } else if (i == 2) {
                slotType = 2;
              }
            } else {
              slotType = 3;
            }
            Intent intent =
                new Intent(getApplicationContext(), ProPTTWidget.class);
            intent.setAction("action.slot_change");
            if (channel != null) {
              intent.putExtra("one_channel", channel.getChannelId());
            }
            intent.putExtra("SLOT_TYPE", slotType);
            intent.putExtra("widgetID", widgetId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);
          }
        }
        finish();
      }
    });

    cancelText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  protected void loadSlots() {
    // Example: if the three fixed positions return a channel, null and null, and there are two
    // type "1" channels, slots holds five entries with nulls at 1 and 2.
    SparseArray<ProPttChannel> channelArray = channelManager.getChannels();
    slots = new ArrayList<>();
    // Indexes 0 to 2 are fixed positions whose values may be null; the OK handler turns a null
    // there into its index as the slot type.
    slots.add(0, channelManager.getChannelAt(0));
    slots.add(1, channelManager.getChannelAt(1));
    slots.add(2, channelManager.getChannelAt(2));
    for (int i = 0; i < channelArray.size(); i++) {
      ProPttChannel channel = channelArray.valueAt(i);
      if (channel.getChannelType().equals("1")) {
        slots.add(channel);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.custom_select_widget_slot_dialog);
    setupViews();
  }

}
