// Stand-in for MPAndroidChart 2.x Legend: the chart's legend (only switched on or off here).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
