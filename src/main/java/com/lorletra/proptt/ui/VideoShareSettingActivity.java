/*
 * Shows the video sharing settings screen: it builds a list of BillingItem rows, binds them to a
 * ListView through SettingAdapter, and applies each tap to the settings, appSettings, appManager
 * and appConfig objects that come from RootActivity. On creation it chooses a save directory based
 * on the Android version, creates that directory, and measures free external storage once. That
 * measurement later bounds the storage limit the user may type into a dialog. Taps are matched by
 * list position, so the order in which rows are added must stay in step with the click switch and
 * with the index-15 title updates. Turning on the video share button row puts the screen into key
 * capture mode, where onKeyUp stores the released key code unless getKeyAction reports that the
 * key is taken.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.SettingAdapter;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Every preference read or written here goes through fields inherited from RootActivity. This
 * class keeps only the screen state: rows, dialogs and the storage numbers.
 */
public class VideoShareSettingActivity extends RootActivity{

    private View videoShareActionBar;
    /**
     * Holds the storage dialog that is currently shown, so that opening a new one and each dialog
     * button can dismiss it. It stays null until the dialog is first opened.
     */
    private Dialog storageDialog;
    /**
     * A new builder is created each time showStorageCapacityDialog runs. Nothing is reused between
     * openings.
     */
    private AlertDialog.Builder dialogBuilder14;
    private ListView listView;
    private SettingAdapter settingAdapter;
    /**
     * Raw list of BillingItem rows. The position of each row is its identity for clicks: 0 to 3
     * are the header, H265, screen-off and quality-title rows; 4 to 9 are the six quality choices;
     * 10 is the video share button; 12 is hardware acceleration; 14 is auto recording; 15 is the
     * storage limit; 17 is delete videos; 20 is the UVC detail row.
     */
    private ArrayList settingItems;
    /**
     * Set in onCreate before setupScreen runs. It is both shown as the SaveDirectory row and
     * scanned by deleteVideoFiles.
     */
    private String saveDirectory;
    /**
     * Kept back from free space when computing the largest storage limit a user may enter.
     */
    private final int reservedMegabytes = 500;
    /**
     * Sampled once in setupScreen. The storage dialog reads these values later, so they reflect
     * free space when the screen was built, not when the dialog opens.
     */
    private long freeBytes;
    private long freeMegabytes;

    private char[] pinChars = new char[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share_setting);

        // On Android 11 (R) and later, the app-specific external files directory is used. Older
        // versions use the root of shared external storage. In both cases a subfolder named by
        // R.string.app_simple_name is appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveDirectory = getExternalFilesDir(null).getAbsolutePath() + "/" + getString(R.string.app_simple_name);
        } else {
            saveDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_simple_name);
        }

        // The directory is created up front, so the later file listing in deleteVideoFiles has a
        // folder to read.
        File fileDir = new File(saveDirectory);
        if(!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // Runs after saveDirectory is set, because the SaveDirectory row is built from it.
        setupScreen();
    }

    private void setupScreen() {

        // 외부 메모리 상태 가져오기
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //안드로이드 11부터
            // Reads the same app-specific volume that saveDirectory points at on this Android
            // version.
            StatFs stat = new StatFs(getExternalFilesDir(null).getAbsolutePath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // StatFs 최소버전
                // Free space is free blocks times block size. For example, 1,000,000 blocks × 4096
                // bytes = 4,096,000,000 bytes. Dividing by 1024 twice gives 3906 MB, because
                // integer division drops the fraction.
                freeBytes = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
                freeMegabytes = freeBytes / 1024 / 1024;
                Log.d("########", ">>>> Available bytes: " + freeBytes);
                Log.d("########", ">>>> Available MB: " + freeMegabytes);
            } else {
                // Both factors are cast to long before multiplying, so the int results of
                // getFreeBlocks and getBlockSize cannot overflow when multiplied.
                freeBytes = (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
                freeMegabytes = freeBytes / 1024 / 1024;
                Log.d("########", ">>>> bytesAvailable : " + freeBytes);
                Log.d("########", ">>>> bytesAvailable : " + freeMegabytes);
            }
        } else {
            // Before Android 11 the shared external storage root is measured, which matches the
            // saveDirectory chosen in onCreate.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // StatFs 최소버전
                freeBytes = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
                freeMegabytes = freeBytes / 1024 / 1024;
                Log.d("########", ">>>> Available bytes: " + freeBytes);
                Log.d("########", ">>>> Available MB: " + freeMegabytes);
            } else {
                freeBytes = (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
                freeMegabytes = freeBytes / 1024 / 1024;
                Log.d("########", ">>>> bytesAvailable : " + freeBytes);
                Log.d("########", ">>>> bytesAvailable : " + freeMegabytes);
            }
        }

        // 영상공유 설정 타이틀 바
        videoShareActionBar = findViewById(R.id.video_share_action_bar);
        TextView actionBarTitle = (TextView) videoShareActionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.VideoShareSettings));
        View actionBackButton = videoShareActionBar.findViewById(R.id.back_button);
        // The title bar back button closes the screen, the same way the hardware back key does in
        // onKeyDown.
        actionBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(settings.getVas().trim().equals("")) {
            pinChars = "111111".toCharArray();
        } else {
            pinChars = settings.getVas().toCharArray();
        }

        // Rows are added in a fixed order. Adding, removing or reordering any row shifts the
        // positions that the click listener and showStorageCapacityDialog depend on.
        settingItems = new ArrayList();
        settingItems.add(new BillingItem(getString(R.string.VideoSending)));
        settingItems.add(new BillingItem(getString(R.string.UseH265), getString(R.string.UseH265Description)));
        settingItems.add(new BillingItem(getString(R.string.VideoShareUseWhenScreenOff), getString(R.string.VideoShareUseWhenScreenOffDescription) + "\n" + getString(R.string.ButtonUseWhenScreenOffDescription2) + "\n" + getString(R.string.MaybeNotWork), 0));
        settingItems.add(new BillingItem(getString(R.string.VideoTransmissionQuality), getString(R.string.CanSelectTransmitQuality) + "\n" + getString(R.string.WarnningSendData)));

        // Adds the six quality rows with state 1 on the row matching the stored quality and 0 on
        // the rest. For example, QUALITY_MEDIUM marks the fourth of the six, which is list
        // position 7.
        switch (settings.getVideoShareQuality()) {
            case QUALITY_FULL_HD:
                settingItems.add(new BillingItem("FullHD(2Mbps, Beta)", "", 1));
                settingItems.add(new BillingItem(getString(R.string.HighestQuality) + "(2Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighQuality) + "(1Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.MediumQuality) + "(512Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.LowQuality) + "(256Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.Custom), "", 0));
                break;
            case QUALITY_HIGHEST:
                settingItems.add(new BillingItem("FullHD(2Mbps, Beta)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighestQuality) + "(2Mbps)", "", 1));
                settingItems.add(new BillingItem(getString(R.string.HighQuality) + "(1Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.MediumQuality) + "(512Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.LowQuality) + "(256Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.Custom), "", 0));
                break;
            case QUALITY_HIGH:
                settingItems.add(new BillingItem("FullHD(2Mbps, Beta)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighestQuality) + "(2Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighQuality) + "(1Mbps)", "", 1));
                settingItems.add(new BillingItem(getString(R.string.MediumQuality) + "(512Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.LowQuality) + "(256Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.Custom), "", 0));
                break;
            case QUALITY_MEDIUM:
                settingItems.add(new BillingItem("FullHD(2Mbps, Beta)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighestQuality) + "(2Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighQuality) + "(1Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.MediumQuality) + "(512Kbps)", "", 1));
                settingItems.add(new BillingItem(getString(R.string.LowQuality) + "(256Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.Custom), "", 0));
                break;
            case QUALITY_LOW:
                settingItems.add(new BillingItem("FullHD(2Mbps, Beta)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighestQuality) + "(2Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighQuality) + "(1Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.MediumQuality) + "(512Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.LowQuality) + "(256Kbps)", "", 1));
                settingItems.add(new BillingItem(getString(R.string.Custom), "", 0));
                break;
            case DIRECT_SETTING:
                settingItems.add(new BillingItem("FullHD(2Mbps, Beta)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighestQuality) + "(2Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.HighQuality) + "(1Mbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.MediumQuality) + "(512Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.LowQuality) + "(256Kbps)", "", 0));
                settingItems.add(new BillingItem(getString(R.string.Custom), "", 1));
                break;
            // Any other stored quality adds no quality rows. Every later row then sits six
            // positions earlier than the click switch expects.
            default :
                break;
        }

        settingItems.add(new BillingItem(getString(R.string.VideoShareButton), getString(R.string.VideoShareButtonDescription)));
        settingItems.add(new BillingItem(getString(R.string.VideoPlay)));
        settingItems.add(new BillingItem(getString(R.string.HardwareAccelerationPriority), getString(R.string.UnexpectedProblemsMayOccur)));
        settingItems.add(new BillingItem(getString(R.string.VideoRecording)));
        settingItems.add(new BillingItem(getString(R.string.AutoRecording), getString(R.string.AutoRecordingWhenPlayVideo)));
        // The subtitle shows the stored limit as a plain number. A successful save in the storage
        // dialog later updates this row through setTitle.
        settingItems.add(new BillingItem(getString(R.string.StorageCapacityLimit), Integer.toString(settings.getCapacityLimitSize())));
        settingItems.add(new BillingItem(getString(R.string.SaveDirectory), saveDirectory));
        settingItems.add(new BillingItem(getString(R.string.DeleteVideos), getString(R.string.RemoveVideoFiles)));
        settingItems.add(new BillingItem(getString(R.string.VideoCamera)));
        settingItems.add(new BillingItem(getString(R.string.UseUSBCamera), getString(R.string.USBCameraDescription)));

        // UVC카메라 자세한 설정화면으로 이동하는 Cell
        settingItems.add(new BillingItem(getString(R.string.DetailOptionSettings), ""));

        // The adapter is given the same list object that the click handlers change. After a
        // change, notifyDataSetChanged is enough to redraw.
        listView = (ListView) findViewById(R.id.video_share_list_view);
        settingAdapter = new SettingAdapter(this, settingItems);
        listView.setAdapter(settingAdapter);

        // Each tap is handled by its row position. After the switch, the adapter is always told to
        // redraw, even when the tap changed nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                switch (position) {
                    // Positions 4 to 9 behave as a radio group. The tapped row gets state 1, the
                    // other five get 0, and the matching VideoShareQuality is stored.
                    case 4 : //FullHD
                        // A quality change is applied only when appSettings.getPassword() is null
                        // or blank. A non-blank password leaves the rows and the stored quality
                        // untouched.
                        if (appSettings.getPassword() == null) {
                            ((BillingItem) settingItems.get(4)).setState(1);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            ((BillingItem) settingItems.get(8)).setState(0);
                            ((BillingItem) settingItems.get(9)).setState(0);
                            // The new quality is written to settings first. The appSettings flag
                            // is set to true next, and appManager.updateVideoQuality is called
                            // last, once both are stored.
                            settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_FULL_HD);
                            appSettings.setVideoShareQuality(true);
                            appManager.updateVideoQuality();
                        } else {
                            // Trimming means a password made only of spaces counts as blank, so
                            // the change is allowed.
                            if(appSettings.getPassword().trim().equals("")) {
                                ((BillingItem) settingItems.get(4)).setState(1);
                                ((BillingItem) settingItems.get(5)).setState(0);
                                ((BillingItem) settingItems.get(6)).setState(0);
                                ((BillingItem) settingItems.get(7)).setState(0);
                                ((BillingItem) settingItems.get(8)).setState(0);
                                ((BillingItem) settingItems.get(9)).setState(0);
                                settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_FULL_HD);
                                appSettings.setVideoShareQuality(true);
                                appManager.updateVideoQuality();
                            }
                        }
                        break;
                    case 5  : // 최고
                        if (appSettings.getPassword() == null) {
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(1);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            ((BillingItem) settingItems.get(8)).setState(0);
                            ((BillingItem) settingItems.get(9)).setState(0);
                            settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_HIGHEST);
                            appSettings.setVideoShareQuality(true);
                            appManager.updateVideoQuality();
                        } else {
                            if(appSettings.getPassword().trim().equals("")) {
                                ((BillingItem) settingItems.get(4)).setState(0);
                                ((BillingItem) settingItems.get(5)).setState(1);
                                ((BillingItem) settingItems.get(6)).setState(0);
                                ((BillingItem) settingItems.get(7)).setState(0);
                                ((BillingItem) settingItems.get(8)).setState(0);
                                ((BillingItem) settingItems.get(9)).setState(0);
                                settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_HIGHEST);
                                appSettings.setVideoShareQuality(true);
                                appManager.updateVideoQuality();
                            }
                        }
                        break;
                    case 6  : // 높음
                        if (appSettings.getPassword() == null) {
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(1);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            ((BillingItem) settingItems.get(8)).setState(0);
                            ((BillingItem) settingItems.get(9)).setState(0);
                            settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_HIGH);
                            appSettings.setVideoShareQuality(true);
                            appManager.updateVideoQuality();
                        } else {
                            if(appSettings.getPassword().trim().equals("")) {
                                ((BillingItem) settingItems.get(4)).setState(0);
                                ((BillingItem) settingItems.get(5)).setState(0);
                                ((BillingItem) settingItems.get(6)).setState(1);
                                ((BillingItem) settingItems.get(7)).setState(0);
                                ((BillingItem) settingItems.get(8)).setState(0);
                                ((BillingItem) settingItems.get(9)).setState(0);
                                settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_HIGH);
                                appSettings.setVideoShareQuality(true);
                                appManager.updateVideoQuality();
                            }
                        }
                        break;
                    case 7   : // 중간
                        if (appSettings.getPassword() == null) {
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(1);
                            ((BillingItem) settingItems.get(8)).setState(0);
                            ((BillingItem) settingItems.get(9)).setState(0);
                            settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_MEDIUM);
                            appSettings.setVideoShareQuality(true);
                            appManager.updateVideoQuality();
                        } else {
                            if(appSettings.getPassword().trim().equals("")) {
                                ((BillingItem) settingItems.get(4)).setState(0);
                                ((BillingItem) settingItems.get(5)).setState(0);
                                ((BillingItem) settingItems.get(6)).setState(0);
                                ((BillingItem) settingItems.get(7)).setState(1);
                                ((BillingItem) settingItems.get(8)).setState(0);
                                ((BillingItem) settingItems.get(9)).setState(0);
                                settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_MEDIUM);
                                appSettings.setVideoShareQuality(true);
                                appManager.updateVideoQuality();
                            }
                        }
                        break;
                    case 8 : // 낮음
                        if (appSettings.getPassword() == null) {
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            ((BillingItem) settingItems.get(8)).setState(1);
                            ((BillingItem) settingItems.get(9)).setState(0);
                            settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_LOW);
                            appSettings.setVideoShareQuality(true);
                            appManager.updateVideoQuality();
                        } else {
                            if(appSettings.getPassword().trim().equals("")) {
                                ((BillingItem) settingItems.get(4)).setState(0);
                                ((BillingItem) settingItems.get(5)).setState(0);
                                ((BillingItem) settingItems.get(6)).setState(0);
                                ((BillingItem) settingItems.get(7)).setState(0);
                                ((BillingItem) settingItems.get(8)).setState(1);
                                ((BillingItem) settingItems.get(9)).setState(0);
                                settings.setVideoShareQuality(PttPreferences.VideoShareQuality.QUALITY_LOW);
                                appSettings.setVideoShareQuality(true);
                                appManager.updateVideoQuality();
                            }
                        }
                        break;
                    case 9 : // 직접 설정
                        // Selects the Custom row. As with the other quality rows, this only stores
                        // DIRECT_SETTING; no custom values are asked for here.
                        if(appSettings.getPassword() == null) {
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            ((BillingItem) settingItems.get(8)).setState(0);
                            ((BillingItem) settingItems.get(9)).setState(1);
                            settings.setVideoShareQuality(PttPreferences.VideoShareQuality.DIRECT_SETTING);
                            appSettings.setVideoShareQuality(true);
                            appManager.updateVideoQuality();
                        } else {
                            if(appSettings.getPassword().trim().equals("")) {
                                ((BillingItem) settingItems.get(4)).setState(0);
                                ((BillingItem) settingItems.get(5)).setState(0);
                                ((BillingItem) settingItems.get(6)).setState(0);
                                ((BillingItem) settingItems.get(7)).setState(0);
                                ((BillingItem) settingItems.get(8)).setState(0);
                                ((BillingItem) settingItems.get(9)).setState(1);
                                settings.setVideoShareQuality(PttPreferences.VideoShareQuality.DIRECT_SETTING);
                                appSettings.setVideoShareQuality(true);
                                appManager.updateVideoQuality();
                            }
                        }
                        break;
                    // Toggles the video share button switch. This only works while
                    // appConfig.getStatus() is null or blank.
                    case 10 : // 버튼 영상공유방식 사용
                        if(appConfig.getStatus() == null) {
                            View imageView = view.findViewById(R.id.img_switch);
                            // The img_switch view's activated flag is the current on/off state of
                            // this row.
                            if(imageView.isActivated()) {
                                imageView.setActivated(false);
                                // -1 means the feature is off. onKeyDown and onKeyUp treat -1 as
                                // "not capturing keys".
                                settings.setVideoShareButtonValue(-1);
                            } else {
                                imageView.setActivated(true);
                                // -2 is any value other than -1, so from now on the next released
                                // key is captured in onKeyUp and replaces this value with its key
                                // code.
                                settings.setVideoShareButtonValue(-2);
                            }
                        } else {
                            // A status made only of spaces counts as blank here, just as with the
                            // password check.
                            if(appConfig.getStatus().trim().equals("")) {
                                View imageView = view.findViewById(R.id.img_switch);
                                if(imageView.isActivated()) {
                                    imageView.setActivated(false);
                                    settings.setVideoShareButtonValue(-1);
                                } else {
                                    imageView.setActivated(true);
                                    settings.setVideoShareButtonValue(-2);
                                }
                            }
                        }
                        break;
                    // Flips the hardware acceleration preference to match the switch view's new
                    // activated state.
                    case 12 : // 하드웨어 가속 우선사용
                        View imageView = view.findViewById(R.id.location_switch_button);
                        if(imageView.isActivated()) {
                            imageView.setActivated(false);
                            settings.setHardwareAcceleration(false);
                        } else {
                            imageView.setActivated(true);
                            settings.setHardwareAcceleration(true);
                        }
                        // Logs the decoder state that appManager reports right after the
                        // preference is written.
                        DLog.log("", "repository.isHardwareAccelerated : " +appManager.isHardwareDecoderEnabled());
                        break;
                    // Toggles auto recording, but only when the video record option is null or
                    // exactly "1". Any other value leaves the switch and the preference unchanged.
                    case 14: // 자동녹화 설정
                        if (appSettings.getVideoRecordOption() == null) {
                            // Reuses the imageView local declared in case 12. Java switch cases
                            // share one scope, so it is assigned here, not declared again.
                            imageView = view.findViewById(R.id.location_switch_button);
                            if(imageView.isActivated()) {
                                imageView.setActivated(false);
                                settings.setVideoShareAutoRecording(false);
                            } else {
                                imageView.setActivated(true);
                                settings.setVideoShareAutoRecording(true);
                            }
                            DLog.log("", "repository.isAutoRecording : " +settings.isVideoShareAutoRecording());
                        } else if (appSettings.getVideoRecordOption().equals("1")) {
                            imageView = view.findViewById(R.id.location_switch_button);
                            if(imageView.isActivated()) {
                                imageView.setActivated(false);
                                settings.setVideoShareAutoRecording(false);
                            } else {
                                imageView.setActivated(true);
                                settings.setVideoShareAutoRecording(true);
                            }
                            DLog.log("", "repository.isAutoRecording : " +settings.isVideoShareAutoRecording());
                        }
                        break;
                    // Opens the dialog for the storage limit. The new value is saved from inside
                    // the dialog's own listeners.
                    case 15 : // 영상공유 이용 내장메모리 용량설정
                        showStorageCapacityDialog();
                        break;
                    case 17 : // 녹화영상 모두 삭제
                        // Asks for confirmation first. Cancel passes no listener, so the files are
                        // deleted only when OK is pressed.
                        showOkCancelDialog(getString(R.string.WantToDeleteVideos), null, getString(R.string.OK), getString(R.string.Cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The files are deleted before the alert is dismissed.
                                        deleteVideoFiles();
                                        dismissAlertDialog();
                                    }
                                }, null);
                        break;
                    case 20 : // UVC카메라 자세한 설정화면으로 이동
                        // Opens the UVC camera detail screen. The case then falls into default,
                        // which only breaks.
                        Intent intent = new Intent(VideoShareSettingActivity.this, UVCCameraSettingActivity.class);
                        startActivity(intent);
                    default:
                        break;
                }
                // Redraws every row so the adapter picks up the new states and titles, including
                // on taps that matched no case.
                settingAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds and shows the storage limit dialog. An entered value is accepted only if it is
     * between 100 and freeMegabytes minus 500, inclusive. The text watcher enables the save
     * button, and the keyboard action checks the same range on its own.
     */
    private void showStorageCapacityDialog() {

        dialogBuilder14 = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // The custom layout is inflated with no parent, and the builder gets it through setView.
        View dialogView = inflater.inflate(R.layout.custom_storage_capacity_dialog, null, false);

        TextView settingTitle = (TextView) dialogView.findViewById(R.id.setting_storage);
        settingTitle.setText(getString(R.string.StorageCapacityLimit));

        TextView txtComment = (TextView) dialogView.findViewById(R.id.txt_comment);
        txtComment.setText(getString(R.string.YouCanSetStorage));

        final EditText input = (EditText) dialogView.findViewById(R.id.storage_capacity_input);

        final TextView saveButton = (TextView) dialogView.findViewById(R.id.storage_capacity_save);

        TextView remainderSize = (TextView)dialogView.findViewById(R.id.remainder_size);
        // Shows the usable maximum as free megabytes minus the 500 MB reserve. For example, 3906
        // free gives "3406MB". Below 500 MB free the figure is negative.
        remainderSize.setText("사용 가능 저장공간: " + (freeMegabytes - reservedMegabytes) + "MB");

        // The field is prefilled with the current limit. This happens before the TextWatcher is
        // attached, so it does not change the save button's enabled state.
        input.append(Integer.toString(settings.getCapacityLimitSize()));

        // Handles the keyboard's action key. A value in range is saved, and the dialog is closed
        // whether or not the value was accepted.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard is toggled before the value is read. The save and cancel buttons do
                // the same.
                InputMethodManager inputMgr = (InputMethodManager)VideoShareSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // An empty field counts as 0, so the range check rejects it, and so does text that
                // is too large for an int.
                int inputValue = 0;
                try {
                    inputValue = input.getText().toString().isEmpty() ? 0 : Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e) {
                    inputValue = 0;
                }
                // Range check: with 3406 usable, "100" and "3406" pass while "99" and "3407" fail.
                // If fewer than 600 MB are free, the upper bound falls below 100 and no value
                // passes.
                if((inputValue >= 100) & (inputValue <= freeMegabytes - reservedMegabytes)) {
                    // Parsing again cannot throw here, because a value that failed to parse became
                    // 0 above and was rejected by the range check.
                    settings.setCapacityLimitSize(Integer.parseInt(input.getText().toString()));
                    ((BillingItem) settingItems.get(15)).setTitle(input.getText().toString());
                }

                // Closes the dialog even when the value was rejected, so a value out of range is
                // simply dropped.
                if (storageDialog != null) {
                    storageDialog.dismiss();
                }
                // Redraws the list so the storage row shows its new title.
                settingAdapter.notifyDataSetChanged();

                return true;
            }
        });

        // Keeps the save button enabled only while the field holds a number within the allowed
        // range.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stays false for empty text, so clearing the field disables the button.
                boolean matchedValue = false;
                if(s.length() != 0) {
                    // A length check alone does not guarantee a number. Text that overflows an int
                    // leaves the button disabled.
                    try {
                        int inputValue = Integer.parseInt(s.toString());
                        // The same range as the keyboard action uses. With a single & both
                        // comparisons are always evaluated, which changes nothing here because
                        // neither has side effects.
                        matchedValue = (inputValue >= 100) & (inputValue <= freeMegabytes - reservedMegabytes);
                    } catch (NumberFormatException e) {
                        matchedValue = false;
                    }
                }
                saveButton.setEnabled(matchedValue == true ? true : false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The save button parses and stores the field as it stands, with no range check of its
        // own. It relies on the TextWatcher having enabled it only for a valid value.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager inputMgr = (InputMethodManager)VideoShareSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // The limit is stored before the dialog closes. Row 15 then gets the same text as
                // its title.
                settings.setCapacityLimitSize(Integer.parseInt(input.getText().toString()));

                if (storageDialog != null) {
                    storageDialog.dismiss();
                }

                ((BillingItem) settingItems.get(15)).setTitle(input.getText().toString());
                settingAdapter.notifyDataSetChanged();
            }
        });

        // Cancel only toggles the keyboard and closes the dialog. The stored limit is left as it
        // was.
        View cancelButton = dialogView.findViewById(R.id.storage_capacity_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager inputMgr = (InputMethodManager)VideoShareSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                if (storageDialog != null) {
                    storageDialog.dismiss();
                }
            }
        });

        dialogBuilder14.setView(dialogView);

        // Dismisses any dialog still showing from an earlier opening, so only one stays on screen.
        if (storageDialog != null) {
            storageDialog.dismiss();
        }
        // AlertDialog.Builder.show creates and displays the dialog. The result is kept so the
        // listeners above can dismiss it later.
        storageDialog = dialogBuilder14.show();

        // Forces the soft keyboard open so the prefilled field can be edited right away.
        InputMethodManager inputMgr = (InputMethodManager)VideoShareSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Gives other classes access to the settings list view that setupScreen created.
     */
    public ListView getListView() {
        return this.listView;
    }

    /**
     * Deletes every file in saveDirectory whose name ends in ".mp4" or ".MP4" and removes the
     * matching MediaStore video entries. Other cases such as ".Mp4" do not match and are kept.
     */
    public void deleteVideoFiles() {
        File videoFile;
        try {
            // The trailing slash lets the file names returned by list() be appended to build full
            // paths.
            String path = saveDirectory + "/";
            videoFile = new File(path);

            // File.list returns null when the path is not a readable directory. In that case
            // nothing is deleted.
            String [] videoList = videoFile.list();
            if (videoList != null) {
                for (int i = 0; i < videoList.length; i++) {
                    if (videoList[i].endsWith(".mp4") || videoList[i].endsWith(".MP4")) {
                        File recordedFile = new File(path + videoList[i]);
                        if(recordedFile.exists()) {
                            // The media store row is matched by its _data column. It is removed
                            // after the file is deleted, so the gallery no longer lists the file.
                            recordedFile.delete();
                            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { path + videoList[i] });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop. Files after the failing one stay on disk, and the
            // error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Back always closes the screen. While key capture is active (the stored button value is not
     * -1), every other key press is consumed so the base activity does not act on it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            // -1 means capture is off. Any other value, -2 or a stored key code, keeps capture on.
            if (settings.getVideoShareButtonValue() != -1) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    /**
     * Receives the key release that key capture depends on. Back closes the screen, and while
     * capture is on, the released key is checked with getKeyAction and either stored or rejected
     * with a dialog.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // finish is called before the base class gets the back release.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return super.onKeyUp(keyCode, event);
        }

        if (settings.getVideoShareButtonValue() != -1) {

            // getKeyAction returns a code for this key. The case comments below name the buttons
            // that codes 1, 2, 4, 5 and 6 belong to.
            int state = getKeyAction(keyCode);
            switch (state) {

                // Codes 0 and 3 are accepted: the key code is stored as the video share button.
                // Because the stored value is still not -1, every later release on this screen
                // replaces it again until the switch is turned off.
                case 0:
                case 3:
                {
                    settings.setVideoShareButtonValue(keyCode);
                    settingAdapter.notifyDataSetChanged();
                }
                break;

                // These codes are rejected. A dialog names the button that already uses the key
                // and asks for another one, and the stored value stays as it was.
                case 1: //PushToTalkButton
                    showOkDialog(getString(R.string.PushToTalkButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 2: //LastPTTPlayButton
                    showOkDialog(getString(R.string.LastPTTPlayButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 4: //PreviousChannelButton
                    showOkDialog(getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 5: //NextChannelButton
                    showOkDialog(getString(R.string.NextChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 6: //SOSButton
                    showOkDialog(getString(R.string.SOSButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;

                default:
                    break;
            }
            // While capture is on, every release other than back is consumed, whether it was
            // stored, rejected or ignored.
            return true;
        }
        // With capture off, key releases go to the base class as usual.
        return super.onKeyUp(keyCode, event);
    }
}
