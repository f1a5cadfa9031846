/*
 * Keeps a TextPaint styled from a TextAppearance and caches the width of text measured with it,
 * measuring again only while the flag d is set. Calling h with a new appearance restyles the
 * paint, marks the width stale and notifies the weakly held b_2 delegate through a() and
 * onStateChange. A font that arrives later also sets d and calls a(), so the delegate can ask f
 * for a fresh width.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class e_2 {

    /**
     * Last measured width, which is valid only while d is false.
     */
    private float c;
    private TextAppearance f;
    private final TextPaint a = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            if (fontResolvedSynchronously) {
                return;
            }
            // A synchronous font result is already applied inside h, which sets d itself, so only
            // fonts that arrive later mark the width stale here.
            e_2.this.d = true;
            b_2 callback = (b_2) e_2.this.e.get();
            if (callback != null) {
                callback.a();
            }
        }

        @Override
        public void onFontRetrievalFailed(int step) {
            e_2.this.d = true;
            b_2 callback = (b_2) e_2.this.e.get();
            if (callback != null) {
                callback.a();
            }
        }
    };

    /**
     * Starts true so the first call to f always measures.
     */
    private boolean d = true;

    /**
     * Every read goes through get() with a null check, because the delegate may already have been
     * collected.
     */
    private WeakReference e = new WeakReference(null);

    public interface b_2 {
        void a();

        int[] getState();

        public boolean onStateChange(int[] state);
    }

    public TextAppearance d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    /**
     * While d is false the argument is ignored: after "abc" is measured, a call with "abcdef"
     * returns the width of "abc" until i(true), h or a late font sets d again.
     */
    public float f(String text) {
        if (!d) {
            return c;
        }
        c = c(text);
        d = false;
        return c;
    }

    private float c(CharSequence text) {
        if (text == null) {
            // A null text measures as zero width.
            return 0f;
        }
        return a.measureText(text, 0, text.length());
    }

    public e_2(b_2 delegate) {
        g(delegate);
    }

    public void g(b_2 callback) {
        this.e = new WeakReference(callback);
    }

    public void h(TextAppearance textAppearance, Context context) {
        if (this.f != textAppearance) {
            this.f = textAppearance;
            if (textAppearance != null) {
                // The delegate's drawable state is copied into the paint between the two updates
                // so that updateDrawState sees the current state.
                textAppearance.updateMeasureState(context, a, b);
                b_2 callback = (b_2) e.get();
                if (callback != null) {
                    a.drawableState = callback.getState();
                }
                textAppearance.updateDrawState(context, a, b);
                d = true;
            }

            // Also runs when the appearance is cleared to null, so the delegate still redraws and
            // refreshes its state.
            b_2 callback = (b_2) e.get();
            if (callback != null) {
                callback.a();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void i(boolean textWidthDirty) {
        this.d = textWidthDirty;
    }

    public void j(Context context) {
        // Needs a non-null appearance set through h first.
        f.updateDrawState(context, a, b);
    }
}
