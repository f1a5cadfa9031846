/*
 * Saves a canvas layer with an alpha. Above API 21 it uses the five-argument saveLayerAlpha;
 * otherwise it uses the flags form, passing 31. It returns the resulting save count.
 */
package canvas.util;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasLayerHelper {
    public static int saveLayerCompat(Canvas canvas, float left, float range_top, float range_right, float range_bottom, int alpha) {
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, range_top, range_right, range_bottom, alpha);
        }
        return canvas.saveLayerAlpha(left, range_top, range_right, range_bottom, alpha, 31);
    }
}
