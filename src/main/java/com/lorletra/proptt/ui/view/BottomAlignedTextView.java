/*
 * TextView variant that adds bottom gravity, drops font padding and draws its text layout shifted
 * down by half the space below the baseline.
 */
package com.lorletra.proptt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BottomAlignedTextView extends TextView {

    public BottomAlignedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomAlignedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setIncludeFontPadding(false);
        setGravity(getGravity() | Gravity.BOTTOM);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the paint's color and drawable state are set here by
        // hand, and only the text layout is drawn.
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        canvas.save();
        // Example: a height of 40 and a baseline of 30 shift the text down 5 pixels; integer
        // division drops any odd half.
        canvas.translate(0, (getHeight() - getBaseline()) / 2);
        if (getLayout() != null) {
            getLayout().draw(canvas);
        }
        canvas.restore();
    }
}
