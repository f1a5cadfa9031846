/*
 * Expands or collapses the group of login option rows when the option header is tapped, using the
 * login row's visibility as the open or closed state and swapping the arrow icon to match. On
 * expanding with SSAID in use, it shows the device's Android ID and attaches SsaidTouchListener
 * and SsaidLongClickListener, which reach the adapter and the captured id through this object to
 * copy that id to the clipboard.
 */
package app.adapter;

import android.os.Build;
import android.view.View;

import com.lorletra.proptt.R;

class SecureSettingToggleListener implements View.OnClickListener {

    final String androidId;
    final ServerSettingAdapter.SecureSettingViewHolder holder;
    final ServerSettingAdapter adapter;

    SecureSettingToggleListener(ServerSettingAdapter adapter, ServerSettingAdapter.SecureSettingViewHolder holder, String androidId) {

        this.adapter = adapter;
        this.holder = holder;
        this.androidId = androidId;
    }

    @Override
    public void onClick(View v) {

        if(holder.loginLayout.getVisibility() == View.VISIBLE) {
            holder.loginLayout.setVisibility(View.GONE);
            holder.ssaidLayout.setVisibility(View.GONE);
            holder.imeiLayout.setVisibility(View.GONE);
            holder.mobileOnlyLayout.setVisibility(View.GONE);
            holder.deviceLoginLayout.setVisibility(View.GONE);
            holder.phoneNumberLayout.setVisibility(View.GONE);
            holder.loginOptionImg.setImageResource(R.drawable.icon_arrow_down);
        }else {
            holder.loginLayout.setVisibility(View.VISIBLE);
            holder.ssaidLayout.setVisibility(View.VISIBLE);
            // The IMEI row is shown only on API level 28 or lower; on newer levels it keeps
            // whatever visibility it already had, which after a collapse is gone.
            if (Build.VERSION.SDK_INT <= 28)
            {
                holder.imeiLayout.setVisibility(View.VISIBLE);
            }
            holder.mobileOnlyLayout.setVisibility(View.VISIBLE);
            holder.deviceLoginLayout.setVisibility(View.VISIBLE);
            holder.phoneNumberLayout.setVisibility(View.VISIBLE);
            holder.loginOptionImg.setImageResource(R.drawable.icon_arrow_up);


            if(adapter.settings.usesSsaid()) {
                holder.ssaidText.setVisibility(View.VISIBLE);
                holder.ssaidText.setText("SSAID : " + androidId);
                SsaidTouchListener touchListener = new SsaidTouchListener(this);
                holder.ssaidLayout.setOnTouchListener(touchListener);
                SsaidLongClickListener longClickListener = new SsaidLongClickListener(this);
                holder.ssaidLayout.setOnLongClickListener(longClickListener);
                // Returning here keeps the SSAID text visible; every other path, collapsing or
                // expanding without SSAID, falls through and hides it.
                return;
            }

        }
        holder.ssaidText.setVisibility(View.GONE);
    }
}
