/*
 * Shows the images of one channel or one-to-one chat room in a swipeable pager and lets the user
 * save the image now on screen to shared storage. onCreate picks the channel or chat room from the
 * launching intent, opens its message cursor, finds the row whose first column equals the
 * "position" extra, and hands that same cursor to ImagePagerAdapter. Each page change moves the
 * cursor and refreshes senderName, filePath and the info bar, so those fields follow the page
 * being shown. The save button checks storage permissions first; when a request is needed,
 * onRequestPermissionsResult calls saveImage once it is granted.
 */
package com.lorletra.proptt.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.proptt.R;

import app.adapter.ImagePagerAdapter;
import app.device.MediaScanner;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model2.DateFormats;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class ChatImageActivity extends RootActivity {
    private ImagePagerAdapter adapter;
    private ViewPager imagePager;
    ImageView backButton;
    TextView fileSizeView;
    TextView saveButton;
    TextView fileTypeView;
    TextView senderView;
    TextView sendTimeView;
    private ProPttChannel channel = null;
    private OneToOneChat chatRoom = null;

    /**
     * senderName and chatRoomId form the first two parts of the saved file's name; only chatRoomId
     * starts as an empty string, and onCreate replaces it with the channel or chat room id.
     */
    private String senderName, chatRoomId = "" ;
    /**
     * Path of the shown image's file, read from cursor column 10; it stays empty when no row
     * matches the requested position, and saveImage uses it both as the cache key and as the copy
     * source.
     */
    private String filePath = "";
    private RelativeLayout imageNumLayout, imageInfoLayout;


    /**
     * Owned by this activity and closed in onDestroy; the same object is given to the pager
     * adapter, so its row position is shared state.
     */
    private Cursor cursor;

    /**
     * Saves the shown image under a name built from chatRoomId, senderName, the current time and
     * filePath's extension. When the preference cache holds a picture for filePath, that bitmap is
     * re-encoded; otherwise the file at filePath is copied byte for byte. On Android 11 and later
     * the data goes through a MediaStore row created pending and released afterwards; on older
     * versions it is written into the configured image folder on external storage and then handed
     * to the media scanner. Successful saves report the location in a dialog.
     */
    private void saveImage()
    {
        if (RootActivity.prefs.hasCachedPicture(filePath))
        {
            Bitmap bitmap = RootActivity.prefs.getCachedPicture(filePath, false);

            // A null bitmap skips saving entirely, with no message shown.
            if ( bitmap != null)
            {
                String fileName = "";
                try
                {
                    // If formatting the current time throws, the timestamp part stays empty: with
                    // chatRoomId 42 and sender Bob the name becomes 42_Bob_ followed directly by
                    // the extension.
                    fileName = DateFormats.getFileNameFormat().format(new Date());
                }
                catch (Exception ignore){};

                // The extension keeps its dot: a path ending in photo.png gives .png, and a path
                // without any dot gives an empty extension.
                int lastIndex = filePath.lastIndexOf(".");

                String ext = "";

                if (lastIndex != -1)
                    ext = filePath.substring(lastIndex);

                // Example: chatRoomId 42, sender Bob and a path ending in photo.png give 42_Bob_,
                // then the formatted current time, then .png.
                String saveFileName = chatRoomId + "_" + senderName + "_" + fileName + ext;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, saveFileName);
                    // the media store takes a concrete type: the bytes written are PNG
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    // IS_PENDING 1 keeps the new row hidden from other apps while the bytes are
                    // written; the later update to 0 publishes it.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    ContentResolver contentResolver = getContentResolver();
                    // The row is created in the primary external volume's images collection, which
                    // places it under Pictures by default, matching the location shown in the
                    // success dialog.
                    Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

                    try {
                        ParcelFileDescriptor pdf = contentResolver.openFileDescriptor(uri,"w",null);

                        if (pdf != null)
                        {
                            ByteArrayOutputStream byteArrayOutputStream;
                            byteArrayOutputStream = new ByteArrayOutputStream();
                            // The bitmap is encoded to PNG in memory first, then the bytes are
                            // streamed to the descriptor in 1024-byte chunks.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                            byte[] byteArray = byteArrayOutputStream.toByteArray();

                            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
                            FileOutputStream fileOutputStream = new FileOutputStream(pdf.getFileDescriptor());

                            byte[] buffer = new byte[1024];
                            int read = 0;

                            while((read = inputStream.read(buffer, 0, buffer.length)) != -1)
                                fileOutputStream.write(buffer, 0, read);

                            fileOutputStream.close();
                            inputStream.close();
                            pdf.close();

                            // This update rewrites the name, type and still-pending flag;
                            // publishing happens in the separate update after the try block.
                            contentResolver.update(uri, values, null, null);
                        }

                        showOkDialogWithContent(null, getApplicationContext().getString(R.string.ImageSaveComplete) + "\n\n" +
                                getApplicationContext().getString(R.string.ImageSaveComplete2) + "/Pictures/" + saveFileName, getApplicationContext().getString(R.string.OK), null);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                        showOkDialogWithContent(null, getApplicationContext().getString(R.string.imageSaveFail), getApplicationContext().getString(R.string.OK), null);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Runs after the try block whether it succeeded or caught an exception, so the
                    // row leaves the pending state either way; clearing first means only
                    // IS_PENDING is changed.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(uri, values, null, null);
                }
                else
                {
                    // Storage root plus the folder name from preferences plus the file name,
                    // concatenated without adding separators, so the folder name has to supply its
                    // own slashes.
                    String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + RootActivity.prefs.getImageFolderName() + saveFileName;
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + RootActivity.prefs.getImageFolderName());

                    // mkdir creates only the last directory level; if a parent is missing, opening
                    // the file below fails with FileNotFoundException and the failure dialog is
                    // shown.
                    if (!dir.exists())
                        dir.mkdir();

                    File file = new File(savePath);
                    FileOutputStream fos = null;

                    try
                    {
                        fos = new FileOutputStream(file);
                        // Here the bitmap is encoded as JPEG at quality 100 straight into the file
                        // stream.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , fos);

                        scanMediaFile(savePath);

                        showOkDialogWithContent(null, getApplicationContext().getString(R.string.ImageSaveComplete) + "\n\n" +
                                getApplicationContext().getString(R.string.ImageSaveComplete2) + savePath, getApplicationContext().getString(R.string.OK), null);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        showOkDialogWithContent(null, getApplicationContext().getString(R.string.imageSaveFail), getApplicationContext().getString(R.string.OK), null);
                    }
                    finally {
                        try {
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
        {
            String strMessage = "";
            String strButton = "";

            // Null here means the cursor row held no path; the failure dialog is shown instead.
            if (filePath != null)
            {
                // Unlike the cached branch, an exception from the date format is not caught here.
                String fileName = DateFormats.getFileNameFormat().format(new Date());
                int lastIndex = filePath.lastIndexOf(".");

                String ext = "";

                if (lastIndex != -1)
                    ext = filePath.substring(lastIndex);

                String saveFileName = chatRoomId + "_" + senderName + "_" + fileName + ext;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, saveFileName);
                    // the media store takes a concrete type: the copied file's, by its extension
                    String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.replace(".", "").toLowerCase());
                    values.put(MediaStore.Images.Media.MIME_TYPE, type != null ? type : "image/jpeg");
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    ContentResolver contentResolver = getContentResolver();
                    Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

                    try {
                        ParcelFileDescriptor pdf = contentResolver.openFileDescriptor(uri,"w",null);

                        if (pdf != null)
                        {
                            // The source file is copied raw in 1024-byte chunks, so the saved
                            // bytes match the file at filePath exactly.
                            FileInputStream inputStream = new FileInputStream(filePath);
                            FileOutputStream fileOutputStream = new FileOutputStream(pdf.getFileDescriptor());

                            byte[] buffer = new byte[1024];
                            int read = 0;

                            while((read = inputStream.read(buffer, 0, buffer.length)) != -1)
                                fileOutputStream.write(buffer, 0, read);

                            inputStream.close();
                            fileOutputStream.close();
                            pdf.close();

                            contentResolver.update(uri, values, null, null);
                        }

                        showOkDialogWithContent(null, getApplicationContext().getString(R.string.ImageSaveComplete) + "\n\n" +
                                getApplicationContext().getString(R.string.ImageSaveComplete2) + "/Pictures/" + saveFileName, getApplicationContext().getString(R.string.OK), null);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // As in the cached branch, the pending flag is cleared after the try whether
                    // the copy succeeded or not.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(uri, values, null, null);

                    // Returns early because this branch already showed its own dialog; falling
                    // through would show the shared dialog below with empty text.
                    return;
                }
                else
                {
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + RootActivity.prefs.getImageFolderName());

                    String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + RootActivity.prefs.getImageFolderName() + saveFileName;

                    if (!dir.exists())
                        dir.mkdir();

                    // copyFile reports nothing back, so the message below is built as soon as it
                    // returns.
                    copyFile(filePath, savePath);
                    scanMediaFile(savePath);

                    strMessage = getApplicationContext().getString(R.string.ImageSaveComplete) + "\n\n" +
                            getApplicationContext().getString(R.string.ImageSaveComplete2) + savePath;
                    strButton = getApplicationContext().getString(R.string.OK);
                }
            }
            else
            {
                strMessage = getApplicationContext().getString(R.string.imageSaveFail);
                strButton = getApplicationContext().getString(R.string.OK);
            }

            showOkDialogWithContent(null, strMessage, strButton, null);
        }
    }
    /**
     * Copies inputPath to outputPath in 1024-byte chunks. Any exception, including a missing
     * source or unwritable target, is printed and swallowed, so callers get no signal of failure
     * and may be left with a partial output file. The finally block closes both streams again;
     * closing an already closed file stream has no further effect.
     */
    public static void copyFile(String inputPath, String outputPath) {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(inputPath);
            fos = new FileOutputStream(outputPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fis.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, read);
            }
            fis.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (fis != null)
                    fis.close();

                if (fos != null)
                    fos.close();

            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Hands one path to the MediaScanner created for the application context; any exception is
     * printed and ignored, so a scan problem does not interrupt a save that already happened.
     */
    private void scanMediaFile(String path)
    {
        MediaScanner ms = MediaScanner.create(getApplicationContext());

        try {
            ms.scanPath(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses strDate with the full format and re-renders only the time of day in the device's
     * current default time zone. On a ParseException it returns an empty string, so callers still
     * get a label, only shorter.
     */
    private String formatDate(String strDate)
    {
        String retTime = "";
        DateFormat format = DateFormats.getFullFormat();
        DateFormat formatGet = DateFormats.getTimeOfDayFormat();
        formatGet.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));

        try {
            retTime = formatGet.format(format.parse(strDate));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return retTime;
    }

    /**
     * Shows or hides the page-number bar and the info bar together, using the page-number bar's
     * current state as the switch; INVISIBLE keeps their space in the layout.
     */
    public void toggleInfoVisibility() {
        try
        {
            if (imageNumLayout.getVisibility() == View.VISIBLE)
            {
                imageNumLayout.setVisibility(View.INVISIBLE);
                imageInfoLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                imageNumLayout.setVisibility(View.VISIBLE);
                imageInfoLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_image);

        Intent intent = getIntent();

        // A channel id or a chat room id selects the source; -1 and null are the values when those
        // extras are absent.
        int channelID = intent.getIntExtra("channelID", -1);
        String room_id = getIntent().getStringExtra("chatRoomID");

        // Message id of the image to open first; it is matched against column 0 of the cursor
        // rows, not used as a row index.
        long position = getIntent().getLongExtra("position", -1);

        // The channel wins: when both a channel and a chat room are found, the channel supplies
        // the title, the cursor and chatRoomId.
        channel = prefs.getChannelMap().get(channelID);

        chatRoom = prefs.getOneToOneChats().get(room_id);

        DLog.log(logTag, "channelID : " + channelID + " channel : " + channel + " chatRoomID : " + room_id + " chatRoom : " + chatRoom + " position : " + position);

        TextView titleView = (TextView) findViewById(R.id.text_title);


        imagePager = (ViewPager) findViewById(R.id.image_pager);

        backButton = (ImageView)findViewById(R.id.back);
        fileSizeView = (TextView)findViewById(R.id.fileSize);
        saveButton = (TextView)findViewById(R.id.save);

        fileTypeView = (TextView)findViewById(R.id.fileType);
        senderView = (TextView)findViewById(R.id.sender);
        sendTimeView = (TextView)findViewById(R.id.sendTime);

        imageNumLayout = (RelativeLayout)findViewById(R.id.imageNum);
        imageInfoLayout = (RelativeLayout)findViewById(R.id.imageInfo);


        if(channel != null){
            String cTitle = channel.getDisplayName();
            titleView.setText(cTitle);
        }
        else if (chatRoom != null){
            String crName = chatRoom.getChatRoomName();
            titleView.setText(crName);
        }

        Bundle extras = getIntent().getExtras();
        String suffix = extras.getString("suffix"); //파일 타입
        // getLong yields 0 when the extra is missing, which displays as 0 B.
        Long fileSize = extras.getLong("fileSize");
        senderName = extras.getString("userName");

        String dateValue = extras.getString("sendTime");



        // Integer division truncates: 3,500,000 bytes exceeds 2,097,152 and shows 3 MB; 5,000
        // bytes exceeds 2,048 and shows 4 KB; exactly 2,048 bytes stays in bytes and shows 2048 B.
        if (fileSize > 1024 * 1024 * 2)
            fileSizeView.setText(fileSize / (1024 * 1024) + " MB");
        else if (fileSize > 1024 * 2)
            fileSizeView.setText(fileSize / 1024 + " KB");
        else
            fileSizeView.setText(fileSize + " B");


        // The first display uses the extras unchanged; page changes later rewrite these views from
        // cursor columns with a leading space and a reformatted time.
        fileTypeView.setText(suffix);
        senderView.setText(senderName);
        sendTimeView.setText(dateValue);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Android 13 and later check READ_MEDIA_IMAGES; Android 6 through 12 check the
                // read and write storage permissions; older versions save without a runtime check.
                // Each request returns early, and onRequestPermissionsResult calls saveImage when
                // the matching code is granted.
                int ver = Build.VERSION.SDK_INT;

                if (ver >= Build.VERSION_CODES.TIRAMISU)
                {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(ChatImageActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(ChatImageActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES},
                                7003);
                        return;
                    }
                }
                else if (ver >= Build.VERSION_CODES.M)
                {
                    // Both permissions are requested together, under code 7001, only when neither
                    // is granted; otherwise the two checks below request whichever one is still
                    // missing, one at a time.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(ChatImageActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            && androidx.core.content.ContextCompat.checkSelfPermission(ChatImageActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(ChatImageActivity.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                7001);
                        return;
                    }
                    else
                    {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(ChatImageActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(ChatImageActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    7002);
                            return;
                        }

                        if (androidx.core.content.ContextCompat.checkSelfPermission(ChatImageActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)
                        {
                            // Code 7003 is shared with the READ_MEDIA_IMAGES request; both are
                            // single-permission requests checked the same way in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(ChatImageActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    7003);
                            return;
                        }

                    }
                }

                saveImage();
            }
        });

        if (channel != null)
        {
            cursor = channel.queryChatMessages();
            // chatRoomId is the numeric channel id as a string for channels and the chat room's
            // own id otherwise; it prefixes the saved file name.
            chatRoomId = channel.getChannelId() + "";
        }
        else if (chatRoom != null)
        {
            cursor = chatRoom.getNoticeCursor();
            chatRoomId = chatRoom.getChatRoomId();
        }

        if (cursor != null)
        {
            int findPosition = -1;

            // Walks from the last row backwards and stops at the first row whose column 0 equals
            // position, so with duplicate ids the row nearest the end wins.
            for (boolean move = cursor.moveToLast(); move; move = cursor.moveToPrevious())
            {
                if (cursor.getLong(0) == position) {
                    findPosition = cursor.getPosition();
                    break;
                }

            }

            // When no row matched, findPosition stays -1, moveToPosition(-1) returns false, and
            // the pager is left without an adapter while filePath stays empty.
            if (cursor.moveToPosition(findPosition)) {
                filePath = cursor.getString(10);

                DLog.log(logTag, "cursor count : " + cursor.getCount() + " findPosition : " + findPosition);
                adapter = new ImagePagerAdapter(this, cursor);
                imagePager.setAdapter(adapter);
                // Page index and cursor row index are used interchangeably here and in
                // onPageSelected.
                imagePager.setCurrentItem(findPosition);
            }
        }

        imagePager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from intercepting the gesture so horizontal swipes reach the
                // pager; returning false lets the pager still handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Called with the newly shown page; refreshes the info bar from that row
            @Override
            public void onPageSelected(int position) {
                // Moving the shared cursor here also changes the row position the adapter's cursor
                // holds, and the fields read below become the ones saveImage uses for the next
                // save.
                cursor.moveToPosition(position);

                // Columns 7, 8, 10 and 12 are read as sender, send time, file path and file size;
                // a null path would throw at lastIndexOf below.
                senderName = cursor.getString(7);

                String time = cursor.getString(8);

                filePath = cursor.getString(10);
                Long fileSize = cursor.getLong(12);

                int lastIndex = filePath.lastIndexOf(".");

                String ext = "";
                if (lastIndex != -1)
                    ext = filePath.substring(lastIndex + 1);

                // Keeps the first 11 characters of the stored time and appends the reformatted
                // time of day; the stored string needs at least 11 characters or substring throws.
                String timeOfDay = time.substring(0, 11) + formatDate(time);

                if (fileSize > 1024 * 1024 * 2)
                    fileSizeView.setText(fileSize / (1024 * 1024) + " MB");
                else if (fileSize > 1024 * 2)
                    fileSizeView.setText(fileSize / 1024 + " KB");
                else
                    fileSizeView.setText(fileSize + " B");


                fileTypeView.setText(" " + ext);
                senderView.setText(" " + senderName);

                sendTimeView.setText(" " + timeOfDay);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closed only here, once the activity is gone, since the adapter was given this same
        // cursor.
        if (cursor != null)
            cursor.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {

        // The grant check depends on the request code: 7001 needs both results granted, 7002 and
        // 7003 need the single result granted. Unknown codes, empty results from an interrupted
        // request or any denial leave the flag false and nothing happens.
        boolean permissionGetSuccess = false;

        if (requestCode == 7001){
            permissionGetSuccess = grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED;

        } else if (requestCode == 7002){
            permissionGetSuccess = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        } else if (requestCode == 7003) {
            permissionGetSuccess = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }

        if (permissionGetSuccess) {
            saveImage();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

}
