/*
 * Lets the user set a custom video resolution, bitrate, frame rate and key frame rate. setupViews
 * gathers the preview sizes of the device's front and back cameras and lists them below two header
 * rows, with the stored size marked, for VideoQualityAdapter. Tapping a size row selects it and
 * enables the save button. Save reads the values typed into the adapter, clamps them into
 * userInfo, stores the tapped resolution if there is one, calls prefs.updateVideoQuality and
 * closes the activity.
 */
package com.lorletra.proptt.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.adapter.VideoQualityAdapter;
import app.model2.BillingItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class VideoQualitySettingActivity extends RootActivity {
    private View actionBar;
    private ListView listView;
    private ArrayList items;
    /**
     * Camera sizes in the same order as the size rows, so list row i maps to sizes.get(i - 2).
     */
    List sizes;
    /**
     * Camera.Size compares by width and height, so a size that both cameras report is kept only
     * once.
     */
    HashSet supportedSizes;
    private VideoQualityAdapter adapter;
    /**
     * Size tapped in this session; it stays null until a row is tapped, and while null, save
     * leaves the stored resolution untouched.
     */
    private Camera.Size selectedSize;
    private int savedWidth;
    private int savedHeight;
    /**
     * List index of the last size row: two header rows plus sizes.size() size rows give indices 2
     * to sizes.size() + 1. It stays 0 when camera enumeration fails, which disables row clicks.
     */
    private int itemCount;
    private final int delayMillis = 500;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_quality_setting);
        setupViews();
    }

    private void setupViews() {
        actionBar = findViewById(R.id.video_quality_action_bar);

        saveButton = (TextView) actionBar.findViewById(R.id.save_button);
        TextView actionBarTitle = (TextView) actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.VideoQualityDetailOptionSettings));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are clamped: bitrate 1-2048, frame rate 1-30, key frame rate 1-10. For
                // example 0 is stored as "1" and 4000 as "2048". Any non-numeric input leaves
                // everything unsaved.
                String[] selectedItems = adapter.getValues();
                try {
                    for (String value : selectedItems) Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return;
                }
                // Index 0 holds the bitrate, 1 the frame rate and 2 the key frame rate; any later
                // indices are ignored.
                for (int i = 0; i < selectedItems.length; i++) {
                    if (i == 0) {
                        if (Integer.parseInt(selectedItems[0]) < 1) {
                            userInfo.setBitrate("1");
                        } else if (Integer.parseInt(selectedItems[0]) > 2048) {
                            userInfo.setBitrate("2048");
                        } else userInfo.setBitrate(selectedItems[0]);
                    } else if (i == 1) {
                        if (Integer.parseInt(selectedItems[1]) < 1) {
                            userInfo.setFrameRate("1");
                        } else if (Integer.parseInt(selectedItems[1]) > 30) {
                            userInfo.setFrameRate("30");
                        } else userInfo.setFrameRate(selectedItems[1]);
                    } else if (i == 2) {
                        if (Integer.parseInt(selectedItems[2]) < 1) {
                            userInfo.setKeyFrameRate("1");
                        } else if (Integer.parseInt(selectedItems[2]) > 10) {
                            userInfo.setKeyFrameRate("10");
                        } else userInfo.setKeyFrameRate(selectedItems[2]);
                    }
                }
                // Stored as "width,height", for example "640,480".
                if (selectedSize != null)
                    userInfo.setResolution(selectedSize.width + "," + selectedSize.height);

                prefs.updateVideoQuality();

                // Disabling the button means further taps do nothing while the activity closes.
                saveButton.setEnabled(false);
                VideoQualitySettingActivity.this.finish();
            }
        });

        items = new ArrayList<BillingItem>();
        // Index 0 is a warning header and index 1 the resolution header; size rows start at index
        // 2.
        items.add(new BillingItem(getString(R.string.WarnningCustomQualitySetinngs)));
        items.add(new BillingItem(getString(R.string.Resolution)));

        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            // preview sizes of all front and back cameras, merged
            supportedSizes = new HashSet();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);

                Camera camera = null;
                // Cameras facing any other way are skipped before open, so release is only reached
                // with a non-null camera.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    for (Camera.Size s : camera.getParameters()
                            .getSupportedPreviewSizes()) {
                        supportedSizes.add(s);
                    }
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(i);
                    for (Camera.Size s : camera.getParameters()
                            .getSupportedPreviewSizes()) {
                        supportedSizes.add(s);
                    }
                } else {
                    continue;
                }
                // Each camera is released right after its parameters are read, because an open
                // Camera is held exclusively.
                camera.release();
            }

            sizes = new ArrayList();
            savedWidth = prefs.getVideoWidth();
            savedHeight = prefs.getVideoHeight();
            // HashSet iteration order is unspecified, so the size rows are not sorted.
            for (Iterator iterator = supportedSizes.iterator(); iterator.hasNext(); ) {
                selectedSize = (Camera.Size) iterator.next();
                sizes.add(selectedSize);

                Log.d(logTag, "Width : " + selectedSize.width + ", Height : " + selectedSize.height);

                // The size equal to the stored width and height in prefs gets state 1; if none
                // matches, no row is marked.
                if (selectedSize.width == savedWidth && selectedSize.height == savedHeight)
                    items.add(new BillingItem(selectedSize.width + " x " + selectedSize.height, "", 1));
                else items.add(new BillingItem(selectedSize.width + " x " + selectedSize.height, "", 0));
            }

            itemCount = sizes.size() + 1;
            // The loop used selectedSize as a cursor; clearing it keeps the stored resolution
            // unless a row is tapped.
            selectedSize = null;
        } catch (Exception e) {
            e.printStackTrace();
            // If the exception came before sizes was built, an empty list lets the adapter setup
            // below go ahead with zero size rows.
            if (sizes == null) sizes = new ArrayList();
        }

        listView = (ListView) findViewById(R.id.video_quality_list_view);
        adapter = new VideoQualityAdapter(this, items, sizes.size());
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Example with three sizes: itemCount is 4, so rows 2 to 4 respond and taps on the
                // headers at 0 and 1 are ignored.
                if (i > 1 && i <= itemCount) {
                    // Clears every size row and then marks the tapped one, so only one row is ever
                    // selected.
                    for (int j = 2; j <= itemCount; j++) ((BillingItem) items.get(j)).setState(0);
                    ((BillingItem) items.get(i)).setState(1);
                    selectedSize = (Camera.Size) sizes.get(i - 2);
                    adapter.notifyDataSetChanged();
                    saveButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Returns the action-bar save button, which tapping a size row enables.
     */
    public TextView getSaveButton() { return saveButton; }
}
