/*
 * Label formatter that returns the label unchanged, null included, and ignores position and
 * viewport state.
 */
package chart.format;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class StringPassthroughFormatter implements LabelFormatter {

    @Override
    public String getFormattedLabel(String originalLabel, int position,
                                    ViewPortHandler state) {
        // 원본을 반환(passthrough)합니다.
        return originalLabel;
    }
}
