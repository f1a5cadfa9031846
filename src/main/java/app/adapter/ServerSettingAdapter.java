/*
 * Builds the three rows of the server settings list: two rows from one layout at positions 0 and
 * 1, of which only position 1 shows its address input and test button when selected, and a row of
 * secure login options at position 2. Each row is inflated once and cached, and its click handlers
 * write straight into the shared PTTRepository2 settings. Testing an address stores it, adds a
 * scheme, probes it through SettingsStore and shows a success or failure dialog; success hands the
 * stored address back to SettingsStore. One dialog field is shared with the phone-number
 * listeners, and copyHandler performs the SSAID clipboard copy requested by the SSAID listeners.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorletra.proptt.R;
import app.model.LogSink;
import app.model.SettingsStore;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.ServerSettingItem;
import app.util2.ActivityTracker;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.proptt.ui.ServerSettingActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Serves distinct views by position rather than by item; convertView is never reused, and the
 * three built views stay in fields for the adapter's lifetime.
 */
public class ServerSettingAdapter extends BaseAdapter {

    /**
     * Cast in getView to ServerSettingActivity and in the mobile-only handler to RootActivity, so
     * it must be an activity of those types; the casts throw ClassCastException otherwise.
     */
    Context context;
    /**
     * Holds ServerSettingItem entries; getCount follows its size, and getView casts entries 0 and
     * 1 to ServerSettingItem for title, explanation and type.
     */
    private ArrayList items;



    /**
     * Set to the input of whichever of the first two rows getView refreshed last; the position-1
     * branch also clears and refills it through this field.
     */
    private EditText addressInput;

    /**
     * Shared with the listener classes in this package, which read and flip the same option flags,
     * keeping the check images and the stored values in step.
     */
    PTTRepository2 settings;

    LayoutInflater inflater;

    /**
     * Each of the three row views is inflated on its first request and then returned again on
     * every later call.
     */
    private View settingView;
    private View secureSettingView;
    private View addressSettingView;
    /**
     * Probes a typed address and receives the confirmed address when a test succeeds.
     */
    private SettingsStore serverChecker;
    private PttPreferences appSettings;


    public ServerSettingAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        serverChecker = SettingsStore.getInstance(context);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = PTTRepository2.initInstance(context);
        appSettings = PttPreferences.getInstance(context);
    }



    /**
     * Shown when a probe returns anything but 200 or 302, or when mobile-only is on without mobile
     * data or a SIM. Besides the dialog it sets KEY_SERVER_SETTING_AUTO to true and passes no
     * address to serverChecker.
     */
    private void showConnectionFailDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        View customView = inflater.inflate(R.layout.custom_ok_dialog, null, false);
        ((TextView)customView.findViewById(R.id.dialog_title)).setText(context.getString(R.string.ServerConnectionFail));
        ((TextView)customView.findViewById(R.id.fail_to_check_id)).setText(context.getString(R.string.ServerConnectionFail2));
        ((TextView)customView.findViewById(R.id.fail_to_check_id2)).setText(context.getString(R.string.ServerConnectionFailMessage));
        // The OK button closes whatever dialog the shared field holds, which is this one unless a
        // newer dialog has replaced it.
        customView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // The view is set before show so the dialog shows this layout.
        builder.setView(customView);

        // Only one dialog is tracked; one still open, such as an earlier result or the
        // phone-number notice, is closed before the field is overwritten so it does not stay on
        // screen untracked.
        if(dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.show();


        settings.putBooleanPref("KEY_SERVER_SETTING_AUTO", true);
    }

    /**
     * Shown for a 200 or 302 probe result. It clears KEY_SERVER_SETTING_AUTO and then hands
     * serverChecker the address stored under KEY_DIRECT_INPUT_SERVER_ADDRESS, not the probed URL,
     * so the value given is the typed text, or its ptt-prefixed form after a 302, without any
     * scheme this adapter added.
     */
    private void showConnectSuccessDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        View customView = inflater.inflate(R.layout.custom_ok_dialog, null, false);
        ((TextView)customView.findViewById(R.id.dialog_title)).setText(context.getString(R.string.Success));
        ((TextView)customView.findViewById(R.id.fail_to_check_id)).setText(context.getString(R.string.ServerConnectSuccess));
        (customView.findViewById(R.id.fail_to_check_id2)).setVisibility(View.GONE);
        customView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        builder.setView(customView);

        if(dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.show();


        settings.putBooleanPref("KEY_SERVER_SETTING_AUTO", false);
        // Reading the preference here is why the 302 branches write the rewritten address before
        // calling this method; swapping that order would hand over the address as typed.
        serverChecker.setServerAddress(settings.getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", ""));
    }

    private static String withPttHost(String addr) {
        int idx = addr.indexOf("://");
        return idx < 0 ? "ptt." + addr : addr.substring(0, idx + 3) + "ptt." + addr.substring(idx + 3);
    }

    /**
     * Applied to session values, where true lets the matching row be enabled; for example "  "
     * gives true and "1" gives false.
     */
    private static boolean isUnlocked(String value) {
        return value == null || value.trim().equals("");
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



    /**
     * Returns the cached view for positions 0 to 2, building it and its listeners on first use;
     * later calls refresh what depends on the item for positions 0 and 1 and return position 2
     * unchanged. Any other position returns convertView as passed in, which may be null.
     */
    @SuppressLint({"ClickableViewAccessibility", "HardwareIds"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SettingViewHolder holder;
        SecureSettingViewHolder holder2;

        // Each case returns its cached view; only a position outside 0 to 2 reaches the return
        // after the switch.
        switch (position) {
            case 0 : {

                // The holder and the test-button listener are created once with the view; the
                // listener reaches that holder through holder_.
                if(addressSettingView == null) {
                    addressSettingView = inflater.inflate(R.layout.custom_server_setting, parent, false);
                    holder = new SettingViewHolder();
                    holder.titleText = (TextView) addressSettingView.findViewById(R.id.setting_title);
                    holder.explanationText = (TextView) addressSettingView.findViewById(R.id.setting_explanation);
                    holder.checkImage = (ImageView) addressSettingView.findViewById(R.id.server_setting_check);
                    holder.belowLayout = addressSettingView.findViewById(R.id.below_layout);
                    holder.addressInput = (EditText) addressSettingView.findViewById(R.id.server_adress_input);
                    holder.testButton = (Button) addressSettingView.findViewById(R.id.server_setting_test);
                    holder.addressLayout = (LinearLayout)addressSettingView.findViewById(R.id.server_adress_layout);
                    SettingViewHolder holder_ = holder;
                    holder.testButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typed text is stored before probing, so it is kept even when the
                            // probe fails.
                            String addr = holder_.addressInput.getText().toString();
                            settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", addr);
                            String protocolPrefix = "";
                            if (!addr.toLowerCase().startsWith("http")) {
                                protocolPrefix = settings.usesSsl() ? "https://" : "http://";
                            }
                            // probeServer gets the SSL flag as well as the prefixed address; its
                            // LogSink callback chooses the dialog from the response code.
                            serverChecker.probeServer(protocolPrefix + addr, settings.usesSsl(), new LogSink() {
                                @Override
                                public void write(int responseCode, String message) {
                                    // Results arriving after the user has left the settings screen
                                    // are dropped, so no dialog is built over another activity.
                                    if (ActivityTracker.getInstance().getCurrentActivity() instanceof ServerSettingActivity) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // The soft keyboard is hidden before a dialog opens.
                                        imm.hideSoftInputFromWindow(holder_.addressInput.getWindowToken(), 0);
                                        // With mobile-only on, a probe counts only if mobile data
                                        // is enabled and a SIM is present; otherwise even a 200
                                        // shows the failure dialog.
                                        if (settings.usesOnlyMobileNetwork()) {
                                            if (isMobileDataEnabled() && isSimReady()) {
                                                // 200 and 302 both count as success; every other
                                                // code, including other 2xx and 3xx values, shows
                                                // the failure dialog.
                                                if (responseCode == 200) {
                                                    showConnectSuccessDialog();
                                                } else if (responseCode == 302) {
                                                    // On a 302 the stored address becomes the raw input
                                                    // without the added scheme, with "ptt." before the host. For
                                                    // example, "example.org" is stored as
                                                    // "ptt.example.org".
                                                    settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", withPttHost(addr));
                                                    showConnectSuccessDialog();
                                                } else {
                                                    showConnectionFailDialog();
                                                }
                                            } else {
                                                showConnectionFailDialog();
                                            }
                                        } else {
                                            if (responseCode == 200) {
                                                showConnectSuccessDialog();
                                            } else if (responseCode == 302) {
                                                settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", withPttHost(addr));
                                                showConnectSuccessDialog();
                                            } else {
                                                showConnectionFailDialog();
                                            }
                                        }
                                    }
                                }
                            });
                        } // onClick
                    }); // testButton click listener

                    // The holder is kept on the view so later calls fetch it without new
                    // findViewById lookups.
                    addressSettingView.setTag(holder);
                }
                else {
                    holder = (SettingViewHolder) addressSettingView.getTag();
                }

                // Title and explanation are rewritten on every call, so item changes show on the
                // next refresh.
                holder.titleText.setText(((ServerSettingItem) items.get(position)).getTitle());
                holder.explanationText.setText(((ServerSettingItem) items.get(position)).getExplanation());
                addressInput = holder.addressInput;

                // Type 1 marks the row as selected; any other value collapses it.
                if (((ServerSettingItem) items.get(position)).getType() != 1) {

                    holder.checkImage.setSelected(false);
                    holder.belowLayout.setVisibility(View.GONE);
                } else {

                    holder.checkImage.setSelected(true);
                    holder.belowLayout.setVisibility(View.VISIBLE);
                    // When selected, this row opens its lower area but keeps the address input and
                    // test button hidden, unlike position 1.
                    holder.addressLayout.setVisibility(View.GONE);
                    holder.testButton.setVisibility(View.GONE);
                }

                return addressSettingView;
            } // case 0;
            case 1 : {

                // Built the same way as position 0, with its own holder and test-button listener.
                if(settingView == null) {
                    settingView = inflater.inflate(R.layout.custom_server_setting, parent, false);
                    holder = new SettingViewHolder();
                    holder.titleText = (TextView) settingView.findViewById(R.id.setting_title);
                    holder.explanationText = (TextView) settingView.findViewById(R.id.setting_explanation);
                    holder.checkImage = (ImageView) settingView.findViewById(R.id.server_setting_check);
                    holder.belowLayout = settingView.findViewById(R.id.below_layout);
                    holder.addressInput = (EditText) settingView.findViewById(R.id.server_adress_input);
                    holder.testButton = (Button) settingView.findViewById(R.id.server_setting_test);
                    holder.addressLayout = (LinearLayout)settingView.findViewById(R.id.server_adress_layout);
                    SettingViewHolder holder_ = holder;
                    holder.testButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String addr = holder_.addressInput.getText().toString();
                            settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", addr);
                            String protocolPrefix = "";
                            if (!addr.toLowerCase().startsWith("http")) {
                                protocolPrefix = settings.usesSsl() ? "https://" : "http://";
                            }
                            serverChecker.probeServer(protocolPrefix + addr, settings.usesSsl(), new LogSink() {
                                @Override
                                public void write(int responseCode, String message) {
                                    if (ActivityTracker.getInstance().getCurrentActivity() instanceof ServerSettingActivity) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(holder_.addressInput.getWindowToken(), 0);
                                        if (settings.usesOnlyMobileNetwork()) {
                                            if (isMobileDataEnabled() && isSimReady()) {
                                                if (responseCode == 200) {
                                                    showConnectSuccessDialog();
                                                } else if (responseCode == 302) {
                                                    settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", withPttHost(addr));
                                                    showConnectSuccessDialog();
                                                } else {
                                                    showConnectionFailDialog();
                                                }
                                            } else {
                                                showConnectionFailDialog();
                                            }
                                        } else {
                                            if (responseCode == 200) {
                                                showConnectSuccessDialog();
                                            } else if (responseCode == 302) {
                                                settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", withPttHost(addr));
                                                showConnectSuccessDialog();
                                            } else {
                                                showConnectionFailDialog();
                                            }
                                        }
                                    }
                                }
                            });
                        } // onClick
                    }); // testButton click listener
                    settingView.setTag(holder);
                }
                else {
                    holder = (SettingViewHolder) settingView.getTag();
                }

                holder.titleText.setText(((ServerSettingItem) items.get(position)).getTitle());
                holder.explanationText.setText(((ServerSettingItem) items.get(position)).getExplanation());

                addressInput = holder.addressInput;

                // Deselecting clears the input and hides the keyboard; typed text leaves the
                // screen but stays stored if it was tested or submitted before.
                if (((ServerSettingItem) items.get(position)).getType() != 1) {

                    holder.checkImage.setSelected(false);
                    addressInput.setText(null);
                    holder.belowLayout.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(holder.addressInput.getWindowToken(), 0);
                } else {

                    holder.checkImage.setSelected(true);

                    holder.belowLayout.setVisibility(View.VISIBLE);

                    // Focus moves to the input as soon as the row is selected, ready for typing.
                    holder.addressInput.requestFocus();

                    //주소 텍스트가 저장되어 있다면 불러옴.
                    String addr = settings.getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

                    // The box is refilled from the saved address on each refresh; when none is
                    // saved, the activity's default address is used if it is not blank, and
                    // otherwise the box is left empty.
                    addressInput.setText(null);
                    if (!"".equals(addr)) {
                        addressInput.append(addr);
                    } else {
                        // A default of null or only spaces counts as none; for example "  " leaves
                        // the box empty.
                        if (((ServerSettingActivity)context).getDefaultAddress() != null && !((ServerSettingActivity)context).getDefaultAddress().trim().equals("")) {
                            addressInput.setText(((ServerSettingActivity)context).getDefaultAddress());
                        } else {
                            addressInput.setText("");
                        }

                    }

                    SettingViewHolder holder_ = holder;

                    // The keyboard action listener is set anew on every refresh of a selected row,
                    // replacing the previous one; it repeats the test-button flow of save, add
                    // scheme, probe and show the result dialog.
                    holder.addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Reads the box at the moment of the action, not the address that was
                            // loaded into it.
                            String addr = holder_.addressInput.getText().toString();
                            settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", addr);
                            String protocolPrefix = "";
                            if (!addr.toLowerCase().startsWith("http")) {
                                protocolPrefix = settings.usesSsl() ? "https://" : "http://";
                            }
                            serverChecker.probeServer(protocolPrefix + addr, settings.usesSsl(), new LogSink() {
                                @Override
                                public void write(int responseCode, String message) {

                                    if (ActivityTracker.getInstance().getCurrentActivity() instanceof ServerSettingActivity) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(holder_.addressInput.getWindowToken(), 0);

                                        if (settings.usesOnlyMobileNetwork()) {
                                            if (isMobileDataEnabled() && isSimReady()) {
                                                if (responseCode == 200) {
                                                    showConnectSuccessDialog();
                                                } else if (responseCode == 302) {
                                                    settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", withPttHost(addr));
                                                    showConnectSuccessDialog();
                                                } else {
                                                    showConnectionFailDialog();
                                                }
                                            } else {
                                                showConnectionFailDialog();
                                            }
                                        } else {
                                            if (responseCode == 200) {
                                                showConnectSuccessDialog();
                                            } else if (responseCode == 302) {
                                                settings.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", withPttHost(addr));
                                                showConnectSuccessDialog();
                                            } else {
                                                showConnectionFailDialog();
                                            }
                                        }
                                    }
                                }
                            });
                            // Returning true consumes every editor action, whatever actionId or
                            // key event triggered it, so the keyboard's default handling does not
                            // run.
                            return true;
                        }
                    });
            }
            return settingView;
        } // case 1;
            case 2 : {

                // The secure row is built and wired only once; later calls return the same view
                // without recomputing enabled states, which afterwards change only through its
                // click handlers.
                if(secureSettingView == null) {

                    secureSettingView = inflater.inflate(R.layout.custom_server_secure_setting, parent, false);

                    holder2 = new SecureSettingViewHolder();

                    holder2.loginOptionLayout = (RelativeLayout) secureSettingView.findViewById(R.id.login_option_layout);
                    holder2.loginLayout = (RelativeLayout) secureSettingView.findViewById(R.id.login_layout);
                    holder2.ssaidLayout = (RelativeLayout) secureSettingView.findViewById(R.id.ssaid_layout);
                    holder2.imeiLayout = (RelativeLayout) secureSettingView.findViewById(R.id.imei_layout);
                    holder2.mobileOnlyLayout = (RelativeLayout) secureSettingView.findViewById(R.id.mobile_only_layout);
                    holder2.deviceLoginLayout = (RelativeLayout) secureSettingView.findViewById(R.id.devicelogin_layout);
                    holder2.phoneNumberLayout = (RelativeLayout) secureSettingView.findViewById(R.id.phone_number_layout);
                    holder2.loginOptionImg = (ImageView) secureSettingView.findViewById(R.id.login_option_img);

                    holder2.ssaidText = (TextView) secureSettingView.findViewById(R.id.ssaid_text);
                    // The Android ID is read once here and captured by the toggle listener and the
                    // SSAID handlers for display and copying.
                    @SuppressLint("HardwareIds")
                    String androidId =  Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
                    // Tapping the header expands or collapses the option rows through
                    // SecureSettingToggleListener.
                    holder2.loginOptionLayout.setOnClickListener(new SecureSettingToggleListener(ServerSettingAdapter.this, holder2, androidId));
                    //SSL
                    {
                        holder2.loginCheck = (ImageView) secureSettingView.findViewById(R.id.login_check);
                        holder2.loginCheckText = (TextView) secureSettingView.findViewById(R.id.login_check_text);
                        holder2.loginCheck.setSelected(settings.usesSsl());
                        // Without SSL none of the four device-bound login options may stay on, so
                        // they are cleared in settings before their checks are built from those
                        // values further down.
                        if(!settings.usesSsl()) {
                            settings.setUseSsaid(false);
                            settings.setUseImei(false);
                            settings.setUsePhoneNumber(false);
                            settings.setUseDeviceLogin(false);
                        }
                        ServerSettingActivity settingActivity = ((ServerSettingActivity)context);
                        // The SSL row accepts taps only when the session has no login value, null
                        // or blank; otherwise it is dimmed and gets no click listener.
                        if(RootActivity.sessionManager.getLoginValue() == null || (((ServerSettingActivity)context).sessionManager.getLoginValue() != null && ((ServerSettingActivity)context).sessionManager.getLoginValue().trim().equals(""))){
                            holder2.loginLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The check is set from the old value before the flag flips,
                                    // so both show the new state.
                                    holder2.loginCheck.setSelected(!settings.usesSsl());
                                    settings.setUseSsl(!settings.usesSsl());

                                    // Turning SSL on only re-enables rows; it re-selects none of
                                    // the options, since they were cleared when SSL went off.
                                    if(settings.usesSsl()) {

                                        // Each of the SSAID, IMEI and phone-number rows becomes
                                        // enabled only when the matching session value is null or
                                        // blank per isUnlocked.
                                        holder2.ssaidLayout.setEnabled(isUnlocked(RootActivity.sessionManager.getSsaidValue()));
                                        holder2.ssaidLayout.setAlpha(isUnlocked(RootActivity.sessionManager.getSsaidValue()) ? 1.0f : 0.5f);

                                        if(settings.usesSsaid()) {
                                            holder2.ssaidText.setVisibility(View.VISIBLE);
                                            holder2.ssaidText.setText("SSAID : " + androidId);
                                        }else {
                                            holder2.ssaidText.setVisibility(View.GONE);
                                        }

                                        holder2.imeiLayout.setEnabled(isUnlocked(RootActivity.sessionManager.getImeiValue()));
                                        holder2.imeiLayout.setAlpha(isUnlocked(RootActivity.sessionManager.getImeiValue()) ? 1.0f : 0.5f);

                                        holder2.phoneNumberLayout.setEnabled(isUnlocked(RootActivity.sessionManager.getPhoneNumberValue()));
                                        holder2.phoneNumberLayout.setAlpha(isUnlocked(RootActivity.sessionManager.getPhoneNumberValue()) ? 1.0f : 0.5f);

                                        // Device login is enabled only while at least one of
                                        // SSAID, IMEI or phone number is on, the same rule every
                                        // option handler below applies.
                                        if(!settings.usesSsaid() && !settings.usesImei() && !settings.usesPhoneNumber()) {
                                            holder2.deviceLoginLayout.setEnabled(false);
                                            holder2.deviceLoginLayout.setAlpha(0.5f);
                                        }else {
                                            holder2.deviceLoginLayout.setEnabled(true);
                                            holder2.deviceLoginLayout.setAlpha(1.0f);
                                        }

                                    }else {
                                        // Turning SSL off clears all four dependent options in
                                        // both settings and check images, hides the SSAID text and
                                        // dims every row, matching what the build step enforces.
                                        settings.setUseSsaid(false);
                                        holder2.ssaidCheck.setSelected(false);
                                        holder2.ssaidText.setVisibility(View.GONE);

                                        settings.setUseImei(false);
                                        holder2.imeiCheck.setSelected(false);

                                        settings.setUsePhoneNumber(false);
                                        holder2.phoneNumberCheck.setSelected(false);

                                        settings.setUseDeviceLogin(false);
                                        holder2.deviceLoginCheck.setSelected(false);

                                        holder2.ssaidLayout.setEnabled(false);
                                        holder2.ssaidLayout.setAlpha(0.5f);

                                        holder2.imeiLayout.setEnabled(false);
                                        holder2.imeiLayout.setAlpha(0.5f);

                                        holder2.phoneNumberLayout.setEnabled(false);
                                        holder2.phoneNumberLayout.setAlpha(0.5f);

                                        holder2.deviceLoginLayout.setEnabled(false);
                                        holder2.deviceLoginLayout.setAlpha(0.5f);
                                    }

                                }
                            });
                            // Full opacity marks a usable row; 0.5 alpha is the dimmed look used
                            // for every locked row here.
                            holder2.loginLayout.setEnabled(true);
                            holder2.loginLayout.setAlpha(1.0f);
                        }else {
                            holder2.loginLayout.setEnabled(false);
                            holder2.loginLayout.setAlpha(0.5f);
                        }
                    }

                    //SSAID
                    {
                        holder2.ssaidCheck = secureSettingView.findViewById(R.id.ssaid_check);
                        holder2.ssaidCheckText = secureSettingView.findViewById(R.id.ssaid_check_text);
                        // The check starts from the stored flag, which is already false when SSL
                        // is off because of the clearing above.
                        holder2.ssaidCheck.setSelected(settings.usesSsaid());

                        // A tap flips SSAID, shows or hides the Android ID line, then recomputes
                        // device login from the three checks; when none is selected, device login
                        // is also switched off in settings.
                        holder2.ssaidLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder2.ssaidCheck.setSelected(!settings.usesSsaid());
                                settings.setUseSsaid(!settings.usesSsaid());

                                if(settings.usesSsaid()) {
                                    holder2.ssaidText.setVisibility(View.VISIBLE);
                                    holder2.ssaidText.setText("SSAID : " + androidId);
                                }else {
                                    holder2.ssaidText.setVisibility(View.GONE);
                                }

                                if(!holder2.ssaidCheck.isSelected() && !holder2.imeiCheck.isSelected()&& !holder2.phoneNumberCheck.isSelected()) {
                                    holder2.deviceLoginCheck.setSelected(false);
                                    settings.setUseDeviceLogin(false);

                                    holder2.deviceLoginLayout.setEnabled(false);
                                    holder2.deviceLoginLayout.setAlpha(0.5f);
                                }else {
                                    holder2.deviceLoginLayout.setEnabled(true);
                                    holder2.deviceLoginLayout.setAlpha(1.0f);
                                }
                            }
                        });

                        // With SSL on, the row is enabled when the session SSAID value is null or
                        // blank and dimmed when it holds any text; for example "x" disables it
                        // while "  " enables it. With SSL off it is always disabled.
                        if(settings.usesSsl()) {

                            if(RootActivity.sessionManager.getSsaidValue() == null) {
                                holder2.ssaidLayout.setEnabled(true);
                                holder2.ssaidLayout.setAlpha(1.0f);
                            }else if(((ServerSettingActivity)context).sessionManager.getSsaidValue() == null || !((ServerSettingActivity)context).sessionManager.getSsaidValue().trim().equals("")){
                                holder2.ssaidLayout.setEnabled(false);
                                holder2.ssaidLayout.setAlpha(0.5f);
                            }else {
                                holder2.ssaidLayout.setEnabled(true);
                                holder2.ssaidLayout.setAlpha(1.0f);
                            }

                        }else {
                            holder2.ssaidLayout.setEnabled(false);
                            holder2.ssaidLayout.setAlpha(0.5f);
                        }
                    }

                    //IMEI
                    {
                        holder2.imeiCheck = secureSettingView.findViewById(R.id.imei_check);
                        holder2.imeiCheckText = secureSettingView.findViewById(R.id.imei_check_text);
                        holder2.imeiCheck.setSelected(settings.usesImei());

                        // Same toggle rule as SSAID without the text line: flip IMEI, then enable
                        // device login only while any of the three checks is selected.
                        holder2.imeiLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder2.imeiCheck.setSelected(!settings.usesImei());
                                settings.setUseImei(!settings.usesImei());
                                if(!holder2.ssaidCheck.isSelected() && !holder2.imeiCheck.isSelected() && !holder2.phoneNumberCheck.isSelected()) {
                                    holder2.deviceLoginCheck.setSelected(false);
                                    settings.setUseDeviceLogin(false);

                                    holder2.deviceLoginLayout.setEnabled(false);
                                    holder2.deviceLoginLayout.setAlpha(0.5f);
                                }else {
                                    holder2.deviceLoginLayout.setEnabled(true);
                                    holder2.deviceLoginLayout.setAlpha(1.0f);
                                }
                            }
                        });

                        // Uses the same session rule as SSAID; on API levels above 28 the toggle
                        // listener never shows this row, whatever its enabled state.
                        if(settings.usesSsl()) {

                            if(RootActivity.sessionManager.getImeiValue() == null) {
                                holder2.imeiLayout.setEnabled(true);
                                holder2.imeiLayout.setAlpha(1.0f);
                            }else if(((ServerSettingActivity)context).sessionManager.getImeiValue() == null || !((ServerSettingActivity)context).sessionManager.getImeiValue().trim().equals("")){
                                holder2.imeiLayout.setEnabled(false);
                                holder2.imeiLayout.setAlpha(0.5f);
                            }else {
                                holder2.imeiLayout.setEnabled(true);
                                holder2.imeiLayout.setAlpha(1.0f);
                            }

                        }else {
                            holder2.imeiLayout.setEnabled(false);
                            holder2.imeiLayout.setAlpha(0.5f);
                        }

                    }

                    //모바일 망 전용
                    {
                        holder2.mobileOnlyCheck = (ImageView) secureSettingView.findViewById(R.id.mobile_only_check);
                        holder2.mobileOnlyCheckText = (TextView) secureSettingView.findViewById(R.id.mobile_only_check_text);
                        holder2.mobileOnlyCheck.setSelected(settings.usesOnlyMobileNetwork());
                        // Mobile-only does not depend on SSL. Its row takes taps only when the
                        // session mobile-only value is null or blank; otherwise it is dimmed
                        // without a listener.
                        if(RootActivity.sessionManager.getMobileOnlyValue() == null || (((ServerSettingActivity)context).sessionManager.getMobileOnlyValue() != null && ((ServerSettingActivity)context).sessionManager.getMobileOnlyValue().trim().equals(""))){
                            holder2.mobileOnlyLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    holder2.mobileOnlyCheck.setSelected(!settings.usesOnlyMobileNetwork());
                                    settings.setUseOnlyMobileNetwork(!settings.usesOnlyMobileNetwork());
                                    // Switching on asks the activity to update its network binding
                                    // and switching off asks it to restore the network; what those
                                    // do is up to RootActivity.
                                    if(settings.usesOnlyMobileNetwork()) {
                                        ((RootActivity)context).updateNetworkBinding();
                                    } else {
                                        ((RootActivity)context).restoreNetwork();
                                    }
                                }
                            });
                            holder2.mobileOnlyLayout.setEnabled(true);
                            holder2.mobileOnlyLayout.setAlpha(1.0f);
                        }else {
                            holder2.mobileOnlyLayout.setEnabled(false);
                            holder2.mobileOnlyLayout.setAlpha(0.5f);
                        }
                    }

                    //소유하고 있는 핸드폰 번호 인증
                    {
                        holder2.phoneNumberCheck = secureSettingView.findViewById(R.id.phone_number_check);
                        holder2.phoneNumberCheckText = secureSettingView.findViewById(R.id.phone_number_check_text);
                        holder2.phoneNumberCheck.setSelected(settings.usesPhoneNumber());

                        // Taps go to PhoneNumberClickListener, which turns the option off at once
                        // but asks for confirmation in a dialog before turning it on.
                        holder2.phoneNumberLayout.setOnClickListener(new PhoneNumberClickListener(ServerSettingAdapter.this, holder2));

                        // Same session and SSL rule as SSAID and IMEI.
                        if(settings.usesSsl()) {
                            if(RootActivity.sessionManager.getPhoneNumberValue() == null) {
                                holder2.phoneNumberLayout.setEnabled(true);
                                holder2.phoneNumberLayout.setAlpha(1.0f);
                            }else if(((ServerSettingActivity)context).sessionManager.getPhoneNumberValue() == null || !((ServerSettingActivity)context).sessionManager.getPhoneNumberValue().trim().equals("")){
                                holder2.phoneNumberLayout.setEnabled(false);
                                holder2.phoneNumberLayout.setAlpha(0.5f);
                            }else {
                                holder2.phoneNumberLayout.setEnabled(true);
                                holder2.phoneNumberLayout.setAlpha(1.0f);
                            }

                        }else {
                            holder2.phoneNumberLayout.setEnabled(false);
                            holder2.phoneNumberLayout.setAlpha(0.5f);
                        }
                    }

                    // 기기 로그인
                    {
                        // This block comes last because it reads the SSAID, IMEI and phone-number
                        // check images set up above.
                        holder2.deviceLoginCheck = secureSettingView.findViewById(R.id.devicelogin_check);
                        holder2.deviceLoginCheckText = secureSettingView.findViewById(R.id.devicelogin_check_text);

                        holder2.deviceLoginCheck.setSelected(settings.usesDeviceLogin());
                        // The handler just flips device login with no checks of its own; its
                        // availability is controlled only by the row's enabled state, since a
                        // disabled view delivers no clicks.
                        holder2.deviceLoginLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                holder2.deviceLoginCheck.setSelected(!settings.usesDeviceLogin());
                                settings.setUseDeviceLogin(!settings.usesDeviceLogin());
                            }
                        });

                        // With SSL on and a null or blank session value, device login is enabled
                        // only if one of the three checks is selected and is cleared otherwise; a
                        // non-blank session value turns it off and dims the row, and with SSL off
                        // it is always turned off and dimmed.
                        if(settings.usesSsl()) {

                            if(RootActivity.sessionManager.getDeviceLoginValue() == null) {

                                if(!holder2.ssaidCheck.isSelected() && !holder2.imeiCheck.isSelected() && !holder2.phoneNumberCheck.isSelected()) {

                                    holder2.deviceLoginCheck.setSelected(false);
                                    settings.setUseDeviceLogin(false);

                                    holder2.deviceLoginLayout.setEnabled(false);
                                    holder2.deviceLoginLayout.setAlpha(0.5f);
                                }else {
                                    holder2.deviceLoginLayout.setEnabled(true);
                                    holder2.deviceLoginLayout.setAlpha(1.0f);
                                }

                            }else if(((ServerSettingActivity)context).sessionManager.getDeviceLoginValue() == null || !((ServerSettingActivity)context).sessionManager.getDeviceLoginValue().trim().equals("")){

                                settings.setUseDeviceLogin(false);
                                holder2.deviceLoginLayout.setEnabled(false);
                                holder2.deviceLoginLayout.setAlpha(0.5f);
                            }else {
                                if(!holder2.ssaidCheck.isSelected() && !holder2.imeiCheck.isSelected() && !holder2.phoneNumberCheck.isSelected()) {
                                    holder2.deviceLoginCheck.setSelected(false);
                                    settings.setUseDeviceLogin(false);

                                    holder2.deviceLoginLayout.setEnabled(false);
                                    holder2.deviceLoginLayout.setAlpha(0.5f);
                                }else {
                                    holder2.deviceLoginLayout.setEnabled(true);
                                    holder2.deviceLoginLayout.setAlpha(1.0f);
                                }
                            }

                        }else {
                            settings.setUseDeviceLogin(false);
                            holder2.deviceLoginLayout.setEnabled(false);
                            holder2.deviceLoginLayout.setAlpha(0.5f);
                        }
                    }
                }else {
                    holder2 = (SecureSettingViewHolder)secureSettingView.getTag();
                }

            return secureSettingView;
        }
        } // switch

        // Reached only for positions other than 0, 1 and 2, returning whatever view the list
        // passed in.
        return convertView;
    }

    /**
     * Views of one address row, positions 0 or 1, looked up once and kept as the view's tag.
     */
    class SettingViewHolder {
        public TextView titleText;
        public TextView explanationText;
        public ImageView checkImage;
        public View belowLayout;
        public EditText addressInput;
        public Button testButton;
        public LinearLayout addressLayout;

    }

    /**
     * Views of the secure options row, shared with the phone-number and SSAID listener classes,
     * which read and set the check images' selected state as the visible copy of each option.
     */
    class SecureSettingViewHolder {
        public ImageView loginCheck;
        public TextView loginCheckText;
        public RelativeLayout loginLayout;
        public ImageView imeiCheck;
        public TextView imeiCheckText;
        public RelativeLayout imeiLayout;
        public RelativeLayout ssaidLayout;
        public TextView ssaidText;

        public ImageView ssaidCheck;
        public TextView ssaidCheckText;
        public RelativeLayout mobileOnlyLayout;
        public ImageView mobileOnlyCheck;
        public TextView mobileOnlyCheckText;

        public ImageView phoneNumberCheck;
        public TextView phoneNumberCheckText;
        public RelativeLayout phoneNumberLayout;
        public ImageView deviceLoginCheck;
        public TextView deviceLoginCheckText;
        public RelativeLayout deviceLoginLayout;

        public ImageView loginOptionImg;
        public RelativeLayout loginOptionLayout;
    }





    /**
     * The one dialog currently tracked, shared by the server-test dialogs here and the
     * phone-number listeners; each opener dismisses the previous one before storing its own, and
     * each button handler dismisses what this field holds.
     */
    Dialog dialog;


    /**
     * Reads the mobile-data switch by reflection on getMobileDataEnabled, which is not part of the
     * public ConnectivityManager API; getDeclaredMethod searches only the runtime class itself,
     * and any failure to find or call the method yields false.
     */
    public Boolean isMobileDataEnabled(){
        try {
            Object connectivityService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) connectivityService;

            Class<?> c = Class.forName(cm.getClass().getName());
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            boolean enabled = (Boolean)m.invoke(cm);
            return enabled;
        } catch (Exception e) {
            // The stack trace is printed and mobile data is reported as off, which makes a
            // mobile-only test fail.
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    /**
     * Treats every SIM state except absent as ready, so unknown, locked or not-ready states pass;
     * an exception leaves the result false.
     */
    public Boolean isSimReady(){
        boolean isReady = false;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = manager.getSimState();
            isReady =  state != TelephonyManager.SIM_STATE_ABSENT;
        }catch(Exception e){
            e.getStackTrace();
        }
        return isReady;
    }

    /**
     * The text the next copy message puts on the clipboard; listeners set it just before posting
     * message 100.
     */
    String copiedSsaid = "";
    /**
     * Bound to the main looper, so the clipboard, vibrator and toast calls run on the UI thread
     * even for delayed messages.
     */
    Handler copyHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Message 100 copies copiedSsaid under a fixed clip label, gives short haptic feedback
            // and shows a toast; other message codes are ignored.
            if(msg.what == 100) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                // 클립보드에 기입하기
                ClipData clip = ClipData.newPlainText("ProPTT2", copiedSsaid);

                clipboard.setPrimaryClip(clip);     // 복사본 만들기

                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

                // Waveform timings in milliseconds: wait 10, then vibrate 100; repeat index -1
                // plays it once.
                long[] pattern = new long[] {10, 100};

                // API 26 and above takes a VibrationEffect; older levels use the pattern overload
                // with the same timings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
                Toast.makeText(context, "SSAID copied", Toast.LENGTH_SHORT).show();         // 메세지 출력
            }


        }
    };

}
