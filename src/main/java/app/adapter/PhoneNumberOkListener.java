/*
 * Confirms the phone-number notice: flips the setting (normally off to on) and its check,
 * recomputes whether device login still has SSAID, IMEI or phone number behind it, and closes the
 * shared dialog.
 */
package app.adapter;

import android.view.View;

class PhoneNumberOkListener implements View.OnClickListener {

    final PhoneNumberClickListener clickListener;


    PhoneNumberOkListener(PhoneNumberClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // The check is set from the old value before the setting flips, so both end at the same
        // new state.
        clickListener.holder.phoneNumberCheck.setSelected(!clickListener.adapter.settings.usesPhoneNumber());
        clickListener.adapter.settings.setUsePhoneNumber(!clickListener.adapter.settings.usesPhoneNumber());

        // All three unchecked clears device login and dims its row to half alpha; otherwise the
        // row is enabled again.
        if(!clickListener.holder.ssaidCheck.isSelected() && !clickListener.holder.imeiCheck.isSelected()&& !clickListener.holder.phoneNumberCheck.isSelected()) {
            clickListener.holder.deviceLoginCheck.setSelected(false);
            clickListener.adapter.settings.setUseDeviceLogin(false);

            clickListener.holder.deviceLoginLayout.setEnabled(false);
            clickListener.holder.deviceLoginLayout.setAlpha(0.5f);
        }else {
            clickListener.holder.deviceLoginLayout.setEnabled(true);
            clickListener.holder.deviceLoginLayout.setAlpha(1.0f);
        }
        if(clickListener.adapter.dialog != null) {
            clickListener.adapter.dialog.dismiss();
        }
    }
}
