/*
 * Builder for launching FilePickerActivity: call with() and setRequestCode() before start().
 */
package picker;

import android.app.Activity;
import android.content.Intent;

import com.lorletra.proptt.filepicker.ui.FilePickerActivity;

/**
 * Opens the app's file browser for a result. The chosen file comes back to the activity's
 * onActivityResult as "result_file_path" (String) and "result_file_size" (long).
 */
public class FilePicker {

    private Activity activity;
    private int requestCode;

    public FilePicker with(Activity activity) {
        this.activity = activity;
        return this;
    }

    public FilePicker setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * requestCode is 0 unless set; without with() the activity is null and this throws a
     * NullPointerException.
     */
    public void start() {
        activity.startActivityForResult(new Intent(activity, FilePickerActivity.class), requestCode);
    }
}
