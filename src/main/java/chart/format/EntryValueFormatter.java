/*
 * Turns a chart entry's value into display text, with the entry, its data set index and the
 * viewport state available.
 */
package chart.format;

import com.github.mikephil.charting.data.Entry;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface EntryValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex,
                             ViewPortHandler state);
}
