/*
 * Shows one bitmap at full size, with a close button. The bitmap and the close listener are plain
 * fields that are read only in onCreateView. For that reason setBitmap and setOnCloseClick must
 * run before the view is created, and later changes do not reach a view that already exists.
 */
package com.lorletra.proptt.wearable.ui.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorletra.proptt.wearable.R;

/**
 * Show detailed image
 */
public class ImageDetailFragment extends Fragment {
    private View.OnClickListener onCloseClick;
    private Bitmap bitmap;    // image bitmap

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_detail, container, false);

        // Set image bitmap to image view
        ImageView imgDetail = view.findViewById(R.id.img_detail);
        // A null bitmap leaves the image view empty.
        imgDetail.setImageBitmap(bitmap);

        // press 'x' button
        view.findViewById(R.id.btn_close).setOnClickListener(onCloseClick);

        return view;
    }

    /**
     * Get Bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Set Bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // Takes effect only the next time onCreateView runs.
        this.bitmap = bitmap;
    }

    /**
     * Set callback for click close button
     */
    public void setOnCloseClick(View.OnClickListener onCloseClick) {
        this.onCloseClick = onCloseClick;
    }
}
