/*
 * Shows billing months as list rows and tracks which rows are selected. getView names each row by
 * year and month, tints it when its position is selected, and picks the PDF button, subtext and
 * action icon from whether the element is active and whether its amount is above zero.
 * setSelected, removeSelection and clearSelection change the selection and call
 * notifyDataSetChanged so the tints are redrawn.
 */
package daltevel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.dataformats.MonthBillingElement;

/**
 * Adaptador para permitir mostrar datos de la lista de facturas.
 */
public class MonthBillingAdapter extends ArrayAdapter<MonthBillingElement> {

    /**
     * Keys are selected positions; only true is ever stored, so presence in the map is what counts
     * as selected.
     */
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer, Boolean> selectedPositions = new HashMap<Integer, Boolean>();
    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * constructor's context here.
     */
    private LayoutInflater inflater = (LayoutInflater) this.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public MonthBillingAdapter(Context context, int textViewResourceId,
            List<MonthBillingElement> objects) {
        super(context, textViewResourceId, objects);
    }

    @TargetApi(14)
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        BillingRowHolder holder = null;
        if (row == null) {
            row = inflater.inflate(R.layout.billingactivity_row, null);
            holder = new BillingRowHolder();
            holder.pdfButton = row.findViewById(R.id.bill_pdf);
            holder.actionIcon = (ImageView) row.findViewById(R.id.bill_action);
            holder.nameView = (TextView) row.findViewById(R.id.bill_name);
            holder.subtextView = (TextView) row.findViewById(R.id.bill_subtext);
            row.setTag(holder);
        } else {
            holder = (BillingRowHolder) row.getTag();
        }
        MonthBillingElement mbe = getItem(position);
        // Both backgrounds are set because a recycled row may carry another position's tint.
        if (selectedPositions.get(position) != null) {
            row.setBackgroundResource(android.R.color.holo_blue_dark);
        } else {
            row.setBackgroundResource(android.R.color.transparent);
        }
        holder.nameView.setText(BillNames.formatMonthYear(mbe.getYear(),
                mbe.getMonth()));
        // Active with an amount shows the euro amount, two spaces and the downloaded text; active
        // alone shows that text; an amount alone shows just the amount and a download icon;
        // otherwise only the download icon.
        if (mbe.getActive() && mbe.getAmount() > 0.0f) {
            holder.pdfButton.setVisibility(View.VISIBLE);
            holder.subtextView.setVisibility(View.VISIBLE);
            holder.subtextView
                    .setText(String.format("%s  %s",
                            EuroFormat.formatEuro(mbe.getAmount()),
                            getContext().getString(R.string.ba_item_downloaded)));
            holder.actionIcon.setImageResource(R.mipmap.ic_menu_set_as);
        } else if (mbe.getActive()) {
            holder.pdfButton.setVisibility(View.VISIBLE);
            holder.subtextView.setVisibility(View.VISIBLE);
            holder.subtextView.setText(R.string.ba_item_downloaded);
            holder.actionIcon.setImageResource(R.mipmap.ic_menu_set_as);
        } else if (mbe.getAmount() > 0) {
            holder.pdfButton.setVisibility(View.GONE);
            holder.subtextView.setVisibility(View.VISIBLE);
            holder.subtextView.setText(EuroFormat.formatEuro(mbe.getAmount()));
            holder.actionIcon.setImageResource(R.mipmap.av_download);
        } else {
            holder.pdfButton.setVisibility(View.GONE);
            holder.subtextView.setVisibility(View.GONE);
            holder.actionIcon.setImageResource(R.mipmap.av_download);
        }
        return row;
    }

    /**
     * Only active elements change selection; for inactive ones nothing changes and false is
     * returned.
     */
    public boolean setSelected(int position, boolean selected) {
        boolean result = false;
        if (getItem(position).getActive()) {
            if (selected)
                selectedPositions.put(position, selected);
            else
                selectedPositions.remove(position);
            notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    public boolean isSelected(int position) {
        Boolean selected = selectedPositions.get(position);
        return (selected == null ? false : selected);
    }

    /**
     * The key set is a live view of the map, so later selection changes show through it.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions.keySet();
    }

    /**
     * Items follow the map's iteration order, not list position.
     */
    public List<MonthBillingElement> getSelectedItems() {
        Iterator<Integer> iterator = getSelectedPositions().iterator();
        List<MonthBillingElement> items = new ArrayList<MonthBillingElement>();
        while (iterator.hasNext()) {
            items.add(getItem(iterator.next()));
        }
        return items;
    }

    /**
     * Does not check that the element is active; redraws and returns true only when the position
     * was selected.
     */
    public boolean removeSelection(int position) {
        boolean result = false;
        if (selectedPositions.remove(position) != null) {
            notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Child views of one billing row, looked up once on inflation and kept as the row's tag.
     */
    public static class BillingRowHolder {
        View pdfButton;
        TextView nameView;
        ImageView actionIcon;
        TextView subtextView;
    }
}
