/*
 * Stand-in for the wearable support library's WatchViewStub, written for this build from the
 * watch app's calls (own code, not copied or recalled from the library's source). A FrameLayout
 * that inflates the layout named by its android:layout attribute (as ViewStub's) into itself once
 * it is attached to the window, then tells its listener; one layout for round and square screens.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int layout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only android:layout, whereas the real stub takes separate rectLayout and
        // roundLayout attributes and picks one by the screen's shape.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout});
        layout = a.getResourceId(0, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inflated) {
            inflated = true;
            LayoutInflater.from(getContext()).inflate(layout, this, true);
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }
}
