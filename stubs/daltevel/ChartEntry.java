/*
 * Stand-in for the chart library that the Stats tab uses (not served on any registry): one point
 * of a line, its value and the index of the x label it sits over. Drawn by
 * com.github.mikephil.charting.charts.LineChart in stubs/.
 */
package daltevel;

public class ChartEntry {
    public final float value;
    public final int index;

    public ChartEntry(float value, int index) {
        this.value = value;
        this.index = index;
    }
}
