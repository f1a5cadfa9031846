/*
 * Shows the signed-in account as a fixed ten-row list and turns row taps into actions: password
 * change, save-ID and auto-login switches, email change and verification, logout and account
 * deletion. setupViews builds the rows and adapter, and updateEmailStatus then rewrites the
 * verification row from the server configuration's CheckedEmail flag, running again whenever the
 * email change or verification screen returns. Rows are addressed by fixed index in both the click
 * handler and the status updates, so the order in setupViews is a contract. One dialog field is
 * shared by the no-email and logout dialogs, each dismissing the other.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.adapter.AccountListAdapter;
import app.model2.BillingItem;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import app.util2.ActivityTracker;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends RootActivity{
    private ListView listView;
    private AccountListAdapter adapter;
    private View actionBarView;
    private Intent pendingIntent;
    /**
     * Rows in fixed order: 0 ID, 1 change password, 2 save ID, 3 auto login, 4 email address, 5
     * verification status, 6 and 8 blank spacers, 7 logout, 9 delete account.
     */
    private ArrayList items;
    private ClientConfig userInfo;
    private AlertDialog.Builder dialogBuilder2;
    /**
     * The dialog currently on screen, if any; each new dialog dismisses it first, so at most one
     * is tracked.
     */
    private Dialog dialog3;
    /**
     * onActivityResult treats both request codes alike and ignores the result code.
     */
    final private int changeEmailRequestCode = 4001;
    final private int emailVerificationRequestCode = 4002;
    /**
     * Set only by updateEmailStatus; while true, tapping the status row does nothing.
     */
    private boolean emailVerified = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from staying attached to the destroyed activity's window,
        // and the field is cleared so nothing later refers to it.
        if(null != dialog3){
            dialog3.dismiss();
            dialog3 = null;
        }

    }

    private boolean isValidEmail(String target) {

        String emailCheckRegEex = "^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
        return Pattern.compile(emailCheckRegEex).matcher(target).matches();
    }

    private void updateEmailStatus(){
        try {
            JSONObject configObject = PTTRepository2.initInstance(this).getServerConfigObject();
            if(configObject != null) {
                try {
                    // getBoolean throws when CheckedEmail is missing or not a boolean; the inner
                    // catch then leaves emailVerified and the row title unchanged, though the
                    // adapter is still refreshed.
                    if(configObject.getBoolean("CheckedEmail")){
                        emailVerified = true;
                        // Clearing the pending-request flag once verified means a later unverified
                        // state reads as required rather than waiting.
                        settings.setEmailVerificationRequested(false);
                        ((BillingItem) items.get(5)).setTitle(getString(R.string.verified));
                        DLog.log(logTag,"Email verified");
                    }else{
                        emailVerified = false;
                        // An unverified address shows waiting when a verification request was sent
                        // earlier, and required otherwise.
                        if(settings.isEmailVerificationRequested()){
                            ((BillingItem) items.get(5)).setTitle(getString(R.string.WaitingForVerification));
                        }else{
                            ((BillingItem) items.get(5)).setTitle(getString(R.string.VerificationRequired));
                        }
                        DLog.log(logTag,"Email verification required");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any other failure, such as items or adapter not yet built, is only printed, which is
            // why onCreate calls setupViews before this method.
            e.printStackTrace();
        }
    }

    private void setupViews(){
        // The session repository supplies the user ID and the email address, and the same object
        // is edited again during logout.
        userInfo = prefs.getSessionRepository();
        items = new ArrayList<BillingItem>();
        items.add(new BillingItem(getString(R.string.ID), userInfo.getUserId()));
        items.add(new BillingItem(getResources().getString(R.string.ChangePassword), ""));
        items.add(new BillingItem(getResources().getString(R.string.SaveID), ""));
        items.add(new BillingItem(getString(R.string.AutoLogin), ""));
        items.add(new BillingItem(getString(R.string.EmailContact), userInfo.getServerUrl()));
        // Placeholder title that updateEmailStatus overwrites with the verification status.
        items.add(new BillingItem(getString(R.string.EmailContact), ""));
        items.add(new BillingItem("",""));
        items.add(new BillingItem(getResources().getString(R.string.Logout), ""));
        items.add(new BillingItem("",""));
        items.add(new BillingItem(getResources().getString(R.string.DeleteAccount), ""));

        actionBarView = findViewById(R.id.account_action_bar);
        listView = (ListView) findViewById(R.id.my_account_list_view);
        adapter = new AccountListAdapter(this, items);
        TextView _title = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        _title.setText(getResources().getString(R.string.Account));
        View back = actionBarView.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 1:
                        pendingIntent = new Intent(AccountActivity.this, ChangePasswordActivity.class);
                        startActivity(pendingIntent);
                        break;
                    case 2:
                        // A non-blank preset save-ID value locks this switch, so taps then change
                        // nothing.
                        if( (sessionManager.getPresetSaveId() == null) ||
                                (sessionManager.getPresetSaveId().trim().equals(""))
                                ){
                            // The switch is found inside the tapped row, and its activated state
                            // is read as the current setting.
                            View vv = view.findViewById(R.id.auto_login_switch_button);
                            if (vv.isActivated() == false) {
                                settings.setSaveId(true);
                                vv.setActivated(true);
                            } else {
                                // Turning save ID off also turns auto login off, so auto login is
                                // never left on without save ID; the refresh redraws row 3 to
                                // match.
                                settings.setSaveId(false);
                                settings.setAutoLogin(false);
                                vv.setActivated(false);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    case 3:
                        if( (sessionManager.getPresetAutoLogin() == null) ||
                                (sessionManager.getPresetAutoLogin().trim().equals(""))
                                ){
                            View vv = view.findViewById(R.id.auto_login_switch_button);
                            if (vv.isActivated() == true) {
                                settings.setAutoLogin(false);
                                vv.setActivated(false);
                            } else {
                                // Enabling auto login forces save ID on too, the mirror of the
                                // rule in case 2, and the refresh updates row 2's switch.
                                settings.setAutoLogin(true);
                                settings.setSaveId(true);
                                vv.setActivated(true);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    case 4: /*e-mail change*/
                    {
                        pendingIntent = new Intent(AccountActivity.this, ChangeEmailActivity.class);
                        startActivityForResult(pendingIntent, changeEmailRequestCode);
                        break;
                    }
                    case 5: {
                        // An address failing the pattern shows the no-email dialog; a valid,
                        // already verified address does nothing, and a valid unverified one opens
                        // verification for a result.
                        if(!isValidEmail(userInfo.getServerUrl())){
                            showNoEmailDialog();
                        }else{
                            if(!emailVerified){
                                pendingIntent = new Intent(AccountActivity.this, EmailVerificationActivity.class);
                                pendingIntent.putExtra("fromAccount", true);
                                startActivityForResult(pendingIntent, emailVerificationRequestCode);
                            }
                        }

                        break;
                    }
                    case 7:
                    {
                        showLogoutDialog();
                        break;
                    }
                    case 9:
                    {
                        pendingIntent = new Intent(AccountActivity.this, DeleteAccountActivity.class);
                        startActivity(pendingIntent);
                        break;
                    }
                }
            }
        });

    }

    private void showNoEmailDialog(){
        View noEmailDialogView = getLayoutInflater().inflate(R.layout.custom_ok_dialog2, null);
        noEmailDialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog3 != null){
                    dialog3.dismiss();
                }
            }
        });
        TextView title = (TextView) noEmailDialogView.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.AlertThereIsNoEmail));
        // Any dialog already showing, the logout dialog included, is dismissed before the new one
        // replaces it in the field.
        if(dialog3 != null){
            dialog3.dismiss();
        }
        dialog3 = new AlertDialog.Builder(AccountActivity.this).setView(noEmailDialogView).show();
    }


    @Override
    protected void showLogoutDialog() {
        dialogBuilder2 = new AlertDialog.Builder(AccountActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cusView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
        TextView dialog_title = (TextView) cusView.findViewById(R.id.dialog_title);
        dialog_title.setText(getString(R.string.LogoutMessage));
        TextView logoutBtn = (TextView) cusView.findViewById(R.id.txt_delete_button);
        logoutBtn.setText(getString(R.string.Logout));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout runs in this order: auto login off and the stored password cleared,
                // network disconnected and auto-reconnect off, tracked activities cleared, app
                // key, secret and debug flag blanked, password preferences and then all
                // preferences wiped, PTTService sent its stop action, and the login screen opened.
                settings.setAutoLogin(false);
                prefs.getSessionRepository().setUserPassword("");
                networkManager.disconnect(true);
                prefs.setAutoReconnect(false);
                ActivityTracker.getInstance().clear();
                userInfo.setAppKey("");
                userInfo.setAppSecret("");
                userInfo.setDebugEnabled(false);
                prefs.putStringPref("KEY_USER_PASSWORD", "");
                prefs.putStringPref("KEY_USER_PLAIN_PASSWORD", "");
                prefs.clearAll();
                Intent intent = new Intent(AccountActivity.this, PTTService.class);
                intent.setAction("action.stop.service");
                AccountActivity.this.startService(intent);
                logger.log("USR", "AccountActivity,showLogoutDialog,,startActivity LoginActivity");
                Intent moveLogin = new Intent(AccountActivity.this, LoginActivity.class);
                startActivity(moveLogin);
            }
        });
        cusView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog3 != null) {
                    dialog3.dismiss();
                }
            }
        });
        dialogBuilder2.setView(cusView);
        if(dialog3 != null) {
            dialog3.dismiss();
        }
        // The builder is recreated on each call, so every logout dialog gets fresh views and
        // listeners.
        dialog3 = dialogBuilder2.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from either screen by any path copies getServerUrl into row 4's title and
        // re-reads the verification status.
        if((requestCode == changeEmailRequestCode) || (requestCode == emailVerificationRequestCode)){
            ((BillingItem) items.get(4)).setTitle(userInfo.getServerUrl());
            updateEmailStatus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // updateEmailStatus indexes items and refreshes adapter, both created in setupViews, so
        // these two calls must stay in this order.
        setupViews();
        updateEmailStatus();
    }
}
