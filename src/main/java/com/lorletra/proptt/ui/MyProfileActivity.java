/*
 * Shows the signed-in user's profile (photo, name, level, status message, presence and language)
 * and lets each item be edited. The photo path runs from a dialog, through runtime permission
 * checks, to the gallery or the camera. Either source ends up in one temporary file whose Uri is
 * kept in the static captureUri. A crop step writes back to that same Uri, and the cropped image
 * is then decoded, shown, cached, compressed and uploaded. The other rows start sub-activities
 * under distinct request codes, and onActivityResult routes each result back to the matching text
 * view. Because the handler reads captureUri, it must be set before every camera, gallery or crop
 * launch.
 */
package com.lorletra.proptt.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.SessionRepository2;
import app.model2.PTTRepository2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.app.ActivityCompat;

import app.util2.MediaUtil;

/**
 * Uses prefs, networkManager, connectionHelper, logTag and showLogoutDialog, none of which are
 * declared here, so they are inherited through RootActivity.
 */
public class MyProfileActivity extends RootActivity {
    /**
     * These codes are private final ints with constant initializers, which makes them compile-time
     * constants and lets onActivityResult use them as case labels; they must stay distinct,
     * because the switch routes by value alone.
     */
    private final int cameraRequestCode = 3001;
    private final int pickImageRequestCode = 3002;
    private final int cropRequestCode = 3003;
    private final int userNameRequestCode = 3004;
    private final int statusMessageRequestCode = 3005;
    private final int connectionStatusRequestCode = 3006;
    private final int languageRequestCode = 3007;
    private View actionBarView;
    private AlertDialog.Builder pictureDialogBuilder;
    private Dialog pictureDialog;
    private ImageView profileImage;
    private ImageView pictureRegisterImage;
    private SessionRepository2 userInfo;
    private View userNameButton;
    private View userLevelButton;
    private TextView nameText;
    private TextView levelText;
    /**
     * Static, so the Uri outlives this instance within the process. The handler for the camera,
     * gallery and crop results reads whatever value was stored before the launch.
     */
    private static Uri captureUri;
    private View connectionStatusButton;
    private TextView connectionStatusText;
    private View languageChoiceButton;
    private TextView languageText;
    private View logoutButton;
    private View emptyButton;
    private View statusMessageButton;
    private TextView statusMessageText;

    /**
     * Holds 1 for online and 2 for busy. It stays 0 when the stored presence is neither of those,
     * and it is passed as-is to the connection status screen.
     */
    private int connectionStatus;
    /**
     * Read from the launching intent, where 1 selects the back-arrow action bar and any other
     * value, including a missing extra (0), selects home mode.
     */
    private int fromSetting;

    /**
     * Raw map from a locale tag to its display name, filled from the bundled JSON asset; lookups
     * that miss return null.
     */
    private Map languageMap;


    /**
     * Copies until read reports end of stream (-1). Returns false on any IOException and true
     * otherwise, and closes only the output side.
     */
    private static boolean copyStream(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                // Testing >= 0 instead of > 0 keeps looping on a zero-byte read, so only -1 ends
                // the copy.
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Closing in finally releases the file handle even when a write fails; an
                // IOException from close itself reaches the catch and yields false.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Always uses the fixed name tmp_crop.jpg, so every capture or pick overwrites the previous
     * temporary image. From API 30 it sits in the app's external cache directory; earlier versions
     * use a folder under the external storage root, created on demand.
     */
    private File createTempCropFile(){
        File outFile = null;

        // The N and pre-N branches below build the same file; the N branch only adds a log line.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // 30
            outFile = new File(getExternalCacheDir(), ("tmp_crop.jpg" ));
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24
            File fl = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2");
            if( !fl.exists() )
                fl.mkdir();

            DLog.log( logTag , "=================> Environment.getExternalStorageDirectory().getAbsoluteFile() : " + Environment.getExternalStorageDirectory().getAbsoluteFile() );
            outFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2", "tmp_crop.jpg");
        } else {
            File fl = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2");
            if( !fl.exists() )
                fl.mkdir();

            outFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2", "tmp_crop.jpg");
        }

        return outFile;
    }
    private Uri toUri(File file){
        Uri uri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // 30
            uri = FileProvider.getUriForFile(this, "com.lorletra.proptt.fileprovider", file );
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24
            uri = FileProvider.getUriForFile(this, "com.lorletra.proptt.fileprovider", file );
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }
    /**
     * Clears the view and the cache before the network call, so a throw from updatePhoto still
     * leaves the photo removed locally. The call passes 0, 0 and no bytes, where the upload passes
     * 2 and the byte count.
     */
    private void clearProfilePhoto() {

        try {

            profileImage.setImageBitmap(null);
            prefs.removeCachedImage(userInfo.getUserId());
            networkManager.updatePhoto(userInfo.getUserId(), 0, 0, null );

            if (pictureDialog != null) {

                pictureDialog.dismiss();
                pictureDialog = null;
            }

        } catch(Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Picks from the image directory MIME type, and the result returns under pickImageRequestCode.
     * When no activity can handle the pick, startActivityForResult throws, and the catch shows a
     * toast instead.
     */
    private void openGallery() {

        try{
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, pickImageRequestCode);
        } catch (Exception e){
            e.getStackTrace();
            Toast.makeText(this, R.string.ErrorVideoShareAnnouncer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the temporary file and stores its Uri in captureUri before launching, because
     * EXTRA_OUTPUT makes the camera write the full image there and the result handler finds it
     * only through that field.
     */
    public void openCamera() {
        try{
            PackageManager packageManager = getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureUri = toUri(createTempCropFile());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // Lists every activity that could answer the capture intent. Each one is
                    // granted read and write access to the content Uri, since the camera app must
                    // write into a file this app owns; a failure here is logged, and the camera is
                    // still launched.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent,  PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                startActivityForResult(intent, cameraRequestCode);
            } else {
                Toast.makeText(this, R.string.ErrorVideoShareAnnouncer, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.getStackTrace();
             Toast.makeText(this, R.string.ErrorVideoShareAnnouncer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses the picture dialog before checking the result code, so a cancelled pick or capture
     * also closes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pictureDialog != null) {

            pictureDialog.dismiss();
            pictureDialog = null;
        }
        // A cancelled result changes nothing; captureUri keeps the Uri it was given before the
        // launch.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            // The photo is already at captureUri, so the returned data is not read. The crop is
            // pointed at the same Uri as both input and EXTRA_OUTPUT, which makes it overwrite the
            // capture in place.
            case cameraRequestCode:
                try {
                    // If no activity handles this action, the exception is printed and the photo
                    // flow ends without changing the profile image.
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.setDataAndType(captureUri, "image/*");
                    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Requests a square 320 by 320 output with a 1:1 selection; scale lets the
                    // crop enlarge a smaller selection to that size.
                    cropIntent.putExtra("outputX", 320);
                    cropIntent.putExtra("outputY", 320);
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("scale", true);
                    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    startActivityForResult(cropIntent, cropRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The picked image is copied into the temporary crop file so that the crop reads and
            // writes a file this app controls. Example: picking a photo from a content provider
            // streams its bytes into tmp_crop.jpg, and the crop then edits that copy.
            case pickImageRequestCode:

                try{
                    captureUri = data.getData();
                    // A non-null path means MediaUtil resolved the Uri to a readable file;
                    // otherwise the bytes are read through the ContentResolver.
                    String path = MediaUtil.getFilePath(this,captureUri);

                    InputStream in = null;

                    if (path == null) {

                        in = getApplicationContext().getContentResolver().openInputStream(captureUri);
                    } else {

                        File f = new File(path);
                        in = new FileInputStream(f);
                    }

                    // captureUri is reassigned to the copy's Uri before the crop is launched, so
                    // the crop result handler decodes the copy and not the original pick. The copy
                    // finishes before the crop starts, because copyStream runs synchronously here.
                    File outFile = createTempCropFile();
                    captureUri = toUri(outFile);
                    copyStream(in, outFile);

                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.setDataAndType(captureUri, "image/*");
                    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    cropIntent.putExtra("outputX", 320);
                    cropIntent.putExtra("outputY", 320);
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("scale", true);
                    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    startActivityForResult(cropIntent, cropRequestCode);

                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            // Decodes whatever the crop wrote to captureUri. Nothing happens when the field is
            // null, for example when the process restarted after the launch and the static was
            // reset.
            case cropRequestCode:
                try {

                    Bitmap bitmap = null;

                    if (captureUri != null) {

                        String filePath = captureUri.getPath();

                        // From API 24 the Uri is a content Uri, so it is decoded through the
                        // ContentResolver. Earlier versions hold a file Uri, whose getPath is a
                        // real filesystem path for decodeFile.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 24 이상
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),  captureUri);

                            } catch (IOException e) {

                                e.printStackTrace();
                            }

                        } else {
                            bitmap = BitmapFactory.decodeFile(filePath);
                        }

                        // The decoded crop is shown and cached at full quality before the smaller
                        // upload copy is made.
                        profileImage.setImageBitmap(bitmap);

                        prefs.cacheImage(userInfo.getUserId(), bitmap, false);

                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                        bitmapOptions.inSampleSize = 4;

                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG quality 10 out of 100 keeps the upload small at a heavy cost in
                        // detail. The resulting array and its length are sent together; for
                        // example, a 6,000-byte array passes 6000 as the length.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);

                        byte[] bytes = baos.toByteArray();

                        try {

                            // This catch is separate from the outer one, so a failed upload still
                            // reaches the temporary-file cleanup below.
                            networkManager.updatePhoto(userInfo.getUserId(), 2, bytes.length, bytes );

                        } catch (Exception e) {


                            e.getStackTrace();
                        }

                        // Deletes the file only when the Uri's path names one that exists;
                        // otherwise the temporary image is left in place.
                        File file = new File(captureUri.getPath());

                        if (file.exists()) {

                            file.delete();

                        }


                    }
                } catch (Exception e) {

                    e.getStackTrace();
                }
                break;
            // Shows the name returned by the edit screen, then asks connectionHelper, when one is
            // set, to push the profile change. That push runs even if no data came back.
            case userNameRequestCode:
                try {
                    if (data != null)
                        nameText.setText(data.getStringExtra("UserName"));

                    if(connectionHelper != null){
                        connectionHelper.sendProfileUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Only the label is updated here; unlike the name and presence branches, no profile
            // update is sent.
            case statusMessageRequestCode:
                if (data != null)
                    try {

                        statusMessageText.setText(data.getStringExtra("StatusMessage"));

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                break;
            case connectionStatusRequestCode:
                try {
                    if (data != null) {
                        // A missing extra reads as 0. Only 1 means online, so 0, 2 or any other
                        // value is shown as busy and stored as 2. Example: a result carrying 3
                        // sets the text to Busy and connectionStatus to 2.
                        int cs = data.getIntExtra("ConnectionStatus", 0);

                        if (cs == 1) {
                            connectionStatusText.setText(getString(R.string.Online));
                            connectionStatus = 1;
                        } else {
                            connectionStatusText.setText(getString(R.string.Busy));
                            connectionStatus = 2;
                        }
                    }
					
					 // Sends the presence change even when the result carried no data.
					 if(connectionHelper != null){
                        connectionHelper.sendProfileUpdate();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                break;
            case languageRequestCode:
                if (data != null)
                    try {
                        // A locale missing from languageMap makes get return null and toString
                        // throw. The catch then runs before setLanguageTag, so both the label and
                        // the stored tag stay unchanged.
                        String language = languageMap.get(data.getStringExtra("locale")).toString();

                        languageText.setText(language);
                        userInfo.setLanguageTag(data.getStringExtra("locale"));

                    } catch (Exception e) {

                        e.getStackTrace();
                    }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_my_profile);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-open picture dialog so that it is not left attached to a destroyed
        // activity's window.
        super.onDestroy();


        if (pictureDialog != null) {

            pictureDialog.dismiss();
            pictureDialog = null;
        }
    }

    /**
     * Set by initViews: true unless the screen was opened with fromSetting 1. Only in home mode
     * are the logout and empty rows shown.
     */
    private boolean homeMode;

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume when returning from a sub-activity. Resetting the
        // result here therefore always carries the latest name, with -1 equal to RESULT_OK, back
        // to whoever started this screen.
        super.onResume();

        Intent intent = new Intent();
        intent.putExtra("UserName", nameText.getText().toString());
        setResult(-1, intent);
    }

    /**
     * Reads languageList.json from the assets as UTF-8 and joins its lines without separators,
     * which JSON parsing tolerates. Each top-level key is then mapped to its string value. It
     * always returns a map, which is empty when the asset is missing or fails to parse before any
     * entry is added.
     */
    private Map loadLanguageList(Context applicationContext) {
        Map resultMap = new HashMap();
        try {
            AssetManager assetManager = applicationContext.getResources().getAssets();
            BufferedReader reader = null;
            try {
                InputStream is = assetManager.open("languageList.json");

                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                StringBuilder result = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) result.append(line);

                JSONObject jsonObject = new JSONObject(result.toString());

                // Only top-level keys are read, and getString turns each value into a string, so
                // nested objects are not walked.
                Iterator<String> iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    resultMap.put(key, jsonObject.getString(key));
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                try {

                    // When open fails, reader is still null. The resulting exception is caught
                    // just below, so the empty map is still returned.
                    reader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Must run after setContentView. It picks one of two action bars from fromSetting, hides the
     * other, and wires its buttons before loading the user's data into the rows.
     */
    private void initViews() {
        fromSetting = getIntent().getIntExtra("fromSetting", 0);

        if (fromSetting == 1) {
            actionBarView = findViewById(R.id.my_profile_back_action_bar);
            findViewById(R.id.my_profile_home_action_bar).setVisibility(View.GONE);
            View backButton = findViewById(R.id.back_button);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            homeMode = false;
        } else {
            actionBarView = findViewById(R.id.my_profile_home_action_bar);
            findViewById(R.id.my_profile_back_action_bar).setVisibility(View.GONE);

            View homeButton = findViewById(R.id.home_button);

            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires prefs to hold a MainActivity; any other type throws
                    // ClassCastException when the home button is tapped.
                    MainActivity mainActivity = (MainActivity) prefs.getMainActivity();
                    mainActivity.closeLeftDrawer();

                    // finish is delayed 400 ms after the drawer is asked to close, so the two do
                    // not happen in the same frame.
                    actionBarView.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            finish();

                        }

                    }, 400);
                }
            });

            View closeButton2 = findViewById(R.id.close_button2);

            closeButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            homeMode = true;
        }

        pictureRegisterImage = findViewById(R.id.picture_register);
        userNameButton = findViewById(R.id.user_name_input_button);
        userLevelButton = findViewById(R.id.user_level_input_button);
        nameText = userNameButton.findViewById(R.id.txt_my_name);
        levelText = userLevelButton.findViewById(R.id.txt_my_level);
        statusMessageButton = findViewById(R.id.status_message_input_button);
        statusMessageText = statusMessageButton.findViewById(R.id.txt_my_status_message);
        connectionStatusButton = findViewById(R.id.connection_status_button);
        connectionStatusText = connectionStatusButton.findViewById(R.id.txt_connection_status);
        languageChoiceButton = findViewById(R.id.language_choice_button);
        logoutButton = findViewById(R.id.logout_button);
        emptyButton = findViewById(R.id.empty_button);
        profileImage = findViewById(R.id.my_profile_image);
        languageText = findViewById(R.id.text_language);

        // userInfo must be assigned here, because every row filled below reads from it.
        userInfo =  PTTRepository2.getInstance(this).getSessionRepository();

        TextView actionBarTitle = actionBarView.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getResources().getString(R.string.MyProfile));

        // The level row is hidden for a guest, whose level is 0.
        if (!userInfo.isGuest()) {
            userLevelButton.setVisibility(View.VISIBLE);
        } else {
            userLevelButton.setVisibility(View.GONE);
        }

        nameText.setText(prefs.getProfile().getName());
        // Joins level and group, so a level of 3 in group B shows as "3(B)".
        levelText.setText(userInfo.getLevel() + "(" + userInfo.getGroup() + ")");
        statusMessageText.setText(userInfo.getStatusMessage());
        profileImage.setImageBitmap(prefs.getCachedImage(userInfo.getUserId(), true));

        // These are always overridden by the branch below, so the net effect is that both rows are
        // visible only in home mode.
        emptyButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.VISIBLE);
        if (homeMode) {
            emptyButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            emptyButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        }


        // A presence other than online or busy leaves the label at its layout text and
        // connectionStatus at 0.
        switch (userInfo.getPresence()) {
            case PRESENCE_ONLINE:
                connectionStatusText.setText(getString(R.string.Online));
                connectionStatus = 1;
                break;
            case PRESENCE_BUSY:
                connectionStatusText.setText(getString(R.string.Busy));
                connectionStatus = 2;
                break;
            default:
                break;
        }

        // Each tap builds a fresh dialog. The remove button is enabled only when a cached image
        // exists for this user.
        pictureRegisterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureDialogBuilder = new AlertDialog.Builder(MyProfileActivity.this);

                View pictureDialogPopupView = getLayoutInflater().inflate(R.layout.custom_picture_register_dialog, null, false);
                Button removePictureButton = pictureDialogPopupView.findViewById(R.id.picture_delete);

                Bitmap bitmap = prefs.getCachedImage(userInfo.getUserId(), true);

                if (prefs.hasCachedImage(userInfo.getUserId())) {
                    removePictureButton.setEnabled(true);
                } else {
                    removePictureButton.setEnabled(false);
                }

                pictureDialogPopupView.findViewById(R.id.gallery_call).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pictureDialog != null) {

                            pictureDialog.dismiss();
                            pictureDialog = null;
                        }

                        // From API 33 the gallery needs READ_MEDIA_IMAGES; from API 23 to 32 it
                        // needs WRITE_EXTERNAL_STORAGE. When the permission is missing, it is
                        // requested under code 6002 and this tap returns without opening the
                        // gallery. Below API 23 permissions are granted at install, so the gallery
                        // opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
                            if (ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 6002);
                                return;
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if (ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6002);
                                return;
                            }
                        }
                        openGallery();
                    }
                });

                pictureDialogPopupView.findViewById(R.id.take_a_picture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pictureDialog != null) {

                            pictureDialog.dismiss();
                            pictureDialog = null;
                        }


                        // Missing both permissions requests both under 6003; otherwise the one
                        // still missing is requested alone. Example: camera granted but media
                        // denied fails the first test (it uses &&), passes the camera test, and
                        // requests only READ_MEDIA_IMAGES under 6002.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
                            if (ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES }, 6003);
                                    return;
                            }

                            if(ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 6001);
                                return;
                            }

                            if(ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 6002);
                                return;
                            }
                        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Same three-step check as above for API 23 to 32, with
                            // WRITE_EXTERNAL_STORAGE in place of READ_MEDIA_IMAGES; the camera
                            // opens only once both permissions are held.
                            if (ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 6003);
                                    return;
                            }

                            if(ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 6001);
                                return;
                            }

                            if(ContextCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6002);
                                return;
                            }
                        }
                        openCamera();
                    }
                });

                // Closes the dialog before clearing, so clearProfilePhoto finds it already null.
                removePictureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pictureDialog != null) {
                            pictureDialog.dismiss();
                            pictureDialog = null;
                        }

                        clearProfilePhoto();
                    }
                });

                pictureDialogBuilder.setView(pictureDialogPopupView);

                // Any earlier dialog is dismissed so that pictureDialog refers only to the one
                // being shown. show returns that dialog, which lets later handlers dismiss it.
                if (pictureDialog != null) {
                    pictureDialog.dismiss();
                    pictureDialog = null;
                }

                pictureDialog = pictureDialogBuilder.show();
            }
        });

        userNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, UserNameActivity.class);
                // Passes the current label as a CharSequence extra; the edited name returns under
                // the same key, "UserName".
                intent.putExtra("UserName", nameText.getText());

                startActivityForResult(intent, userNameRequestCode);
            }
        });

        statusMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, StatusMessageActivity.class);
                intent.putExtra("StatusMessage", statusMessageText.getText());

                startActivityForResult(intent, statusMessageRequestCode);
            }
        });

        connectionStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, ConnectionStatusActivity.class);
                // Passes 1, 2 or, when presence was neither, 0; the screen's reply is decoded by
                // the connection status branch of onActivityResult.
                intent.putExtra("ConnectionStatus", connectionStatus);

                startActivityForResult(intent, connectionStatusRequestCode);
            }
        });

        languageChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, LanguageActivity.class);
                // Sends the stored tag, and the chosen one returns under the "locale" extra.
                intent.putExtra("Language", userInfo.getLanguageTag());

                startActivityForResult(intent, languageRequestCode);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLogoutDialog();
            }
        });

        // An unknown or null tag makes the lookup return null and toString throw. The catch then
        // leaves the language label at its layout text, while the listeners above are already
        // wired.
        try {
            languageMap = loadLanguageList(this);

            String languageTag = userInfo.getLanguageTag();
            DLog.log(logTag, "language : " + languageTag);

            if (languageMap != null) {
                String language = languageMap.get(languageTag).toString();

                languageText.setText(language);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
