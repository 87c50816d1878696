/*
 * Stand-in for the chart library that the Stats tab uses (not served on any registry): how
 * LineChart in stubs/ draws the x labels.
 */
package daltevel;

public class XAxisLabels {
    public enum AxisPosition { BOTTOM }

    public int textColor = 0xFF000000;
    public float textSize = 10f;
    public boolean adjustLabels = false;

    /** LineChart draws the x labels at the bottom, the one position there is. */
    public void setPosition(AxisPosition position) {
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    /** When set, labels that would overlap their neighbours are skipped. */
    public void setAdjustLabels(boolean adjust) {
        this.adjustLabels = adjust;
    }
}
