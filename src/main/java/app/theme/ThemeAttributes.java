/*
 * Resolves theme attributes through MaterialAttributes and mixes colors with ColorUtils. The
 * Context and View helpers either fall back to a default when an attribute is missing or throw.
 * blendViewColors chains both steps: it resolves two color attributes, scales the overlay's alpha
 * by a ratio and composites the result over the base.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public abstract class ThemeAttributes {

    /**
     * Returns the raw data of the resolved TypedValue, which for a color attribute is the color
     * int; an attribute that does not resolve yields defaultValue.
     */
    public static int resolveAttrData(Context context, int attrId, int defaultValue) {
        TypedValue resolvedValue = MaterialAttributes.resolve(context, attrId);
        if (resolvedValue != null) {
            return resolvedValue.data;
        }
        return defaultValue;
    }

    /**
     * resolveOrThrow throws when the theme lacks the attribute, using attrName in its message,
     * instead of returning a fallback.
     */
    public static int resolveAttrInt(Context context, int attrId, String attrName) {
        return MaterialAttributes.resolveOrThrow(context, attrId, attrName);
    }

    public static int resolveViewAttr(View view, int attrId) {
        return MaterialAttributes.resolveOrThrow(view, attrId);
    }

    public static int resolveViewAttrOrDefault(View view, int attrId, int defaultValue) {
        return resolveAttrData(view.getContext(), attrId, defaultValue);
    }

    /**
     * compositeColors takes the foreground first, so color is drawn over the argument named alpha,
     * which acts as the background color.
     */
    public static int applyAlpha(int alpha, int color) {
        return ColorUtils.compositeColors(color, alpha);
    }

    /**
     * With ratio 0.5 and an overlay alpha of 255, the new alpha is round(127.5) = 128, and this
     * half-transparent overlay is composited over baseColor; ratio 0 leaves only the base visible.
     */
    public static int blendColors(int baseColor, int overlayColor, float ratio) {
        int blendedColor = ColorUtils.setAlphaComponent(overlayColor, Math.round(ratio * Color.alpha(overlayColor)));
        return applyAlpha(baseColor, blendedColor);
    }

    public static int blendViewColors(View view, int baseAttrId, int overlayAttrId, float ratio) {
        int baseColor = resolveViewAttr(view, baseAttrId);
        int overlayColor = resolveViewAttr(view, overlayAttrId);
        return blendColors(baseColor, overlayColor, ratio);
    }
}
