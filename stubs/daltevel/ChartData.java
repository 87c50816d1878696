/*
 * Stand-in for the chart library that the Stats tab uses (not served on any registry): the x
 * labels of a chart and the lines drawn over them by LineChart in stubs/.
 */
package daltevel;

import java.util.ArrayList;

public class ChartData {
    public final String[] xLabels;
    public final ArrayList<DataSet> dataSets = new ArrayList<DataSet>();

    public ChartData(String[] xLabels) {
        this.xLabels = xLabels;
    }

    public void addDataSet(DataSet dataSet) {
        dataSets.add(dataSet);
    }
}
