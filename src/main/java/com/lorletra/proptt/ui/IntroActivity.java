/*
 * Runs the launch screen: restores the stored user ID, keys and UI language into the session
 * config, then on each resume either shows a terms/privacy agreement or checks permissions and
 * starts IntroAsync. The agreement path and the permission callback both route straight to
 * MainActivity or LoginActivity. IntroAsync waits about two seconds, writes the auto-login
 * credentials to preferences, then routes using the login mode, login confirmation, mobile-network
 * rules and the stored ID and key. Request code 5000 links the permission requests made from
 * setupIntroUi and the accept button to onRequestPermissionsResult, and the permissionRequested
 * flag tells which of the two made the request.
 */
package com.lorletra.proptt.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.KnobMap;
import app.model.PttNotifier;
import app.model2.ClientConfig;
import com.lorletra.propttsdk.utils.Util;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.RegistrationIntentService;
import com.lorletra.propttsdk.utils.DLog;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.Locale;

/**
 * Most state used here (prefs, userInfo, loginMode, channelName, autoLogIn, skipIntro and others)
 * is inherited from RootActivity; this class only reads and writes it.
 */
public class IntroActivity extends RootActivity {

    /**
     * Only created in setupIntroUi's permission branch. onRequestPermissionsResult runs it only
     * when it exists and is not already running.
     */
    private IntroAsync introTask;
    /**
     * Holds 1 when the terms row is selected and 0 otherwise. Together with policyChecked it gates
     * the accept button.
     */
    private int termsChecked;
    private int policyChecked;
    private BroadcastReceiver packageReceiver;
    private ImageView logoView;
    private ImageView logo2View;
    private Button acceptButton;
    /**
     * Starts empty, is loaded from KEY_USERID in onCreate, and is replaced by channelName whenever
     * that is non-null. The routing code relies on it never being null.
     */
    private String myId = "";
    private Animation slideUpAnimation;

    /**
     * Static, so it lasts for the whole process: the key-assignment broadcast in onCreate is sent
     * at most once per process, even if the activity is recreated.
     */
    static boolean kyoceraKeySent = false;

    // Set when the permissions were requested from the accept button
    private boolean permissionRequested = false;

    /**
     * Starts the registration service only when canStartRegistration allows it. onResume calls
     * this only while the push token is still empty.
     */
    private void startRegistrationService() {
        boolean registrationAvailable = canStartRegistration();
        if (registrationAvailable) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }

    /**
     * Plays the logo animation and hides the firm-name header. When the animation ends it reveals
     * the accept/continue layout, so the agreement controls stay hidden until the animation
     * finishes.
     */
    private void animateLogo(View view, Animation animation) {
        try {
            // Keeps the view at the animation's final position. Without this it would jump back to
            // where it started.
            animation.setFillAfter(true);
            View header = findViewById(R.id.txt_firm_name);
            header.setVisibility(View.GONE);
            // onAnimationEnd runs on the UI thread, so it can change view visibility directly.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    DLog.log(logTag, "onAnimationEnd");
                    View layout = findViewById(R.id.layout_accept_continue);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }
            });
            view.startAnimation(animation);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * AsyncTask that waits briefly, stores the auto login credentials and opens the next screen
     */
    private class IntroAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the main thread and only holds the intro on screen for about two seconds. All
         * the real work happens in onPostExecute on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // If the thread is interrupted, the wait simply ends early and the task still goes
                // on to onPostExecute.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Everything below touches views, preferences and activities, which is why it lives in
            // onPostExecute rather than doInBackground.
            super.onPostExecute(aVoid);
            // A non-null channelName overrides the ID loaded in onCreate. The routing below then
            // tests this new myId.
            if (channelName != null) {
                myId = channelName;
            }

            // This is a case-insensitive substring test, so values such as "True" or "TRUE" enable
            // auto login.
            if (autoLogIn != null && autoLogIn.toLowerCase().contains("true")) {
                userInfo.setAutoLogin(true);
            }

            // With auto login set, write the given user ID and password to the preferences
            if (channelName != null && !channelName.trim().equals("") && colorSetting != null && !colorSetting.trim().equals("")) {
                // The stored user ID joins two values with "@": channelName "alice" and
                // colorSetting "corp" give "alice@corp". It is written to both the KEY_USERID
                // preference and the session config, so they stay in step.
                if (autoLogIn != null && autoLogIn.toLowerCase().contains("true")) {
                    String id = channelName + "@" + colorSetting;
                    prefs.putStringPref("KEY_USERID", id);
                    prefs.getSessionRepository().setUserId(id);
                }
            }
            // A non-blank deviceId takes priority and is stored unchanged as both the password
            // preference and the app key. userPassword becomes the app secret.
            if (deviceId != null && !deviceId.trim().equals("")) {
                if (autoLogIn != null && autoLogIn.toLowerCase().contains("true")) {
                    prefs.putStringPref("KEY_USER_PASSWORD", deviceId);
                    prefs.getSessionRepository().setAppKey(deviceId);
                    prefs.getSessionRepository().setAppSecret(userPassword);
                }
            } else if (userPassword != null && !userPassword.trim().equals("")) {
                // Reached only when deviceId is blank. The value stored as the password and app
                // key is Util.sha512(userPassword), while the app secret keeps userPassword as
                // given.
                if (autoLogIn != null && autoLogIn.toLowerCase().contains("true")) {
                    prefs.putStringPref("KEY_USER_PASSWORD", Util.sha512(userPassword));
                    prefs.getSessionRepository().setAppKey(Util.sha512(userPassword));
                    prefs.getSessionRepository().setAppSecret(userPassword);
                }
            }

            // With skipIntro set, the credentials above are still saved, but no next screen is
            // started and the activity is not finished.
            if (skipIntro) {
                return;
            }

            // This app key is the "password" the fallback checks below need to be non-empty before
            // they go to MainActivity.
            String pwd = prefs.getSessionRepository().getAppKey();
            Intent i = null;

            // loginMode is dereferenced directly, so it must be non-null by now. This branch
            // covers "false", and "auto" once a store version is set; every other mode takes the
            // stricter else branch.
            if ((loginMode.equals("auto") && prefs.isStoreVersionSet()) || loginMode.equals("false")) {
                // An ID starting with "*" skips the login-confirmation check entirely. Only the
                // mobile-data and SIM rules can still send it to LoginActivity.
                if (myId.startsWith("*")) {
                    // In mobile-only mode, both mobile data and a ready SIM are required. If
                    // either is missing, the user is routed to LoginActivity.
                    if (prefs.usesOnlyMobileNetwork()) {
                        if (isMobileDataEnabled() && isSimReady()) {
                            // Go to MainActivity
                            i = new Intent(IntroActivity.this, MainActivity.class);
                            i.putExtras(getIntent());
                        } else {
                            // Go to LoginActivity
                            logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + prefs.usesOnlyMobileNetwork()
                                    + ":" + isMobileDataEnabled() + ":" + isSimReady() + ",startActivity LoginActivity");
                            i = new Intent(IntroActivity.this, LoginActivity.class);
                        }
                    } else {
                        // Go to MainActivity
                        i = new Intent(IntroActivity.this, MainActivity.class);
                        i.putExtras(getIntent());
                    }
                } else {
                    // Plain IDs need a confirmed login first; otherwise the user goes to
                    // LoginActivity.
                    if (!userInfo.isLoginConfirmed()) {
                        // Go to LoginActivity
                        logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + userInfo.isLoginConfirmed() + ",startActivity LoginActivity");
                        i = new Intent(IntroActivity.this, LoginActivity.class);
                    } else {
                        // Debug mode is turned off on every path that can still lead to
                        // MainActivity.
                        prefs.getSessionRepository().setDebugEnabled(false);
                        // When the network rules pass, a non-null rest value decides alone: only
                        // "true" goes to MainActivity. When it is null, MainActivity needs both a
                        // non-empty myId and a non-empty app key. For example, myId "alice@corp"
                        // with app key "abc" goes to MainActivity, while an empty app key goes to
                        // LoginActivity.
                        if (prefs.usesOnlyMobileNetwork()) {
                            if (isMobileDataEnabled() && isSimReady()) { // MOBILEDATA 켜고 + SIM 정상
                                if (sessionManager.getRestValue() != null) {
                                    if (sessionManager.getRestValue().equals("true")) {
                                        i = new Intent(IntroActivity.this, MainActivity.class);
                                        i.putExtras(getIntent());
                                    } else {
                                        logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + sessionManager.getRestValue() + ",startActivity LoginActivity");
                                        i = new Intent(IntroActivity.this, LoginActivity.class);
                                    }
                                } else {
                                    // 할당된 userId가 유효하다면 그대로 MainActivity로
                                    if (myId.equals("") || pwd == null || pwd.equals("")) {
                                        // Go to LoginActivity
                                        i = new Intent(IntroActivity.this, LoginActivity.class);
                                    } else {
                                        i = new Intent(IntroActivity.this, MainActivity.class);
                                        i.putExtras(getIntent());
                                    }
                                }
                            } else {
                                logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + prefs.usesOnlyMobileNetwork()
                                        + ":" + isMobileDataEnabled() + ":" + isSimReady() + ",startActivity LoginActivity");
                                i = new Intent(IntroActivity.this, LoginActivity.class);
                            }
                        } else {
                            if (sessionManager.getRestValue() != null) {
                                if (sessionManager.getRestValue().equals("true")) {
                                    i = new Intent(IntroActivity.this, MainActivity.class);
                                    i.putExtras(getIntent());
                                } else {
                                    logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + sessionManager.getRestValue() + ",startActivity LoginActivity");
                                    i = new Intent(IntroActivity.this, LoginActivity.class);
                                }
                            } else {
                                // 할당된 userId가 유효하다면 그대로 MainActivity로
                                if (myId.equals("") || pwd == null || pwd.equals("")) {
                                    // Go to LoginActivity
                                    i = new Intent(IntroActivity.this, LoginActivity.class);
                                } else {
                                    i = new Intent(IntroActivity.this, MainActivity.class);
                                    i.putExtras(getIntent());
                                }
                            }
                        }
                    }
                }
            } else {
                // The stricter path for other login modes: it requires a confirmed login and an ID
                // that is neither blank nor "*"-prefixed. After that it applies the same
                // mobile-network and rest-value rules as above.
                if (!userInfo.isLoginConfirmed()) {
                    // Go to LoginActivity
                    logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + userInfo.isLoginConfirmed() + ",startActivity LoginActivity");
                    i = new Intent(IntroActivity.this, LoginActivity.class);
                } else {
                    // In this branch a "*" ID or a blank ID is never allowed straight through to
                    // MainActivity.
                    if (myId.startsWith("*") || myId.trim().equals("")) {
                        // Go to LoginActivity
                        logger.log("USR", "IntroActivity,IntroAsync," + myId + ",startActivity LoginActivity");
                        i = new Intent(IntroActivity.this, LoginActivity.class);
                    } else {
                        prefs.getSessionRepository().setDebugEnabled(false);
                        if (prefs.usesOnlyMobileNetwork()) {
                            if (isMobileDataEnabled() && isSimReady()) {
                                if (sessionManager.getRestValue() == null) {
                                    if (myId.equals("") || pwd == null || pwd.equals("")) {
                                        // Go to LoginActivity
                                        i = new Intent(IntroActivity.this, LoginActivity.class);
                                    } else {
                                        i = new Intent(IntroActivity.this, MainActivity.class);
                                        i.putExtras(getIntent());
                                    }
                                } else {
                                    if (sessionManager.getRestValue().equals("true")) {
                                        i = new Intent(IntroActivity.this, MainActivity.class);
                                        i.putExtras(getIntent());
                                    } else {
                                        logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + sessionManager.getRestValue() + ",startActivity LoginActivity");
                                        i = new Intent(IntroActivity.this, LoginActivity.class);
                                    }
                                }
                            } else {
                                logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + prefs.usesOnlyMobileNetwork()
                                        + ":" + isMobileDataEnabled() + ":" + isSimReady() + ",startActivity LoginActivity");
                                i = new Intent(IntroActivity.this, LoginActivity.class);
                            }
                        } else {
                            if (sessionManager.getRestValue() != null) {
                                if (sessionManager.getRestValue().equals("true")) {
                                    i = new Intent(IntroActivity.this, MainActivity.class);
                                    i.putExtras(getIntent());
                                } else {
                                    logger.log("USR", "IntroActivity,IntroAsync," + myId + ":" + sessionManager.getRestValue() + ",startActivity LoginActivity");
                                    i = new Intent(IntroActivity.this, LoginActivity.class);
                                }
                            } else {
                                // 할당된 userId가 유효하다면 그대로 MainActivity로
                                if (myId.equals("") || pwd == null || pwd.equals("")) {
                                    // Go to LoginActivity
                                    i = new Intent(IntroActivity.this, LoginActivity.class);
                                } else {
                                    i = new Intent(IntroActivity.this, MainActivity.class);
                                    i.putExtras(getIntent());
                                }
                            }
                        }
                    }
                }
            }

            // Every branch above assigns i. The intro finishes so that Back does not return to it.
            startActivity(i);
            finish();
        }
    }

    /**
     * The button is enabled only when both flags are 1. For example, terms 1 and policy 0 leaves
     * it disabled.
     */
    public void updateAcceptButton() {
        acceptButton.setEnabled(termsChecked == 1 && policyChecked == 1);
    }

    /**
     * Only stores the flag. Callers must call updateAcceptButton afterwards for the button to
     * reflect it.
     */
    public void setTermsChecked(int termsChecked) {
        this.termsChecked = termsChecked;
    }

    public void setPolicyChecked(int policyChecked) {
        this.policyChecked = policyChecked;
    }

    /**
     * Initialized just after the IntroActivity has been launched
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: preferences are read into the config before the layout is inflated,
        // and the layout must exist before onResume's setupIntroUi looks up views.
        super.onCreate(savedInstanceState);

        // Calls RootActivity's onLogin as the first step after super.onCreate.
        onLogin();

        // Clears the app's notifications on launch, except those PttNotifier keeps as persistent.
        PttNotifier.getInstance(this).cancelAllExceptPersistent();

        // Load User ID from Shared Preferences, and saves it into the Config object
        myId = prefs.getStringPref("KEY_USERID", "");
        // The ID from KEY_USERID is stored in the session config straight away, so later screens
        // see it even before IntroAsync possibly replaces it.
        DLog.log(logTag, "myID : " + myId);
        // config is the same session repository object that IntroAsync and the click handlers
        // reach through prefs.getSessionRepository().
        ClientConfig config = prefs.getSessionRepository();
        config.setUserId(myId);

        // The default locale supplies the fallback language when no language preference has been
        // saved.
        Locale locale = Locale.getDefault();

        if (locale != null) {
            String localeDefault;
            localeDefault = Locale.getDefault().getLanguage();
            // Simplified and Traditional Chinese are mapped to full tags, because a bare "zh"
            // could not tell them apart. A default of Locale.TAIWAN gives "zh-Hant-TW".
            if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)) {
                localeDefault = "zh-Hans-CN";
            } else if (locale.equals(Locale.TAIWAN)) {
                localeDefault = "zh-Hant-TW";
            }
            // A saved KEY_USER_LANUAGE value wins over the device default; the default is used
            // only when nothing is stored.
            String localeStr = prefs.getStringPref("KEY_USER_LANUAGE", localeDefault);
            DLog.log(logTag, "localeStr : " + localeStr);

            // Bare language codes such as "ko" go straight into new Locale. The three full tags
            // are swapped for locales that carry a country, because new Locale would treat the
            // whole tag as a language.
            Locale tempLocale = new Locale(localeStr);
            if (localeStr.equals("zh-Hans-CN")) {
                tempLocale = Locale.CHINA;
            } else if (localeStr.equals("zh-Hant-TW")) {
                tempLocale = Locale.TAIWAN;
            } else if (localeStr.equals("pt-BR")) {
                tempLocale = new Locale("pt", "BR");
            }

            // Changes the JVM-wide default locale, which affects later Locale.getDefault calls in
            // the process, not just this activity.
            try {
                Locale.setDefault(tempLocale);
                DLog.log(logTag, "onCreate Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Configuration newConfig = new Configuration();
                // On API 24 and above the current configuration is changed in place with
                // setLocale. Below that, a fresh Configuration carrying only the locale is
                // applied.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    newConfig = getResources().getConfiguration();
                    newConfig.setLocale(tempLocale);
                    getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
                } else {
                    // Each configuration step has its own try block, so a failure there does not
                    // stop the language tag from being saved below.
                    newConfig.locale = tempLocale;
                    getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Saves the tag as it was read, such as "zh-Hant-TW". The terms and privacy links
            // later build their page paths from this stored tag.
            config.setLanguageTag(localeStr);
        }

        // Reapply the passwords from Shared Preferences to the Config object
        config.setAppKey(prefs.getStringPref("KEY_USER_PASSWORD", ""));
        // The app key comes from KEY_USER_PASSWORD and the app secret from
        // KEY_USER_PLAIN_PASSWORD. IntroAsync may overwrite both later.
        config.setAppSecret(prefs.getStringPref("KEY_USER_PLAIN_PASSWORD", ""));

        // Draw the UI & hook up the UserInfo model
        setContentView(R.layout.activity_intro);
        // userInfo must be initialized before its button types and VOX sensitivity are read a few
        // lines below.
        userInfo.initialize();

        // The settings file and KnobMap are loaded here only when the package name matches
        // exactly. onRequestPermissionsResult loads them again once permissions are granted,
        // whatever the package.
        if (getPackageName().equals("com.lorletra.proptt")) {
            loadSettingsFromFile();
            KnobMap.getInstance().load();
        }

        // Tells the connection helper the app is running, while the user is marked as not logged
        // in.
        connectionHelper.sendAppIsRunning(true);

        // Resets the login state on every launch, so a later screen has to set it again.
        userInfo.setLoggedIn(false);
        // Button types are passed to the network manager as enum ordinals, so reordering those
        // enums changes the values it receives.
        networkManager.setPushToTalkButtonType(userInfo.getPushToTalkButtonType().ordinal());
        networkManager.setBluetoothButtonType(userInfo.getBluetoothButtonType().ordinal());
        networkManager.setVoxSensitivity(userInfo.getVoxSensitivity());
        // Sends the key-assignment broadcast only for the listed device models. The flag is set
        // even when no model matches, so the check is not repeated in this process.
        if (kyoceraKeySent == false) {
            Intent intent;
            // This model receives both the PTT and SOS key assignments.
            if (Build.MODEL.equals("E7200")) {
                intent = new Intent("com.kyocera.intent.action.assignkey");
                intent.putExtra(Intent.EXTRA_PACKAGE_NAME, getPackageName());
                intent.putExtra("assignKeyPtt", "Kyocera");
                intent.putExtra("assignKeySOS", "Kyocera");
                sendBroadcast(intent);
            } else if (Build.MODEL.equals("C6930") || Build.MODEL.equals("C6931")) {
                intent = new Intent("com.kyocera.intent.action.assignkey");
                intent.putExtra(Intent.EXTRA_PACKAGE_NAME, getPackageName());
                intent.putExtra("assignKeyPtt", "Kyocera");
                sendBroadcast(intent);
            }
            kyoceraKeySent = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, while the activity context is still
        // valid.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles request code 5000, which both setupIntroUi and the accept button use. It re-checks
     * the permissions itself instead of reading grantResults, so the outcome depends on what is
     * actually granted now.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (reqCode == 5000) {
            try {
                boolean permission_ok = false;
                // On API 33 and above, notifications, media images, phone state and Bluetooth
                // connect must all be granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission_ok = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 to 32 only external storage write and phone state are checked.
                    permission_ok = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                } else {
                    // Below API 23, permissions are granted at install time, so nothing is
                    // checked.
                    permission_ok = true;
                }

                if (permission_ok) {
                    try {
                        // Loading failures are caught here so they cannot stop the navigation that
                        // follows.
                        loadSettingsFromFile();
                        KnobMap.getInstance().load();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // True only when the accept button made the request. In that case the user has
                    // already agreed, so the code goes straight to the next screen instead of
                    // waiting for IntroAsync.
                    if (permissionRequested) {
                        Intent i = null;
                        // prepareNextScreen runs before the target intent is built and started,
                        // the same order the accept button uses.
                        prepareNextScreen();

                        // Only the two listed package names go to MainActivity in this mode; any
                        // other package goes to LoginActivity.
                        if ((loginMode.equals("auto") && prefs.isStoreVersionSet()) || loginMode.equals("false")) {
                            // Go to MainActivity or LoginActivity depending on the package
                            if (getPackageName().equals("com.lorletra.proptt") || getPackageName().equals("com.lorletra.proptt.embedded")) {
                                i = new Intent(IntroActivity.this, MainActivity.class);
                                i.putExtras(getIntent());
                            } else {
                                // Go to LoginActivity
                                logger.log("USR", "IntroActivity,setupUI," + loginMode + ":" + prefs.isStoreVersionSet() + ",startActivity LoginActivity");
                                i = new Intent(IntroActivity.this, LoginActivity.class);
                            }
                            startActivity(i);
                        } else {
                            logger.log("USR", "IntroActivity,setupUI," + loginMode + ":" + prefs.isStoreVersionSet() + ",startActivity LoginActivity");
                            i = new Intent(IntroActivity.this, LoginActivity.class);
                            startActivity(i);
                        }
                        finish(); // permission
                    } else {
                        // The request came from setupIntroUi, so the delayed IntroAsync routing
                        // resumes. It runs only if the task exists and is not already running.
                        if (introTask != null && introTask.getStatus() != AsyncTask.Status.RUNNING) {
                            introTask.execute();
                        }
                    }
                } else {
                    // A dialog is shown only when none is open, so repeated results do not stack
                    // dialogs.
                    if (alertDialog == null) {
                        showOkCancelDialog(getString(R.string.NeedPermission), "", getString(R.string.OK), getString(R.string.Stop),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens this app's system details page so the user can
                                        // grant the permissions by hand, then dismisses and clears
                                        // the dialog reference.
                                        Intent i = new Intent();
                                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(i);

                                        if (alertDialog != null) {
                                            alertDialog.dismiss();
                                            alertDialog = null;
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Choosing Stop closes the intro without going on.
                                        finish();
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Runs on every resume, including a return from the settings page or a terms page, so
     * setupIntroUi can rebuild the screen and re-check permissions each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // With skipIntro set, no registration or intro UI runs here. IntroAsync returns early
            // for the same flag.
            if (skipIntro) {
                return;
            }
            // Registration is started only while no push token is stored.
            if (userInfo.getPushToken().length() == 0) {
                startRegistrationService();
            }
            // Any exception in this setup, such as a missing view, is caught so the resume itself
            // does not fail.
            setupIntroUi();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the terms agreement, or checks the permissions and starts IntroAsync
     */
    private void setupIntroUi() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProPTT2/ProPTT2.ini";
        File file = new File(path);

        // The same channelName override as in IntroAsync, applied before the agreement decision.
        if (channelName != null) {
            myId = channelName;
        }

        // No user ID and no auto login: show the terms and privacy agreement
        if (myId.trim().equals("") && (autoLogIn == null || !autoLogIn.equals("true"))
                && ((loginMode.equals("auto") && prefs.isStoreVersionSet()) || loginMode.equals("false"))) {
            // The agreement screen appears only when there is no user ID, no exact "true"
            // auto-login value, and the login mode is "false" or "auto" with a store version set.
            // Unlike IntroAsync, this test is exact and case-sensitive, so "True" does not count
            // as auto login here.
            acceptButton = (Button) findViewById(R.id.btn_accept);

            logoView = (ImageView) findViewById(R.id.img_logo);
            // The logo slides up, and the accept controls become visible only when the animation
            // ends.
            slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.up);
            animateLogo(logoView, slideUpAnimation);

            LinearLayout layoutAgree = (LinearLayout) findViewById(R.id.layout_agree);
            LinearLayout layoutAgree2 = (LinearLayout) findViewById(R.id.layout_agree2);
            ImageView rightArrowImageView = (ImageView) findViewById(R.id.img_right_arrow);
            ImageView rightArrowImageView2 = (ImageView) findViewById(R.id.img_right_arrow2);

            TextView webViewTextViewTitle = (TextView) findViewById(R.id.txt_terms);
            webViewTextViewTitle.setText(getString(R.string.TermsOfService));
            TextView webViewTextViewTou = (TextView) findViewById(R.id.txt_terms_accept);
            webViewTextViewTou.setText(getString(R.string.TermsDescription));
            TextView webViewTextViewTitle2 = (TextView) findViewById(R.id.txt_terms2);
            webViewTextViewTitle2.setText(getString(R.string.PrivacyPolicy));
            TextView webViewTextViewPrivacy = (TextView) findViewById(R.id.txt_terms_accept2);
            webViewTextViewPrivacy.setText(getString(R.string.PolicyDescription));

            // Declared final so the click listeners below can scroll it.
            final ScrollView scroll = (ScrollView) findViewById(R.id.scroll_intro);

            // Each row works as a toggle through its selected state. Selecting it sets the flag to
            // 1, clearing it sets 0, and the button state is refreshed each time.
            layoutAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read before it is flipped at the end, so the branch acts on the
                    // previous state.
                    boolean selected = v.isSelected();
                    if (selected) {
                        setTermsChecked(0);
                        updateAcceptButton();
                    } else {
                        setTermsChecked(1);
                        updateAcceptButton();
                        // The scroll is posted so it runs after the current layout pass, bringing
                        // the accept button into view.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.fullScroll(scroll.FOCUS_DOWN);
                            }
                        });
                    }
                    // Flipping the view's selected state last keeps it in step with the flag set
                    // above.
                    v.setSelected(!selected);
                }
            });
            // Same toggle logic as the terms row, but for policyChecked.
            layoutAgree2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = v.isSelected();
                    if (selected) {
                        setPolicyChecked(0);
                        updateAcceptButton();
                    } else {
                        setPolicyChecked(1);
                        updateAcceptButton();
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.fullScroll(scroll.FOCUS_DOWN);
                            }
                        });
                    }
                    v.setSelected(!selected);
                }
            });
            // Both arrows open TOUorPrivacyActivity with a page address that includes the stored
            // language tag and a screen title.
            rightArrowImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(IntroActivity.this, TOUorPrivacyActivity.class);
                    // The language tag saved in onCreate, such as "zh-Hans-CN", becomes a path
                    // segment of the page address.
                    i.putExtra("url", "http://www.terms-host.example/" + prefs.getSessionRepository().getLanguageTag() + "/mtou.htm");
                    i.putExtra("title", getString(R.string.TermsOfService));
                    startActivity(i);
                }
            });
            rightArrowImageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(IntroActivity.this, TOUorPrivacyActivity.class);
                    i.putExtra("url", "http://www.terms-host.example/" + prefs.getSessionRepository().getLanguageTag() + "/mprivacy.htm");
                    i.putExtra("title", getString(R.string.PrivacyPolicy));
                    startActivity(i);
                }
            });
            // The label joins the two localized strings with " & ".
            acceptButton.setText(getString(R.string.Accept) + " & " + getString(R.string.Continue));
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Even when the button is enabled, both flags are checked again here, and a
                    // toast names the first agreement still missing.
                    if (termsChecked != 1) {
                        Toast.makeText(IntroActivity.this, getString(R.string.TermsDescription), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (policyChecked != 1) {
                        Toast.makeText(IntroActivity.this, getString(R.string.PolicyDescription), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A null result means no permissions are needed, so the handler goes straight
                    // on to navigation.
                    String[] permissions = getRequiredPermissions();

                    // When permissions are missing, navigation waits for
                    // onRequestPermissionsResult. permissionRequested tells that callback to
                    // navigate directly rather than run IntroAsync.
                    if (permissions != null && !RootActivity.hasPermissions(IntroActivity.this, permissions)) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(IntroActivity.this, permissions, 5000);
                        return;
                    }

                    Intent i = null;
                    prepareNextScreen();

                    // Uses the same routing as the permission callback, so granting permissions
                    // and accepting with permissions already held end on the same screen.
                    if ((loginMode.equals("auto") && prefs.isStoreVersionSet()) || loginMode.equals("false")) {
                        // Go to MainActivity or LoginActivity depending on the package
                        if (getPackageName().equals("com.lorletra.proptt") || getPackageName().equals("com.lorletra.proptt.embedded")) {
                            i = new Intent(IntroActivity.this, MainActivity.class);
                            i.putExtras(getIntent());
                        } else {
                            // Go to LoginActivity
                            logger.log("USR", "IntroActivity,setupUI," + loginMode + ":" + prefs.isStoreVersionSet() + ",startActivity LoginActivity");
                            i = new Intent(IntroActivity.this, LoginActivity.class);
                        }
                        startActivity(i);
                    } else {
                        logger.log("USR", "IntroActivity,setupUI," + loginMode + ":" + prefs.isStoreVersionSet() + ",startActivity LoginActivity");
                        i = new Intent(IntroActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                    finish(); // accept & continue
                }
            });
        } else { // Otherwise check the permissions and start IntroAsync
            // Outside the agreement path, the second logo is hidden if it exists in the layout.
            logo2View = (ImageView) findViewById(R.id.img_logo2);
            if (logo2View != null) {
                logo2View.setVisibility(View.GONE);
            }
            // A null result means no permissions are needed, so IntroAsync starts at once.
            String[] permissions = getRequiredPermissions();
            // A new task is created each time, because one AsyncTask instance can be executed only
            // once.
            if (permissions == null) {
                introTask = new IntroAsync();
                introTask.execute();
            } else {
                // When permissions are missing, only the request is made here. IntroAsync starts
                // later from onRequestPermissionsResult, and only if introTask already exists.
                if (!RootActivity.hasPermissions(this, permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, 5000);
                } else {
                    introTask = new IntroAsync();
                    introTask.execute();
                }
            }
        }
    }
}
