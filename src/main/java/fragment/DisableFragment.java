/*
 * A DialogFragment whose Retry and Logout buttons run listeners supplied by its host. The retry
 * button's enabled state lives in a field, so it is not lost when the view is destroyed and
 * recreated.
 */
package fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lorletra.proptt.R;

/**
 * Shown while the app has lost its server session: a message with Retry and Logout. The two
 * listeners are set by the screen that shows it, before show().
 */
public class DisableFragment extends DialogFragment {

    private View.OnClickListener retryListener;
    private View.OnClickListener logoutListener;
    private Button retryButton;
    /**
     * Starts true and is applied to the button each time onCreateView builds the view.
     */
    private boolean retryEnabled = true;

    public void setOnRetryListener(View.OnClickListener listener) {
        this.retryListener = listener;
    }

    public void setOnLogoutListener(View.OnClickListener listener) {
        this.logoutListener = listener;
    }

    /**
     * May be called before the view exists; the state is applied when it is created.
     */
    public void setRetryEnabled(boolean enabled) {
        retryEnabled = enabled;
        if (retryButton != null) {
            retryButton.setEnabled(enabled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The no-title feature must be requested before the dialog's content is set, which is
            // why it happens here. getDialog() is null when the fragment is not shown as a dialog.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.fragment_disable, container, false);
        retryButton = (Button) view.findViewById(R.id.btn_retry);
        retryButton.setEnabled(retryEnabled);
        // The listeners are read only here, so setting them after the view exists does not reach
        // the buttons until the view is recreated.
        retryButton.setOnClickListener(retryListener);
        view.findViewById(R.id.btn_logout).setOnClickListener(logoutListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference means setRetryEnabled then updates only the field, not a detached
        // button.
        retryButton = null;
        super.onDestroyView();
    }
}
