/*
 * Edits the UVC camera image format and resolution stored in the inherited userInfo. A flat list
 * of BillingItem rows is built. Positions 0, 1 and 5 are text rows, positions 2 to 4 are the
 * format options, and positions 6 and 7 are the resolution options, with state 1 marking the
 * chosen one. Item clicks keep one option chosen per group and enable save. Save maps the chosen
 * rows back into userInfo, reading manual width and height from the adapter, and finishes. The
 * positions are hard-coded in three places: building the list, handling clicks and saving. All
 * three must change together.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import app.adapter.VideoSettingAdapter;

import java.util.ArrayList;

public class UVCCameraSettingActivity extends RootActivity {

    private final int timeoutMs = 500;

    private View actionBar;
    private TextView saveButton;

    /**
     * Raw list of rows; every read casts the element to BillingItem, so it must only hold that
     * type.
     */
    private ArrayList items;
    private ListView listView;

    private VideoSettingAdapter adapter;

    public TextView getSaveButton() {
        return saveButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uvc_camera_setting);
        initViews();
    }

    private void initViews() {
        actionBar = findViewById(R.id.video_quality_action_bar);
        saveButton = actionBar.findViewById(R.id.save_button);

        // 액션바 제목
        TextView actionBarTitle = actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.UVCConfiguration);

        // 액션바 닫기 버튼
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first row with state 1 wins. If no format row is set, for example when the
                // stored format matched none of them, the stored format is left unchanged.
                if (((BillingItem)items.get(2)).getState() == 1) {
                    userInfo.setUvcImageFormat(PttPreferences.UvcImageFormat.AUTO_DETECT);
                } else if (((BillingItem)items.get(3)).getState() == 1) {
                    userInfo.setUvcImageFormat(PttPreferences.UvcImageFormat.MJPEG);
                } else if (((BillingItem)items.get(4)).getState() == 1) {
                    userInfo.setUvcImageFormat(PttPreferences.UvcImageFormat.YUYV);
                }

                // Only MANUAL also stores width and height, taken from the adapter. AUTO_DETECT
                // leaves the previously stored size as it was.
                if (((BillingItem)items.get(6)).getState() == 1){
                    userInfo.setUvcResolution(PttPreferences.UvcResolution.AUTO_DETECT);
                } else if (((BillingItem)items.get(7)).getState() == 1){
                    userInfo.setUvcResolution(PttPreferences.UvcResolution.MANUAL);
                    userInfo.setUvcWidth(adapter.getWidth());
                    userInfo.setUvcHeight(adapter.getHeight());
                }

                // Disabling save before finish keeps it from being tapped again while the activity
                // closes.
                saveButton.setEnabled(false);
                finish();
            }
        });

        // The stored values preselect the option rows; a group whose value matches none of its
        // rows starts with every state at 0.
        PttPreferences.UvcImageFormat uvcFormat = userInfo.getUvcImageFormat();
        PttPreferences.UvcResolution uvcResolution = userInfo.getUvcResolution();

        items = new ArrayList();
        // The one-argument constructor builds text rows at positions 0, 1 and 5. Option rows use
        // title, an empty string and a 0 or 1 state.
        items.add(new BillingItem(getString(R.string.UVCConfigurationDescription))); // 설명
        items.add(new BillingItem(getString(R.string.ImageFormat))); //이미지 형식
        items.add(new BillingItem(getString(R.string.AutoConnect), "", uvcFormat == PttPreferences.UvcImageFormat.AUTO_DETECT ? 1 : 0));
        items.add(new BillingItem("MJPEG", "", uvcFormat == PttPreferences.UvcImageFormat.MJPEG ? 1 : 0));
        items.add(new BillingItem("YUYV", "", uvcFormat == PttPreferences.UvcImageFormat.YUYV ? 1 : 0));
        items.add(new BillingItem(getString(R.string.Resolution))); // 해상도
        items.add(new BillingItem(getString(R.string.AutoConnect), "", uvcResolution == PttPreferences.UvcResolution.AUTO_DETECT ? 1 : 0));
        items.add(new BillingItem(getString(R.string.Custom), "", uvcResolution == PttPreferences.UvcResolution.MANUAL ? 1 : 0)); // 사용자 지정

        listView = findViewById(R.id.video_quality_list_view);
        adapter = new VideoSettingAdapter(UVCCameraSettingActivity.this, items);
        listView.setAdapter(adapter);
        // Lets focusable views inside the rows take focus instead of the list row taking it.
        listView.setItemsCanFocus(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // 라디오 버튼으로 처리할 아이템 번호 2~4, 6~7
                switch (position) {
                    case 2:
                    case 3:
                    case 4:
                        // Clears the whole format group, then sets only the tapped row. For
                        // example, tapping 4 gives states 0, 0, 1, so save writes YUYV.
                        for (int i=2 ; i<5 ; i++) {
                            ((BillingItem)items.get(i)).setState(0);
                        }

                        ((BillingItem)items.get(position)).setState(1);
                        // The adapter redraws the rows from the changed states.
                        adapter.notifyDataSetChanged();

                        saveButton.setEnabled(true);
                        break;
                    case 6:
                    // The resolution group has only two rows, so both are cleared explicitly
                    // before the tapped one is set.
                    case 7:
                        ((BillingItem)items.get(6)).setState(0);
                        ((BillingItem)items.get(7)).setState(0);
                        ((BillingItem)items.get(position)).setState(1);

                        adapter.notifyDataSetChanged();

                        saveButton.setEnabled(true);
                        break;
                }
            }
        });
    }
}
