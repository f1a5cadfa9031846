/*
 * Draws a ProgressBar as a ring: a full background circle, plus an arc from the top whose sweep is
 * progress over max times 360 degrees, painted through a sweep-gradient shader. The view measures
 * itself as a square of its smaller side plus a stroke margin on each side, and it stores the ring
 * bounds at that point. The colors depend on whether the context's package name matches the one
 * checked in onDraw. setProgress forces a redraw after each change.
 */
package com.lorletra.proptt.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorletra.proptt.R;

import app.util2.MediaUtil;

public class CustomProgress extends ProgressBar {
    // 선뚜께
    private int strokeWidthDp = 3;

    /**
     * Runs from the constructor. The paint fields already exist because field initializers run
     * before the constructor body, even though they are declared below. Both paints use the same
     * stroke width, so the progress arc lies exactly over the background ring.
     */
    public void initPaints(AttributeSet attrs, int defStyle) {
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(MediaUtil.dpToPx(strokeWidthDp, getContext()));

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(MediaUtil.dpToPx(strokeWidthDp, getContext()));
    }

    /**
     * Set in onMeasure; until the first measure pass it is all zeros and the arcs draw nothing.
     */
    private final RectF arcBounds = new RectF();
    private final Paint progressPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Matrix matrix = new Matrix();
        Resources res = getResources();
        int rotation = getProgress();
        float sweepAngle = 0;

        // A zero max leaves the sweep at 0 instead of an infinite or NaN angle. Example: progress
        // 25 of max 100 gives 90 degrees.
        if (getMax() > 0) {
            sweepAngle = (float) rotation / (float) getMax() * 360;
        }

        float mStops[] = {0, 90};

        //배경
        if (getContext().getPackageName().equals("com.lorletra.proptt")) {
            backgroundPaint.setColor(res.getColor(R.color.light_gray_color));
        } else {
            backgroundPaint.setColor(res.getColor(R.color.my_lock_text));
        }
        canvas.drawArc(arcBounds, 0, 360, false, backgroundPaint);

        int[] intCol;
        if (getContext().getPackageName().equals("com.lorletra.proptt")) {
            // Both gradient colors are the same, so the progress arc comes out in one solid color.
            intCol = new int[] {
                    res.getColor(R.color.black),
                    res.getColor(R.color.black) };
        } else {
            intCol = new int[] {
                    res.getColor(R.color.white),
                    res.getColor(R.color.white) };
        }
        SweepGradient shader = new SweepGradient(getWidth() / 2, getHeight() / 2, intCol, mStops);
        // The shader is rotated around the view center by the raw progress value, taken as
        // degrees.
        matrix.postRotate(rotation, getWidth() / 2, getHeight() / 2);
        shader.setLocalMatrix(matrix);

        progressPaint.setShader(shader);
        // Start angle 270 is the top of the circle, and positive sweeps run clockwise.
        canvas.drawArc(arcBounds, 270, sweepAngle, false, progressPaint);

        // The base ProgressBar then draws its own drawable over the ring.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int min = Math.min(measuredWidth, measuredHeight);

        // Forces a square of the smaller side plus the stroke margin. The margin uses the same
        // converted pixels as the paint.
        int strokePx = (int) Math.ceil(MediaUtil.dpToPx(strokeWidthDp, getContext()));
        setMeasuredDimension(min + (strokePx * 2), min + (strokePx * 2));

        // Example: a 100 pixel side with a 6 pixel stroke measures 112 by 112 and bounds the ring
        // from 6 to 106, leaving 6 pixels on every side.
        arcBounds.set(strokePx,
                strokePx,
                min + strokePx,
                min + strokePx); // 원형 그리기
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // invalidate schedules onDraw so the arc reflects the new value right away.
        invalidate();
    }
}
