/*
 * Closes the adapter's shared phone-number notice without touching the setting, so declining
 * leaves phone-number login as it was.
 */
package app.adapter;

import android.view.View;

class PhoneNumberCancelListener implements View.OnClickListener {

    final PhoneNumberClickListener clickListener;
    PhoneNumberCancelListener(PhoneNumberClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // The null check covers a press arriving when no dialog is stored.
        if(clickListener.adapter.dialog != null) {
            clickListener.adapter.dialog.dismiss();
        }

    }
}
