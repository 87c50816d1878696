/*
 * Fills one row per DetailedUsage in the list given at construction, showing its date, its size
 * through SizeFormat and its price. Rows are inflated once and keep their three text views in a
 * DataRowHolder tag, so recycled rows skip the view lookups.
 */
package daltevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.valsaro.miandroigo.R;

public class DataUsageAdapter extends ArrayAdapter<DetailedUsage> {

    private List<DetailedUsage> items;
    private LayoutInflater inflater = null;
    private int redColor = 0;
    private int defaultColor = 0;

    public DataUsageAdapter(Context context, int textViewResourceId,
            List<DetailedUsage> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Both colours are read once; getView sets one of them on every filled row, because a
        // recycled row may still be red.
        redColor = context.getResources().getColor(R.color.consumption_red);
        defaultColor = context.getResources().getColor(
                R.color.secondary_text_default_material_dark);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DataRowHolder holder = null;
        if (row == null) {
            row = inflater.inflate(R.layout.data_row, null);
            holder = new DataRowHolder();
            holder.dateView = (TextView) row.findViewById(R.id.data_date);
            holder.lengthView = (TextView) row.findViewById(R.id.data_length);
            holder.priceView = (TextView) row.findViewById(R.id.data_price);
            row.setTag(holder);
        } else {
            holder = (DataRowHolder) row.getTag();
        }
        DetailedUsage dr = items.get(position);
        // A null element leaves the row as it was inflated or recycled.
        if (dr != null) {
            if (holder.dateView != null) {
                String dateStr = DateFormats.formatDate(dr.getTimestamp());
                holder.dateView.setText(dateStr);
            }
            if (holder.lengthView != null) {
                holder.lengthView.setText(SizeFormat.formatFileSize(dr
                        .getLength()));
            }
            if (holder.priceView != null) {
                // A price above zero shows in euros and in red; zero or below shows -- in the
                // default colour, so 0 gives -- while 1.5 gives the formatted euro amount in red.
                if (dr.getPrice() > 0) {
                    holder.priceView.setText(EuroFormat.formatEuro(dr
                            .getPrice()));
                    holder.priceView.setTextColor(redColor);
                } else {
                    holder.priceView.setText("--");
                    holder.priceView.setTextColor(defaultColor);
                }
            }
        }
        return row;
    }
}
