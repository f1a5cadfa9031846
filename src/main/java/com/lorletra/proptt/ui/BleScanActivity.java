/*
 * Scans for Bluetooth LE devices and saves the one the user taps as the BLE device name and
 * address. On API 21 and above, a scan callback appends each new named LE or dual-mode device to
 * two parallel lists: scannedDevices holds the BluetoothDevice objects and devices holds the rows
 * shown in the list. A delayed handler message stops the scan and the spinner after 15 seconds.
 * The refresh button clears both lists, cancels the pending timeout, restarts the scan and re-arms
 * the timer.
 */
package com.lorletra.proptt.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import com.lorletra.propttsdk.utils.DLog;

import app.adapter.BleSettingAdapter;

import app.model2.BillingItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleScanActivity extends RootActivity {

    /**
     * Raw list of BluetoothDevice objects kept index-aligned with devices. Both are appended
     * together, so a list position indexes either one.
     */
    private List scannedDevices = new ArrayList();
    private ArrayList<BillingItem> devices;
    /**
     * May be null on hardware without Bluetooth; restartScan does nothing in that case.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothLeScanner leScanner = null;
    private ScanCallback scanCallback;
    private int bluetoothType;

    private ListView bleListView;
    private BleSettingAdapter deviceAdapter;
    private ImageView refreshIcon;
    private View actionBar;
    private RotateAnimation refreshAnimation;

    /**
     * Handles any message as a timeout. It stops the LE scan and the refresh animation, and
     * exceptions are only printed. The no-argument Handler binds to the creating thread's looper,
     * here the UI thread.
     */
    private Handler timeoutHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (leScanner != null)
                        leScanner.stopScan(scanCallback);
                }
                refreshAnimation.cancel();
            } catch (Exception paramAnonymousMessage) {
                paramAnonymousMessage.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan);
        // The result is set before anything else, so leaving by the back button or by choosing a
        // device both report RESULT_OK.
        setResult(RESULT_OK);
        // Defaults to 0 when the extra is absent. Results are listed only when this equals
        // PushToTalkActivity.PRO_PTT2_BLE_TYPE.
        bluetoothType = getIntent().getIntExtra("BluetoothType", 0);
        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback = new ScanCallback() {
                private boolean handleScanResult(ScanResult paramAnonymousScanResult) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        final BluetoothDevice device = paramAnonymousScanResult.getDevice();
                        DLog.log(logTag, "=============================>>> device type : " + device.getType());
                        // Types 2 and 3 are the BluetoothDevice LE and dual-mode constants.
                        // Classic-only and unknown devices are skipped, as are devices with no
                        // name.
                        if (device.getType() == 3 || device.getType() == 2) {
                            if (device.getName() != null) {
                                if (bluetoothType == PushToTalkActivity.PRO_PTT2_BLE_TYPE) {
                                    // BluetoothDevice equality compares addresses, so a device
                                    // reported many times during the scan is added only once.
                                    if (!scannedDevices.contains(device)) {
                                        devices.add(new BillingItem(device.getName(), ""));
                                        scannedDevices.add(device);
                                    }
                                    // Lazily creates the adapter with the application context if
                                    // none exists yet; otherwise it refreshes the existing list.
                                    if (deviceAdapter == null) {
                                        deviceAdapter =
                                                new BleSettingAdapter(
                                                        getApplicationContext(), devices);
                                        bleListView.setAdapter(deviceAdapter);
                                    } else {
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    // Always returns false, so the batch loop below never stops early and handles
                    // every result.
                    return false;
                }

                // The do-while exits only when the iterator is exhausted or a result handler
                // returns true.
                public void onBatchScanResults(List paramAnonymousList) {
                    Iterator paramAnonymousIterator = paramAnonymousList.iterator();
                    do {
                        if (!paramAnonymousIterator.hasNext()) {
                            return;
                        }
                    } while (!handleScanResult((ScanResult) paramAnonymousIterator.next()));
                }

                public void onScanFailed(int paramAnonymousInt) {
                }

                public void onScanResult(int paramAnonymousInt,
                        ScanResult paramAnonymousScanResult) {
                    handleScanResult(paramAnonymousScanResult);
                }
            };
        }
        networkManager.disableBluetooth(networkManager.getBluetoothStatus());
        restartScan();
        initViews();
        // The scan stops after 15000 ms even if the user does nothing.
        timeoutHandler2.sendEmptyMessageDelayed(0, 15000L);
        startRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            scannedDevices.clear();
            if (Build.VERSION.SDK_INT >= 21) {
                if (leScanner!=null)
                    leScanner.stopScan(scanCallback);
            }
        } catch (Exception paramAnonymousMessage) {
            paramAnonymousMessage.getStackTrace();
        }
    }

    /**
     * measure(0, 0) uses an unspecified size spec, so the icon gets its intrinsic size before
     * layout. The rotation pivot can then sit at its centre; for example, a 48x48 icon gives pivot
     * (24, 24).
     */
    private void startRefreshAnimation() {
        try {
            refreshIcon.measure(0, 0);
            int ii = refreshIcon.getMeasuredWidth();
            int jj = refreshIcon.getMeasuredHeight();
            refreshIcon.clearAnimation();
            refreshAnimation = new RotateAnimation(0.0F, 360.0F, ii / 2, jj / 2);
            refreshAnimation.setFillAfter(true);
            // Repeat count 20 plays the 1000 ms rotation 21 times, but the 15 s timeout cancels it
            // first.
            refreshAnimation.setRepeatCount(20);
            refreshAnimation.setDuration(1000L);
            refreshIcon.startAnimation(refreshAnimation);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    // Sets up the action bar, the device list and the refresh button.
    private void initViews() {
        devices = new ArrayList<>();
        actionBar = findViewById(R.id.account_action_bar);
        bleListView = findViewById(R.id.ble_list_view);
        deviceAdapter = new BleSettingAdapter(this, devices);

        refreshIcon = findViewById(R.id.refresh);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are cleared together so positions stay aligned for the item click
                // handler.
                scannedDevices.clear();
                devices.clear();

                deviceAdapter.notifyDataSetChanged();
                // Drops the pending timeout so an earlier timer cannot cut the new scan short.
                timeoutHandler2.removeMessages(0);
                restartScan();
                timeoutHandler2.sendEmptyMessageDelayed(0, 15000L);
                startRefreshAnimation();
            }
        });
        TextView actionBarTitle = actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.SelectDevice);

        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bleListView.setAdapter(deviceAdapter);

        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // The tapped position indexes scannedDevices directly because rows and devices are
                // appended in the same order.
                BluetoothDevice mDevice = (BluetoothDevice) scannedDevices.get(position);
                if (mDevice != null) {
                    userInfo.setBleDeviceName(mDevice.getName());
                    userInfo.setBleDeviceAddress(mDevice.getAddress());
                    finish();
                }
            }
        });
    }

    public void restartScan() {
        DLog.log(logTag,
                "connectPairedDeviceWithSPPAndBLE mBluetoothAdapter : " + bluetoothAdapter);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // Stops any earlier scan using the same callback before a new one starts; failures
            // here are ignored.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                } catch (Exception paramContext) {
                }
            }
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // A fresh scanner is fetched each time instead of reusing the field. Any exception
                // from starting the scan is swallowed, leaving the list empty.
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                try {
                    leScanner.startScan(scanCallback);
                    DLog.log(logTag,
                            "connectPairedDeviceWithSPPAndBLE startScan : " + leScanner);
                } catch (Exception paramContext) {
                }
            }
        }
    }
}
