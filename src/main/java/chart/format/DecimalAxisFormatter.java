/*
 * Formats axis values with grouping separators and a fixed number of decimals, ignoring the axis.
 */
package chart.format;

import com.github.mikephil.charting.components.YAxis;

import java.text.DecimalFormat;

public class DecimalAxisFormatter implements AxisValueFormatter {

    private DecimalFormat formatter;

    /**
     * Example: 2 gives "###,###,###,##0.00", so 1234.5 prints as 1,234.50; 0 or less gives no
     * decimals.
     */
    public DecimalAxisFormatter(int decimalPlaces) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < decimalPlaces; i++) {
            if (i == 0) {
                buffer.append(".");
            }
            buffer.append("0");
        }
        formatter = new DecimalFormat("###,###,###,##0" + buffer.toString());
    }

    @Override
    public String getFormattedAxisLabel(float value, YAxis yAxis) {
        return formatter.format(value);
    }
}
