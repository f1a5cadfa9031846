/*
 * Handles taps on the phone-number row of the secure settings: switching the option off happens at
 * once, while switching it on first shows an OK/Cancel notice whose buttons finish or abandon the
 * change. The dialog is kept in the adapter's shared dialog field, and PhoneNumberOkListener and
 * PhoneNumberCancelListener each hold this listener to reach the adapter, the holder and that
 * dialog.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.R;

class PhoneNumberClickListener implements View.OnClickListener {
    final ServerSettingAdapter.SecureSettingViewHolder holder;
    final ServerSettingAdapter adapter;

    PhoneNumberClickListener(ServerSettingAdapter adapter, ServerSettingAdapter.SecureSettingViewHolder holder){
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {


        // Turning off: the check and the setting go from true to false. Device login then loses
        // its last backing method unless SSAID or IMEI is still checked; the phone-number check
        // need not be tested because it was just cleared. Nothing re-enables device login here,
        // since removing a method cannot make it newly available.
        if(adapter.settings.usesPhoneNumber() == true) {
            holder.phoneNumberCheck.setSelected(!adapter.settings.usesPhoneNumber());
            adapter.settings.setUsePhoneNumber(!adapter.settings.usesPhoneNumber());

            if(!holder.ssaidCheck.isSelected() && !holder.imeiCheck.isSelected()) {
                holder.deviceLoginCheck.setSelected(false);
                adapter.settings.setUseDeviceLogin(false);

                holder.deviceLoginLayout.setEnabled(false);
                holder.deviceLoginLayout.setAlpha(0.5f);
            }

        }else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(adapter.context);
            View customView = adapter.inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
            ((TextView)customView.findViewById(R.id.dialog_title)).setText(adapter.context.getString(R.string.Notices));

            ((TextView)customView.findViewById(R.id.dialog_content)).setText(adapter.context.getString(R.string.PhoneNumberNotice));
            TextView okButton = (TextView) customView.findViewById(R.id.txt_cancel_button);
            okButton.setText(adapter.context.getString(R.string.OK));
            okButton.setOnClickListener(new PhoneNumberOkListener(this));

            TextView cancelButton = (TextView) customView.findViewById(R.id.txt_delete_button);
            cancelButton.setText(adapter.context.getString(R.string.Cancel));
            cancelButton.setOnClickListener(new PhoneNumberCancelListener(this));

            builder.setView(customView);

            // Only one dialog is tracked at a time; an older one, such as a server-test result, is
            // dismissed before the new one takes its place in the field.
            if(adapter.dialog != null) {
                adapter.dialog.dismiss();
            }
            adapter.dialog = builder.show();
        }
    }
}
