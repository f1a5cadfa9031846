/*
 * Builds the dialog by hand in the MyDialog style, with a ProgressBar sized to its content as its
 * only view.
 */
package app.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorletra.proptt.R;

/**
 * A spinner that cannot be cancelled by the user; the screen that shows it dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.addContentView(new ProgressBar(getActivity()), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Set on the fragment, which applies it to the dialog it shows.
        setCancelable(false);
        return dialog;
    }
}
