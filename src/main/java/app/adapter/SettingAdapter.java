/*
 * Renders a fixed-layout settings screen in which each position from 0 to 20 has its own row
 * layout and binding. Rows are filled from the BillingItem at that position, using getProductId as
 * the title, getTitle as the explanation and, for radio rows, getState. Toggles read and write
 * PttPreferences and then call notifyDataSetChanged, so the list rebuilds and every row re-reads
 * the stored values. Rows are enabled or dimmed according to PTTRepository2.isH1,
 * RootActivity.pttManager or RootActivity.sessionManager. The nested UsbDeviceAdapter feeds the
 * USB camera spinner from UvcCameraController's device list.
 */
package app.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.UvcCameraController;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.proptt.ui.VideoQualitySettingActivity;
import com.lorletra.proptt.ui.VideoShareSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Row meaning is tied to position, so the order of items must match the switch in getView. Each
 * handled position inflates a new view and ignores convertView.
 */
public class SettingAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Its size sets getCount, and every position handled by the switch casts its element to
     * BillingItem.
     */
    private ArrayList items;
    private PTTClient pttClient;
    /**
     * Each view field below holds the row of its kind that was inflated most recently; the next
     * getView call of that kind overwrites it.
     */
    private ImageView radioIcon;
    private View shareLocationRow;
    private View directSettingRow;
    private ImageView locationSwitch;
    private View locationRow;
    private View generalRow;
    private View storageRow;
    private View recordLocationRow;
    private ImageView recordLocationSwitch;
    private View radioRow;
    private PttPreferences settings;
    private PTTRepository2 appConfig;
    private UvcCameraController usbDeviceStore;
    private View usbCameraRow;
    private ImageView usbCameraSwitch;
    private Spinner cameraSpinner;
    private View storageLocationRow;

    /**
     * The context is cast to Activity when requesting the camera permission at position 9, and to
     * VideoShareSettingActivity at position 19, so it must be such an activity whenever those rows
     * are shown.
     */
    public SettingAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = PttPreferences.getInstance(context);
        pttClient = PTTClient.getInstance(context);
        appConfig = PTTRepository2.initInstance(context);
        usbDeviceStore = UvcCameraController.getInstance(context);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are looked up by position only; no item object is returned.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txtTitle, txtExplain;
        // There is no default branch, so any position above 20 returns convertView exactly as
        // passed in, which may be null.
        switch (position) {
            case 0:
                // Positions 0, 11, 13 and 18 are section headers that show only the title.
                locationRow = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView txtFirst = (TextView) locationRow.findViewById(R.id.sub_head_txt);
                txtFirst.setText(((BillingItem) this.items.get(position)).getProductId());
                convertView = locationRow;
                break;
            case 1:
            case 2:
                String title = ((BillingItem) this.items.get(position)).getProductId();
                String content = ((BillingItem) this.items.get(position)).getTitle();
                locationRow = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView txtMyLocationTitle = (TextView) locationRow.findViewById(R.id.share_my_location_txt);
                TextView txtMyLocationContent = (TextView) locationRow.findViewById(R.id.share_my_location_explain);
                ImageView switchButton = (ImageView) locationRow.findViewById(R.id.location_switch_button);
                txtMyLocationTitle.setText(title);
                txtMyLocationContent.setText(content);
                // Position 1 shows and toggles the H.265 preference, and position 2 shows and
                // toggles screen-off video sharing.
                if (position == 1) {
                    if (settings.isUseH265()) {
                        switchButton.setActivated(true);
                    } else {
                        switchButton.setActivated(false);
                    }

                    locationRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settings.setUseH265(!settings.isUseH265());
                            // Rebinding the whole list is what moves the switch, since the click
                            // only writes the preference.
                            notifyDataSetChanged();
                        }
                    });

                    // Outside H1 the row is disabled and half transparent, and a disabled view
                    // does not perform clicks, so the toggle above cannot fire.
                    if (appConfig.isH1()) {
                        locationRow.setEnabled(true);
                        locationRow.setAlpha(1.0f);
                    } else {
                        locationRow.setEnabled(false);
                        locationRow.setAlpha(0.5f);
                    }
                } else if (position == 2) {
                    if (settings.isUseScreenOffVideoShare()) {
                        switchButton.setActivated(true);
                    } else {
                        switchButton.setActivated(false);
                    }

                    locationRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settings.setUseScreenOffVideoShare(!settings.isUseScreenOffVideoShare());
                            notifyDataSetChanged();
                        }
                    });
                }
                convertView = locationRow;
                break;
            case 3:
            case 17:
                // Positions 3, 17 and 20 use the same general-setting layout with no click
                // handling here.
                generalRow = inflater.inflate(R.layout.custom_setting_general_setting, parent, false);
                txtTitle = (TextView) generalRow.findViewById(R.id.general_setting_txt);
                txtExplain = (TextView) generalRow.findViewById(R.id.general_setting_explain);
                txtTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                txtExplain.setText(((BillingItem) this.items.get(position)).getTitle());
                convertView = generalRow;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Positions 4 to 8 are radio rows; the text and the radio icon are activated only
                // when the item's state is 1.
                radioRow = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                TextView txtPttTitle = (TextView) radioRow.findViewById(R.id.ptt_setting_title);
                txtPttTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                radioIcon = (ImageView) radioRow.findViewById(R.id.ptt_setting_radio);
                if (((BillingItem) this.items.get(position)).getState() == 1) {
                    txtPttTitle.setActivated(true);
                    radioIcon.setActivated(true);
                } else {
                    txtPttTitle.setActivated(false);
                    radioIcon.setActivated(false);
                }
                // The row is enabled when the password is null or blank after trimming, and dimmed
                // and disabled otherwise. For example, "  " trims to "" and stays enabled, while
                // "abc" disables the row.
                if (RootActivity.pttManager.getPassword() != null) {
                    if ((RootActivity.pttManager.getPassword() != null) && (RootActivity.pttManager.getPassword().trim().equals(""))) {
                        radioRow.setEnabled(true);
                        radioRow.setAlpha(1.0f);
                    } else {
                        radioRow.setEnabled(false);
                        radioRow.setAlpha(0.5f);
                    }
                } else {
                    radioRow.setEnabled(true);
                    radioRow.setAlpha(1.0f);
                }
                convertView = radioRow;
                break;
            case 9:
                // This row is looked up through findCachedView even though the view was just
                // inflated.
                directSettingRow = inflater.inflate(R.layout.custom_video_direct_setting, parent, false);
                TextView txtVideoShareTitle = (TextView) ViewHolderUtil.findCachedView(directSettingRow, R.id.ptt_setting_title);
                txtVideoShareTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                radioIcon = (ImageView) ViewHolderUtil.findCachedView(directSettingRow, R.id.ptt_setting_radio);
                View layoutSetting = ViewHolderUtil.findCachedView(directSettingRow, R.id.layout_direct_setting);
                // Only the selected state (1) reveals the quality-settings area and gives it a
                // click action; otherwise the area is removed from layout.
                if (((BillingItem) this.items.get(position)).getState() == 1) {
                    txtVideoShareTitle.setActivated(true);
                    radioIcon.setActivated(true);
                    layoutSetting.setVisibility(View.VISIBLE);
                    layoutSetting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // From API 23 the camera permission is checked at runtime. If it is
                            // missing, it is requested under code 5005 and the activity opens
                            // nothing yet; if it is granted, or below API 23, the quality settings
                            // screen opens at once.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    String[] permission = {Manifest.permission.CAMERA};
                                    ActivityCompat.requestPermissions((Activity) context, permission, 5005);
                                } else {
                                    context.startActivity(new Intent(context, VideoQualitySettingActivity.class));
                                }
                            } else {
                                context.startActivity(new Intent(context, VideoQualitySettingActivity.class));
                            }
                        }
                    });
                } else {
                    layoutSetting.setVisibility(View.GONE);
                }
                // The same password rule as the radio rows decides whether this row is enabled.
                if (RootActivity.pttManager.getPassword() != null) {
                    if ((RootActivity.pttManager.getPassword() != null) && (RootActivity.pttManager.getPassword().trim().equals(""))) {
                        directSettingRow.setEnabled(true);
                        directSettingRow.setAlpha(1.0f);
                    } else {
                        directSettingRow.setEnabled(false);
                        directSettingRow.setAlpha(0.5f);
                    }
                } else {
                    directSettingRow.setEnabled(true);
                    directSettingRow.setAlpha(1.0f);
                }
                convertView = directSettingRow;
                break;
            case 10:
                View layout = inflater.inflate(R.layout.custom_setting_switch_edit, parent, false);
                TextView textTitle = (TextView) layout.findViewById(R.id.text_title);
                TextView textContent = (TextView) layout.findViewById(R.id.text_content);
                textTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                textContent.setText(((BillingItem) this.items.get(position)).getTitle());

                ImageView imgSwitch = (ImageView) layout.findViewById(R.id.img_switch);
                View layoutEdit = layout.findViewById(R.id.layout_edit_view);
                final TextView tvPttSelectedKey = (TextView) layout.findViewById(R.id.ptt_selected_key);

                // The stored key code decides both the text and the switch. A positive code is
                // shown as a number. -1 turns the switch off and hides the edit area. Any other
                // value, such as 0, shows empty text with the switch on and the edit area visible.
                int keyCode = settings.getVideoShareButtonValue();
                if (keyCode > 0)
                    tvPttSelectedKey.setText(Integer.toString(keyCode));
                else
                    tvPttSelectedKey.setText("");

                if (keyCode != -1) {
                    imgSwitch.setActivated(true);
                    layoutEdit.setVisibility(View.VISIBLE);
                } else {
                    imgSwitch.setActivated(false);
                    layoutEdit.setVisibility(View.GONE);
                }

                // The edit area is left with no click action.
                layoutEdit.setOnClickListener(null);

                // The row is enabled only when the session status is null or blank after trimming.
                // For example, " " keeps it enabled, while any non-blank status dims and disables
                // it.
                if (RootActivity.sessionManager.getStatus() != null) {
                    if (RootActivity.sessionManager.getStatus() == null || !RootActivity.sessionManager.getStatus().trim().equals("")) {
                        layout.setEnabled(false);
                        layout.setAlpha(0.5f);
                    } else {
                        layout.setEnabled(true);
                        layout.setAlpha(1.0f);
                    }
                } else {
                    layout.setEnabled(true);
                    layout.setAlpha(1.0f);
                }

                convertView = layout;
                break;
            case 11:
                locationRow = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView txtSecondTitle = (TextView) locationRow.findViewById(R.id.sub_head_txt);
                txtSecondTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                convertView = locationRow;
                break;
            case 12:
                // Position 12 shows the hardware-acceleration preference but sets no click
                // listener, so this row only displays the value.
                recordLocationRow = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView txtRecordLocationTitle = (TextView) recordLocationRow.findViewById(R.id.share_my_location_txt);
                TextView txtRecordLocationContent = (TextView) recordLocationRow.findViewById(R.id.share_my_location_explain);
                txtRecordLocationTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                txtRecordLocationContent.setText(((BillingItem) this.items.get(position)).getTitle());
                recordLocationSwitch = (ImageView) recordLocationRow.findViewById(R.id.location_switch_button);
                if (settings.isHardwareAcceleration())
                    recordLocationSwitch.setActivated(true);
                else
                    recordLocationSwitch.setActivated(false);
                convertView = recordLocationRow;
                break;
            case 13:
                locationRow = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView txtThirdTitle = (TextView) locationRow.findViewById(R.id.sub_head_txt);
                txtThirdTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                convertView = locationRow;
                break;
            case 14:
                // Position 14 shows the auto-recording preference without a click listener.
                shareLocationRow = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView txtShareLocationTitle = (TextView) shareLocationRow.findViewById(R.id.share_my_location_txt);
                TextView txtShareLocationContent = (TextView) shareLocationRow.findViewById(R.id.share_my_location_explain);
                txtShareLocationTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                txtShareLocationContent.setText(((BillingItem) this.items.get(position)).getTitle());
                locationSwitch = (ImageView) shareLocationRow.findViewById(R.id.location_switch_button);
                if (settings.isVideoShareAutoRecording())
                    locationSwitch.setActivated(true);
                else
                    locationSwitch.setActivated(false);
                // The row is enabled when the record option is null or trims to "1". Any other
                // value, such as "0", dims and disables it.
                if (RootActivity.pttManager.getVideoRecordOption() != null) {
                    if ((RootActivity.pttManager.getVideoRecordOption() != null) && (RootActivity.pttManager.getVideoRecordOption().trim().equals("1"))) {
                        shareLocationRow.setEnabled(true);
                        shareLocationRow.setAlpha(1.0f);
                    } else {
                        shareLocationRow.setEnabled(false);
                        shareLocationRow.setAlpha(0.5f);
                    }
                } else {
                    shareLocationRow.setEnabled(true);
                    shareLocationRow.setAlpha(1.0f);
                }
                convertView = shareLocationRow;
                break;
            case 15:
                storageRow = inflater.inflate(R.layout.custom_other_setting_storage, parent, false);
                TextView txtStorageCap = (TextView) storageRow.findViewById(R.id.storage_capacity);
                TextView txtStorageMB = (TextView) storageRow.findViewById(R.id.storage_capacity_mb);
                // The unit label is forced visible for this row.
                storageRow.findViewById(R.id.txt_mb).setVisibility(View.VISIBLE);
                txtStorageCap.setText(((BillingItem) this.items.get(position)).getProductId());
                txtStorageMB.setText(((BillingItem) this.items.get(position)).getTitle());
                convertView = storageRow;
                break;
            case 16:
                // Position 16 pairs a label from getProductId with a value from getTitle.
                storageLocationRow = inflater.inflate(R.layout.custom_video_share_storage_location, parent, false);
                TextView txtLocation = (TextView) storageLocationRow.findViewById(R.id.video_save_location);
                TextView txtLocationValue = (TextView) storageLocationRow.findViewById(R.id.video_storage_location);
                txtLocation.setText(((BillingItem) this.items.get(position)).getProductId());
                txtLocationValue.setText(((BillingItem) this.items.get(position)).getTitle());
                convertView = storageLocationRow;
                break;

            case 18:
                locationRow = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView usbFirstTitle = (TextView) locationRow.findViewById(R.id.sub_head_txt);
                usbFirstTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                convertView = locationRow;
                break;

            case 19:
                // Position 19 is the USB camera row: a switch, a refresh button and a device
                // spinner inside a lower area that is shown only while the option is on.
                usbCameraRow = inflater.inflate(R.layout.custom_setting_usb_camera, parent, false);
                TextView txtUsb = (TextView) usbCameraRow.findViewById(R.id.share_my_location_txt);
                TextView txtMoreUsb = (TextView) usbCameraRow.findViewById(R.id.share_my_location_explain);
                Button btnRefresh = (Button) usbCameraRow.findViewById(R.id.btn_refresh);
                usbCameraSwitch = (ImageView) usbCameraRow.findViewById(R.id.location_switch_button);
                View layoutBelow = usbCameraRow.findViewById(R.id.below_layout);
                cameraSpinner = (Spinner) usbCameraRow.findViewById(R.id.spinner1);
                TextView txtView = (TextView) usbCameraRow.findViewById(R.id.empty_device);
                // The spinner shows the empty-device text while it has no adapter or no entries.
                cameraSpinner.setEmptyView(txtView);

                txtUsb.setText(((BillingItem) this.items.get(position)).getProductId());
                txtMoreUsb.setText(((BillingItem) this.items.get(position)).getTitle());
                // The host list is needed so that refresh and bind can scroll to the last row,
                // where the device spinner sits.
                final ListView listView = ((VideoShareSettingActivity) context).getListView();

                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cameraSpinner is read from the field at click time, so the new adapter
                        // goes to the spinner of the USB row built most recently. The spinner is
                        // set even when the device list is empty.
                        final UsbDeviceAdapter adapter = new UsbDeviceAdapter(context, usbDeviceStore.getDeviceList());
                        cameraSpinner.setAdapter(adapter);

                        // Scrolling and rebinding happen only when at least one device is listed.
                        List list = usbDeviceStore.getDeviceList();
                        if (list.size() > 0) {
                            listView.smoothScrollToPosition(getCount() - 1);
                            notifyDataSetChanged();
                        }
                    }
                });

                usbCameraSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The switch flips its own activated state and the preference together.
                        // Turning it off also clears the chosen device, and the rebind then hides
                        // or shows the lower area to match.
                        if (v.isActivated()) {
                            v.setActivated(false);
                            settings.setUseUsbCamera(false);
                            usbDeviceStore.setDevice(null);
                        } else {
                            v.setActivated(true);
                            settings.setUseUsbCamera(true);
                        }
                        notifyDataSetChanged();
                    }
                });

                // The stored preference, not the click, decides the switch state and the lower
                // area on every bind.
                if (settings.isUseUsbCamera()) {
                    usbCameraSwitch.setActivated(true);
                    layoutBelow.setVisibility(View.VISIBLE);
                } else {
                    usbCameraSwitch.setActivated(false);
                    layoutBelow.setVisibility(View.GONE);
                }

                // With the option on, the spinner gets a device adapter only when devices exist,
                // but the list is always scrolled to its end and notified. Because this runs
                // inside getView, each bind of this row while enabled requests another list
                // refresh.
                if (layoutBelow.getVisibility() == View.VISIBLE) {
                    List list = usbDeviceStore.getDeviceList();
                    if (list.size() > 0) {
                        final UsbDeviceAdapter adapter = new UsbDeviceAdapter(context, usbDeviceStore.getDeviceList());
                        cameraSpinner.setAdapter(adapter);
                    }
                    listView.smoothScrollToPosition(getCount() - 1);
                    notifyDataSetChanged();
                }

                convertView = usbCameraRow;
                break;

            case 20:
                // Position 20 binds the same way as positions 3 and 17.
                generalRow = inflater.inflate(R.layout.custom_setting_general_setting, parent, false);
                txtTitle = (TextView) generalRow.findViewById(R.id.general_setting_txt);
                txtExplain = (TextView) generalRow.findViewById(R.id.general_setting_explain);
                txtTitle.setText(((BillingItem) this.items.get(position)).getProductId());
                txtExplain.setText(((BillingItem) this.items.get(position)).getTitle());
                convertView = generalRow;
                break;
        }
        // For handled positions this is the view built in that branch.
        return convertView;
    }

    /**
     * Adapts a list of USB devices for the camera spinner. A null list becomes an empty one; any
     * other list is kept as given, not copied.
     */
    public static final class UsbDeviceAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List devices;

        public UsbDeviceAdapter(final Context context, final List devices) {
            inflater = LayoutInflater.from(context);
            if (devices == null) {
                this.devices = new ArrayList();
            } else {
                this.devices = devices;
            }
        }

        @Override
        public UsbDevice getItem(final int position) {
            // Out-of-range positions yield null instead of throwing.
            return position < 0 || position >= devices.size() ? null : (UsbDevice) devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A supplied convertView is reused, so only the first use of a slot inflates the row
            // layout.
            if (convertView == null) {
                convertView = inflater.inflate(2131493147, parent, false);
            }
            // Text is set only when the row is a CheckedTextView; any other view is returned
            // unbound.
            if (convertView instanceof CheckedTextView) {
                final UsbDevice device = getItem(position);
                String label = null;
                // UsbDevice.getProductName exists only from API 21, so older devices always fall
                // back to the fixed label below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    label = device.getProductName();
                }
                // A null or blank name becomes "UVC Camera". The text then reads
                // label:(vendor:product:name); for example, vendor 10 and product 20 on device
                // "dev1" give "UVC Camera:(10:20:dev1)".
                if (label == null || label.trim().isEmpty()) {
                    label = "UVC Camera";
                }
                ((CheckedTextView) convertView).setText(String.format("%s:(%d:%d:%s)",
                        label, device.getVendorId(), device.getProductId(), device.getDeviceName()));
            }
            return convertView;
        }
    }
}
