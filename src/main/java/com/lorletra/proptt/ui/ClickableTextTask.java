/*
 * Runnable that shows MainActivity's loading frame and puts the given text in the channel-one
 * title. When the channel's playback title is non-empty, it shows the location pin and turns the
 * whole title into a white link backed by ClickableLinkSpan. Otherwise it hides the pin. Any
 * exception along the way is caught and dropped, so a failure partway leaves whatever was already
 * set on screen.
 */
package com.lorletra.proptt.ui;

import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.lorletra.proptt.R;

import app.model.ProPttChannel;

class ClickableTextTask implements Runnable {
    final MainActivity activity;
    final String text;
    final ProPttChannel channel;

    ClickableTextTask(MainActivity activity, String text, ProPttChannel channel) {
        this.activity = activity;
        this.text = text;
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            this.activity.loadingFrame.setVisibility(View.VISIBLE);
            this.activity.channelOneTitle.setText(this.text);
            ClickableLinkSpan linkSpan = new ClickableLinkSpan(this);
            // A null channel throws here, and the catch leaves the loading frame visible and the
            // title text already set.
            if (!"".equals(this.channel.getPlaybackTitle())) {
                this.activity.locationPinImage.setVisibility(View.VISIBLE);
                // LinkMovementMethod routes taps on the title to the span's onClick, and a
                // movement method makes the TextView keep its text as Spannable, which the later
                // cast relies on.
                this.activity.channelOneTitle.setMovementMethod(LinkMovementMethod.getInstance());
                // The theme-aware getColor exists from API 23 (M); older releases fall back to the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.activity.channelOneTitle.setLinkTextColor(this.activity.getResources().getColor(R.color.white, this.activity.getTheme()));
                } else {
                    this.activity.channelOneTitle.setLinkTextColor(this.activity.getResources().getColor(R.color.white));
                }
                ((Spannable) this.activity.channelOneTitle.getText()).setSpan(linkSpan, 0, this.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                this.activity.locationPinImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
