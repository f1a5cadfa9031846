/*
 * Writes a pattern string to a fixed sysfs LED file through the static write method, opening,
 * writing and closing the file on every call.
 */
package app.device;

import android.text.TextUtils;

import com.lorletra.propttsdk.utils.DLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class LedUtil extends Exception {
    private static File ledFile = new File("/sys/lamp_aw2013/aw2013led");
    private static FileOutputStream ledStream = null;

    public static void write(String blinkPattern) {

        // TextUtils.isEmpty also covers null, so a null or empty pattern is logged and nothing is
        // written.
        if(TextUtils.isEmpty(blinkPattern)) {
            DLog.log("LEDUtil","value can not be empty !");
            return;
        }

        DLog.log("LEDUtil","value= " + blinkPattern);
        try {
            // append is false, so each call replaces the file contents; the bytes come from
            // getBytes with the platform default charset.
            ledStream = new FileOutputStream(ledFile, false);
            BufferedOutputStream bufWriter = new BufferedOutputStream(ledStream);
            byte[] val = blinkPattern.getBytes();
            bufWriter.write(val, 0, val.length);
            bufWriter.flush();
            bufWriter.close();
            ledStream.close();
            ledStream = null;
        } catch (Exception e) {
            // On failure the stream may still be open, so it is closed here and the error is
            // logged rather than thrown.
            if(ledStream != null) {
                try {
                    ledStream.close();
                    ledStream = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            DLog.log("LEDUtil","Exception Occured : Trying to write /sys/lamp_aw2013/aw2013led error : " + e.toString());
        }
    }
}
