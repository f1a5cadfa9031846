/*
 * A FrameLayout with no behaviour of its own; it only marks the place in a layout where a remote
 * stream's render view gets hosted.
 */
package com.lorletra.propttsdk.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container for a remote video stream. VideoPlayer puts the render view (a TextureView or a
 * GLVideoView) inside it and removes it again when playback detaches.
 */
public class VideoView extends FrameLayout {

    /**
     * Constructor for creating the container in code.
     */
    public VideoView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from a layout.
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
