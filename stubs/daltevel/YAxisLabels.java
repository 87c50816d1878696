/*
 * Stand-in for the chart library that the Stats tab uses (not served on any registry): how
 * LineChart in stubs/ draws the y labels.
 */
package daltevel;

public class YAxisLabels {
    public int labelCount = 6;
    public int textColor = 0xFF000000;
    public float textSize = 10f;
    public ValueFormatter formatter = null;

    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    /** Size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public String format(float value) {
        return formatter != null ? formatter.format(value) : String.valueOf(value);
    }
}
