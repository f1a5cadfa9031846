// Stand-in for MPAndroidChart 2.x Transformer: turns chart values into pixels (only named here, by
// app/chart/ChartProvider).
package com.github.mikephil.charting.utils;

public class Transformer {
}
