/*
 * Tints surface-coloured values toward the theme's elevation overlay colour, by an amount that
 * grows logarithmically with distance. The constructor reads the overlay switch, both colours and
 * the display density once. adjust blends only when the overlay is enabled and the colour's opaque
 * form equals the surface colour, and blend keeps the original alpha.
 */
package app.theme2;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;

import app.theme.ThemeAttributes;

public class ColorAdjuster {

    private final int targetColor;
    private final int blendTarget;
    private final boolean enabled;
    private final float density;

    public ColorAdjuster(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.blendTarget = ThemeAttributes.resolveAttrData(context, R.attr.elevationOverlayColor, 0);
        this.targetColor = ThemeAttributes.resolveAttrData(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean matchesTargetColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == targetColor;
    }

    /**
     * The factor is (2 + 4.5*ln(1 + d/density))/100, capped at 1. With density 2 and d 4, ln(3) ≈
     * 1.099, giving (2 + 4.94)/100 ≈ 0.069. A zero or negative density or distance gives 0.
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
     * The second argument is a distance that computeFactor turns into the mix amount.
     */
    public int blend(int color, float factor) {
        float blendFactor = computeFactor(factor);
        int alpha = Color.alpha(color);
        int baseColor = ColorUtils.setAlphaComponent(color, 255);
        int blended = ThemeAttributes.blendColors(baseColor, blendTarget, blendFactor);
        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    public int adjust(int color, float distance) {
        return enabled && matchesTargetColor(color) ? blend(color, distance) : color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
