/*
 * Builds up to three line-chart cards from SummaryStats, in this order: data per day, cost per
 * day, conversation time per day. Each card is added only when its series has a positive value.
 * Each GraphItem carries a type code that onBindViewHolder uses to pick the drawing method. The
 * three draw methods set up the chart the same way apart from colour and y-axis formatter. The
 * section also tracks which graph holders are attached to the window, so animateCharts replays the
 * animation only on those charts.
 */
package daltevel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import net.valsaro.miandroigo.R;

public class PromoSection implements Section {

    private SummaryStats data;
    private Context context;
    private ArrayList<GraphItem> items = new ArrayList<GraphItem>();
    /**
     * Holders currently attached to the window, filled and emptied by the attach and detach
     * callbacks. animateCharts walks this list.
     */
    private List<GraphViewHolder> chartHolders = new ArrayList<GraphViewHolder>();

    public PromoSection(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds items from the new stats, and the section is empty until the first call.
     */
    public void setData(SummaryStats data) {
        this.data = data;
        buildItems();
    }

    private void buildItems() {
        items.clear();

        // data consumption
        float[] dataPerDay = data.getDataValues();
        // Stays true until some day is positive, so an all-zero or empty series yields no card.
        boolean noDataPerDay = true;
        for (int i = 0; i < dataPerDay.length; i++) {
            if (dataPerDay[i] > 0) {
                noDataPerDay = false;
                break;
            }
        }
        if (!noDataPerDay) {
            GraphItem item = new GraphItem();
            // Type 3 selects drawDataChart, 2 selects drawEuroChart and 1 selects drawTimeChart,
            // matching the branches in onBindViewHolder.
            item.type = 3;
            item.floatValues = dataPerDay;
            item.title = context.getString(R.string.stats_data_per_day);
            items.add(item);
        }

        // cost per day
        float[] consPerDay = data.getConsumptionValues();
        boolean noCostPerDay = true;
        for (int i = 0; i < consPerDay.length; i++) {
            if (consPerDay[i] > 0) {
                noCostPerDay = false;
                break;
            }
        }
        if (!noCostPerDay) {
            GraphItem item = new GraphItem();
            item.type = 2;
            item.floatValues = consPerDay;
            item.title = context.getString(R.string.stats_cons_per_day);
            items.add(item);
        }

        // conversations per day
        int[] convPerDay = data.getConversationTimes();
        boolean noConvPerDay = true;
        for (int i = 0; i < convPerDay.length; i++) {
            if (convPerDay[i] > 0) {
                noConvPerDay = false;
                break;
            }
        }
        if (!noConvPerDay) {
            GraphItem item = new GraphItem();
            item.type = 1;
            // Conversation times are ints and go in intValues, while the other two series use
            // floatValues.
            item.intValues = convPerDay;
            item.title = context.getString(R.string.stats_conv_per_day);
            items.add(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Other holder types and positions past the list are ignored.
        if (viewHolder instanceof GraphViewHolder && items.size() > position) {
            GraphViewHolder holder = (GraphViewHolder) viewHolder;
            GraphItem item = items.get(position);
            holder.titleText.setText(item.title);
            // An unknown type sets only the title and leaves the chart showing whatever it showed
            // before.
            if (item.type == 2) {
                drawEuroChart(holder.chart, item.floatValues);
            } else if (item.type == 1) {
                drawTimeChart(holder.chart, item.intValues);
            } else if (item.type == 3) {
                drawDataChart(holder.chart, item.floatValues);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.stats_card_graph, parent, false);
        TextView t = (TextView) v.findViewById(R.id.stats_card_title);
        LineChart c = (LineChart) v.findViewById(R.id.stats_card_graph);
        return new GraphViewHolder(v, t, c);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof GraphViewHolder) {
            // Added on attach and removed on detach, so the list holds only holders attached to
            // the window.
            chartHolders.add((GraphViewHolder)holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // remove does nothing for a holder that was never added.
        if (holder instanceof GraphViewHolder) {
            chartHolders.remove(holder);
        }
    }

    @Override
    public int getViewType() {
        // Differs from the 1 and 2 of the header and footer sections.
        return 0;
    }

    /**
     * Replays a 500 ms vertical animation on every attached chart, skipping detached holders.
     */
    public void animateCharts() {
        for (GraphViewHolder holder : chartHolders) {
            holder.chart.animateY(500);
        }
    }

    private void drawTimeChart(LineChart chart, int[] values) {
        // Labels are fixed at 31, "1" to "31", whatever the number of values in the series.
        String[] label = new String[31];
        for (int i = 0; i < label.length; i++) {
            label[i] = "" + (i + 1);
        }
        ChartData data = new ChartData(label);

        XAxisLabels xLabels = chart.getXLabels();
        xLabels.setPosition(XAxisLabels.AxisPosition.BOTTOM);
        xLabels.setTextColor(context.getResources().getColor(R.color.secondary_text_default_material_dark));
        xLabels.setTextSize(13.0f);
        xLabels.setAdjustLabels(true);

        YAxisLabels yLabels = chart.getYLabels();
        // Three y-axis labels, each passed through the formatter below.
        yLabels.setLabelCount(3);
        yLabels.setTextSize(13.0f);
        yLabels.setTextColor(context.getResources().getColor(R.color.secondary_text_default_material_dark));
        yLabels.setFormatter(new ValueFormatter() {
            @Override
            public String format(float v) {
                // The y value is seconds: 3725 gives 1 hour, 2 minutes and 5 seconds and formats
                // as "01:02:05". Fractions are truncated.
                int seconds = (int)v;
                int hours = seconds / 3600;
                int minutes = (seconds - hours * 3600) / 60;
                int secs = (seconds - hours * 3600) % 60;
                return String.format("%02d:%02d:%02d", hours, minutes, secs);
            }
        });

        ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();

        // Value i is plotted at x index i, so values[0] sits under label "1".
        for (int i = 0; i < values.length; i++) {
            entries.add(new ChartEntry(values[i], i));
        }

        DataSet lineDataSet = new DataSet(entries, "");
        lineDataSet.setColor(context.getResources().getColor(R.color.color_yoigo_modern_3));
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(2.5f);
        // A filled cubic line with no point circles, and only the colour differs between the three
        // charts.
        lineDataSet.setDrawCubic(true);

        data.addDataSet(lineDataSet);

        // Legend, highlighting, value text and double-tap zoom are all turned off, leaving a plain
        // trend line.
        chart.setDescription("");
        chart.setDrawGridBackground(false);
        chart.setHighlightEnabled(false);
        chart.setDrawLegend(false);
        chart.setDrawYValues(false);
        chart.setDoubleTapToZoomEnabled(false);

        // setData replaces whatever a recycled chart showed before, and invalidate triggers a
        // redraw.
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Differs from drawTimeChart only in its colour resource and y-axis formatter.
     */
    private void drawEuroChart(LineChart chart, float[] values) {
        String[] label = new String[31];
        for (int i = 0; i < label.length; i++) {
            label[i] = "" + (i + 1);
        }
        ChartData data = new ChartData(label);

        XAxisLabels xLabels = chart.getXLabels();
        xLabels.setPosition(XAxisLabels.AxisPosition.BOTTOM);
        xLabels.setTextColor(context.getResources().getColor(R.color.secondary_text_default_material_dark));
        xLabels.setTextSize(13.0f);
        xLabels.setAdjustLabels(true);

        YAxisLabels yLabels = chart.getYLabels();
        yLabels.setLabelCount(3);
        yLabels.setTextSize(13.0f);
        yLabels.setTextColor(context.getResources().getColor(R.color.secondary_text_default_material_dark));
        yLabels.setFormatter(new ValueFormatter() {
            @Override
            public String format(float v) {
                // Two decimals and a euro sign in the default locale, so 3.5 shows as "3.50 €", or
                // with a comma in locales that use one.
                return String.format("%.02f \u20ac", v);
            }
        });

        ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();

        for (int i = 0; i < values.length; i++) {
            entries.add(new ChartEntry(values[i], i));
        }

        DataSet lineDataSet = new DataSet(entries, "");
        lineDataSet.setColor(context.getResources().getColor(R.color.color_yoigo_modern_4));
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setDrawCubic(true);

        data.addDataSet(lineDataSet);

        chart.setDescription("");
        chart.setDrawGridBackground(false);
        chart.setHighlightEnabled(false);
        chart.setDrawLegend(false);
        chart.setDrawYValues(false);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Same setup again, with only the colour resource and the megabyte formatter changed.
     */
    private void drawDataChart(LineChart chart, float[] values) {
        String[] label = new String[31];
        for (int i = 0; i < label.length; i++) {
            label[i] = "" + (i + 1);
        }
        ChartData data = new ChartData(label);

        XAxisLabels xLabels = chart.getXLabels();
        xLabels.setPosition(XAxisLabels.AxisPosition.BOTTOM);
        xLabels.setTextColor(context.getResources().getColor(R.color.secondary_text_default_material_dark));
        xLabels.setTextSize(13.0f);
        xLabels.setAdjustLabels(true);

        YAxisLabels yLabels = chart.getYLabels();
        yLabels.setLabelCount(3);
        yLabels.setTextSize(13.0f);
        yLabels.setTextColor(context.getResources().getColor(R.color.secondary_text_default_material_dark));
        yLabels.setFormatter(new ValueFormatter() {
            @Override
            public String format(float v) {
                // The value is truncated to an int before it is passed to
                // SizeFormat.formatMegabytes, so 2.9 is passed as 2.
                return SizeFormat.formatMegabytes((int)v);
            }
        });

        ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();

        for (int i = 0; i < values.length; i++) {
            entries.add(new ChartEntry(values[i], i));
        }

        DataSet lineDataSet = new DataSet(entries, "");
        lineDataSet.setColor(context.getResources().getColor(R.color.color_yoigo_modern_2));
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setDrawCubic(true);

        data.addDataSet(lineDataSet);

        chart.setDescription("");
        chart.setDrawGridBackground(false);
        chart.setHighlightEnabled(false);
        chart.setDrawLegend(false);
        chart.setDrawYValues(false);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    public static class GraphViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the chart so onBindViewHolder and animateCharts can reach it without lookups.
         */
        public LineChart chart;
        public TextView titleText;

        public GraphViewHolder(View v, TextView titleText, LineChart chart) {
            super(v);
            this.titleText = titleText;
            this.chart = chart;
        }
    }

    public static class GraphItem {
        /**
         * Set to 1, 2 or 3 in buildItems. floatValues is used by types 2 and 3, and intValues by
         * type 1.
         */
        public int type;
        public String title;
        public float[] floatValues;
        public int[] intValues;
    }
}
