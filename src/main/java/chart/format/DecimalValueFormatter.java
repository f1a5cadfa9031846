/*
 * Formats entry values with grouping separators and a fixed number of decimals. The entry, data
 * set index and viewport are ignored.
 */
package chart.format;

import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class DecimalValueFormatter implements EntryValueFormatter {

    private DecimalFormat formatter;

    /**
     * Example: 1 gives "###,###,###,##0.0", so 0.25 prints as 0.2 under DecimalFormat's default
     * half-even rounding.
     */
    public DecimalValueFormatter(int decimalPlaces) {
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
    public String getFormattedValue(float value, Entry entry,
                                    int dataSetIndex, ViewPortHandler state) {
        return formatter.format(value);
    }
}
