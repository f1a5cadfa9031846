/*
 * Rewrites a label string given its position and viewport state.
 */
package chart.format;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface LabelFormatter {
    String getFormattedLabel(String originalLabel, int position,
                             ViewPortHandler state);
}
