package app.theme2;

import android.content.Context;
import android.graphics.Color;

import n3.b_2;

public class ColorAdjuster {

    private final int targetColor;
    private final int blendTarget;
    private final boolean enabled;
    private final float density;

    public ColorAdjuster(Context context) {
        this.enabled = b_2.b(context, d3.a_2.n, false);
        this.blendTarget = h3.a_2.a(context, d3.a_2.m, 0);
        this.targetColor = h3.a_2.a(context, d3.a_2.k, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean matchesTargetColor(int color) {
        return u.a_2.i(color, 255) == targetColor;
    }

    /**
     * A zero or negative distance, or an unknown density, gives 0. Example: distanceDp equal to
     * density gives log1p(1) ≈ 0.693 and (2 + 3.12) / 100 ≈ 0.051. The result is capped at 1.0.
     */
    public float computeFactor(float distanceDp) {
        if (density <= 0.0f || distanceDp <= 0.0f) {
            return 0.0f;
        }
        float logValue = (float) Math.log1p(distanceDp / density);
        float factor = (2.0f + logValue * 4.5f) / 100.0f;
        return Math.min(factor, 1.0f);
    }

    /**
     * The factor argument is a distance; computeFactor turns it into the blend factor.
     */
    public int blend(int color, float factor) {
        float blendFactor = computeFactor(factor);
        int alpha = Color.alpha(color);
        int baseColor = u.a_2.i(color, 255);
        int blended = h3.a_2.f(baseColor, blendTarget, blendFactor);
        return u.a_2.i(blended, alpha);
    }

    public int adjust(int color, float distance) {
        // Only colors matching targetColor are changed, and only while enabled. All others are
        // returned unchanged.
        return enabled && matchesTargetColor(color) ? blend(color, distance) : color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
