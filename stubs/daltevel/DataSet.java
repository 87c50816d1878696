/*
 * Stand-in for the chart library that the Stats tab uses (not served on any registry): one line
 * of a chart, its points and how LineChart in stubs/ draws it.
 */
package daltevel;

import java.util.ArrayList;

public class DataSet {
    public final ArrayList<ChartEntry> entries;
    public final String label;
    public int color = 0xFF000000;
    public boolean drawFilled = false;
    public boolean drawCircles = true;
    public float lineWidth = 1f;
    public boolean drawCubic = false;

    public DataSet(ArrayList<ChartEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    /** Width in dp. */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDrawCubic(boolean drawCubic) {
        this.drawCubic = drawCubic;
    }
}
