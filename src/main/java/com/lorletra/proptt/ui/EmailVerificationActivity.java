/*
 * Lets the user ask for email verification after confirming the password, then shows a waiting
 * state until the profile reports the address as checked. A stored flag,
 * emailVerificationRequested in userInfo, decides whether the screen opens in the "try" layout or
 * the "waiting" layout, and the verify and cancel buttons change that flag along with the layout.
 * Refresh requests the profile, and onProfile receives the answer, updates the status and closes
 * the screen one second after a positive result. In debug mode the password step is skipped and
 * the verify button stays enabled.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.LogSink;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import com.lorletra.propttsdk.utils.Util;

import com.lorletra.proptt.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationActivity extends RootActivity {

	private View tryVerificationLayout;
	private View waitingLayout;
	private TextView currentEmailView;
	private TextView currentEmailSecondaryView;
	private TextView checkEmailView;
	private TextView verificationStatusView;
	private Button verifyButton;
	private Button verifyCancelButton;
	private Button refreshButton;
	private EditText passwordInput;
	private TextView enterPasswordView;
	private Dialog wrongPasswordDialog;
	private Intent resultIntent;

	private View backButtonView;
	private View closeButtonView;
	
	private ClientConfig userAccount;
	private String currentEmail;
	
	private String enteredPassword;
	private View belowLayout;
	private View actionBarView;

	private void initEmailVerificationViews() {

		resultIntent = new Intent();
		userAccount = PTTRepository2.initInstance(this).getSessionRepository();

		// This app-key value serves both as the hash that the password check compares against and
		// as the address argument sent with the verification request.
		currentEmail = userAccount.getAppKey();

		tryVerificationLayout = findViewById(R.id.layout_try_verification);
		waitingLayout = findViewById(R.id.layout_wating_for_verification);
		currentEmailView = (TextView) findViewById(R.id.txt_current_email);
		currentEmailSecondaryView = (TextView) findViewById(R.id.txt_current_email2);
		checkEmailView = (TextView) findViewById(R.id.txt_check_your_email);
		verificationStatusView = (TextView) findViewById(R.id.txt_verification_status);
		verifyButton = (Button) findViewById(R.id.btn_verification);
		verifyCancelButton = (Button) findViewById(R.id.btn_verification_cancel);
		refreshButton = (Button) findViewById(R.id.btn_refresh);
		passwordInput = (EditText) findViewById(R.id.confirm_pass_word);
		enterPasswordView = (TextView) findViewById(R.id.txt_enter_your_pw);

		// Both email labels show the value of getServerUrl(), not currentEmail.
		currentEmailView.setText(userAccount.getServerUrl());
		currentEmailSecondaryView.setText(userAccount.getServerUrl());

		actionBarView = findViewById(R.id.email_verification_action_bar);
		backButtonView = actionBarView.findViewById(R.id.back_button2);
		closeButtonView = actionBarView.findViewById(R.id.close_button2);
		belowLayout = findViewById(R.id.layout_below);

		// Debug mode enables verify at once and hides the password field and its label, because
		// the click handler then skips the hash check.
		if(userAccount.getDebugEnabled()) {
			verifyButton.setEnabled(true);
			passwordInput.setVisibility(View.GONE);
			enterPasswordView.setVisibility(View.GONE);
		}
		
		TextView titleView = (TextView) actionBarView.findViewById(R.id.action_bar_title);
		titleView.setText(getResources().getString(R.string.EmailVerification));

		// The "fromAccount" extra picks the exit control: when true, the back button finishes and
		// the close button is hidden; otherwise close finishes and back is hidden.
		if (getIntent().getBooleanExtra("fromAccount", false)) {
			backButtonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			closeButtonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		(getIntent().getBooleanExtra("fromAccount", false) ? closeButtonView : backButtonView).setVisibility(View.GONE);
		
		JSONObject serverConfig = PTTRepository2.initInstance(this).getServerConfigObject();
		// If "CheckedEmail" is missing, the status text keeps its layout default.
		try {
			boolean isVerification = serverConfig.getBoolean("CheckedEmail");
			verificationStatusView.setText(isVerification == true ? getString(R.string.AlertEmailVerify) : getString(R.string.WaitingForVerification));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Verify is enabled only while the field has text; enteredPassword keeps the last
				// non-empty entry.
				if (s.length() > 0) {
					enteredPassword = s.toString();
					verifyButton.setEnabled(true);
				}else{
					verifyButton.setEnabled(false);
				}
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// A request from an earlier visit that is still pending opens the screen directly in the
		// waiting layout.
		if (userInfo.isEmailVerificationRequested() == true) {
			tryVerificationLayout.setVisibility(View.GONE);
			waitingLayout.setVisibility(View.VISIBLE);
		}

		verifyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hashes the typed text with Util.sha512 and compares it with currentEmail; in
				// debug mode the request is sent without this check.
				if(userAccount.getDebugEnabled() || Util.sha512(passwordInput.getText().toString()).equals(currentEmail)) {
					showProgressDialog();
					audioRouter.sendEmailVerification(userAccount.getUserId(), currentEmail, new LogSink(){
						@Override
						public void write(int opcode, String message) {
							// Only opcode 200 switches to the waiting layout, sets the stored flag
							// and hides the keyboard; any other opcode just removes the progress
							// dialog and leaves the form as it was.
							if(opcode == 200) {
								tryVerificationLayout.setVisibility(View.GONE);
								waitingLayout.setVisibility(View.VISIBLE);
								userInfo.setEmailVerificationRequested(true);
								InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        				inputMethodManager.hideSoftInputFromWindow(verifyButton.getWindowToken(), 0);
								dismissProgressDialog();
							} else {
								dismissProgressDialog();
							}
						}
					});
				} else {
					showWrongPasswordDialog();
				}
			}
		});

		verifyCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				tryVerificationLayout.setVisibility(View.VISIBLE);
				waitingLayout.setVisibility(View.GONE);
				// Clearing the text fires the watcher with length 0, which disables verify, so
				// debug mode must enable it again on the next line.
				passwordInput.setText(null);
				if(userAccount.getDebugEnabled()) {
	        		verifyButton.setEnabled(true);
				}
				// Resets the stored flag so the next visit opens the "try" layout.
				userInfo.setEmailVerificationRequested(false);
			}
		});

		refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile answer arrives in onProfile, which also dismisses the progress
				// dialog shown here.
				RootActivity.networkManager.getProfile(RootActivity.prefs.getSessionRepository().getUserId());
				showProgressDialog();
			}

		});

		final View showPasswdLayout = findViewById(R.id.layout_show_password);
		final Button passwdCheckBox = (Button) findViewById(R.id.save_show_password);
		
        if(userAccount.getDebugEnabled()) {
        	showPasswdLayout.setVisibility(View.GONE);
        }

		passwdCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state of the layout records whether the password is visible:
				// selected shows it as plain text and unselected masks it.
				boolean isSelected = showPasswdLayout.isSelected();
				showPasswdLayout.setSelected(!isSelected);
				passwordInput.setInputType(isSelected?(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD):(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
				// Moves the cursor back to the end after the input type is switched.
				passwordInput.setSelection(passwordInput.getText().length());
			};
		});
		
		// Tapping the row works the same way as tapping the button inside it.
		showPasswdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSelected = showPasswdLayout.isSelected();
				showPasswdLayout.setSelected(!isSelected);
				passwordInput.setInputType(isSelected?(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD):(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
				passwordInput.setSelection(passwordInput.getText().length());
			}
		});

	}
	
	/**
	 * Shows a single-button alert saying the current password is wrong, clearing the secondary
	 * text line and dismissing any earlier copy first.
	 */
	private void showWrongPasswordDialog() {
		
		View wrongPasswordDialogLayout = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);
		wrongPasswordDialogLayout.findViewById(R.id.txt_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(wrongPasswordDialog != null) {
					wrongPasswordDialog.dismiss();
				}
			}
		});

		((TextView) wrongPasswordDialogLayout.findViewById(R.id.dialog_title)).setText(getString(R.string.PasswordWrong));
		((TextView) wrongPasswordDialogLayout.findViewById(R.id.fail_to_check_id2)).setText(null);
		((TextView) wrongPasswordDialogLayout.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.CurrentPasswordWrong));
		
		if (wrongPasswordDialog != null) {
			wrongPasswordDialog.dismiss();
		}
		
		wrongPasswordDialog = new AlertDialog.Builder(this)
			.setView(wrongPasswordDialogLayout)
			.show();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_verification);
		initEmailVerificationViews();
		// The result is always RESULT_OK, however the screen is closed.
		setResult(Activity.RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog here so that it does not outlive the activity.
		if(wrongPasswordDialog != null) {
			wrongPasswordDialog.dismiss();
			wrongPasswordDialog = null;
		}
	}

	@Override
	public void onProfile(String response) {
		super.onProfile(response);
		// Stays false when the response cannot be parsed, so an invalid profile is handled like
		// one that is not verified.
		boolean emailChecked = false;
		try {
			JSONObject emailCheckedObj = new JSONObject(response);
			emailChecked = emailCheckedObj.getBoolean("CheckedEmail");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A final copy is needed because emailChecked is reassigned and cannot be captured by the
		// Runnable.
		final boolean emailChecked2 = emailChecked;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (emailChecked2) {
					checkEmailView.setVisibility(View.GONE);
					belowLayout.setVisibility(View.GONE);
					verificationStatusView.setText(getString(R.string.AlertEmailVerify));
					userInfo.setEmailVerificationRequested(false);
					// The one-second delay leaves time to see the verified status before the
					// screen closes.
					refreshButton.postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					},1000);
				}
				dismissProgressDialog();
			}
		});


	}

}
