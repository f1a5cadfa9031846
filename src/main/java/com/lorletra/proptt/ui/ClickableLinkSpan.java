/*
 * Span that ClickableTextTask places over the channel title; a tap opens the map for the task's
 * text, but only when the channel has a playback title.
 */
package com.lorletra.proptt.ui;

import android.text.style.ClickableSpan;
import android.view.View;

class ClickableLinkSpan extends ClickableSpan {
    final ClickableTextTask task;

    ClickableLinkSpan(ClickableTextTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        if (null != this.task.channel && this.task.channel.getPlaybackTitle().length() > 0) {
            this.task.activity.openMap(this.task.text, this.task.channel.getPlaybackTitle());
        }

    }
}
