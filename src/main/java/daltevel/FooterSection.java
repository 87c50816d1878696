/*
 * Turns one month's SummaryStats into a list of detail cards for a RecyclerView section. setData
 * rebuilds the item list, and the host then asks getItemCount and binds each position. A card is
 * added only when its count or duration is positive, so the list may be empty. The order is fixed:
 * calls, flat-rate calls, premium calls, SMS, premium SMS, MMS, then the ceroRateDaySeconds card.
 * A DetailItem field left null hides its view when the card is bound.
 */
package daltevel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valsaro.miandroigo.R;

public class FooterSection implements Section {

    private SummaryStats data;
    private Context context;
    /**
     * Rebuilt from scratch on every setData, and the positions passed to onBindViewHolder index
     * into this list.
     */
    private ArrayList<DetailItem> items = new ArrayList<DetailItem>();

    public FooterSection(Context context) {
        this.context = context;
    }

    /**
     * Must be called before the section is counted or bound. Until then data is null and items is
     * empty.
     */
    public void setData(SummaryStats data) {
        this.data = data;
        buildItems();
    }

    private void buildItems() {
        items.clear();

        if (data.monthNCallFreeOther > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_call;

            // Call cards show duration, count and cost, and the count is prefixed "# ", so 12
            // calls read "# 12".
            item.time = TimeFormat.formatDurationHours(data.monthCallFreeOtherSeconds);
            item.count = "# " + data.monthNCallFreeOther;
            item.price = EuroFormat.formatEuro(data.monthCallFreeOtherCost);
            item.title = context.getResources().getString(R.string.calls);
            items.add(item);
        }

        if (data.monthNCallFlatRate > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_call_fr;

            item.time = TimeFormat.formatDurationHours(data.monthCallFlatRateSeconds);
            item.count = "# " + data.monthNCallFlatRate;
            item.price = EuroFormat.formatEuro(data.monthCallFlatRateCost);
            item.title = context.getResources().getString(R.string.mi_caption_fr);
            items.add(item);
        }

        if (data.monthNCallPremium > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_call_p;

            item.time = TimeFormat.formatDurationHours(data.monthCallPremiumSeconds);
            item.count = "# " + data.monthNCallPremium;
            item.price = EuroFormat.formatEuro(data.monthCallPremiumCost);
            item.title = context.getResources().getString(R.string.mi_caption_premium);
            items.add(item);
        }

        if (data.monthNSMS > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_sms;

            // Message cards put the "#: " count in the time slot and leave count null, so the
            // count view is hidden. 4 SMS show "#: 4".
            item.time = "#: " + data.monthNSMS;
            item.price = EuroFormat.formatEuro(data.monthSMSCost);
            item.title = context.getResources().getString(R.string.mi_caption_sms);
            items.add(item);
        }

        if (data.monthNSMSPremium > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_sms_p;

            item.time = "#: " + data.monthNSMSPremium;
            item.price = EuroFormat.formatEuro(data.monthSMSPremiumCost);
            item.title = context.getResources().getString(R.string.mi_caption_smspremium);
            items.add(item);
        }

        if (data.monthNMMS > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_mms;

            item.time = "#: " + data.monthNMMS;
            item.price = EuroFormat.formatEuro(data.monthMMSCost);
            item.title = context.getResources().getString(R.string.mi_caption_mms);
            items.add(item);
        }

        if (data.ceroRateDaySeconds > 0) {
            DetailItem item = new DetailItem();
            item.icon = R.mipmap.ic_type_call;

            // An empty but non-null time keeps the time container visible but blank. The duration
            // goes into the price slot, and count stays null.
            item.time = "";
            item.price = TimeFormat.formatDurationHours(data.ceroRateDaySeconds);
            item.title = "Cero";
            items.add(item);
        }


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders of other view types and positions past the list are ignored instead of throwing.
        if (viewHolder instanceof DetailViewHolder && items.size() > position) {
            DetailViewHolder holder = (DetailViewHolder) viewHolder;
            DetailItem item = items.get(position);

            holder.icon.setImageResource(item.icon);
            holder.titleText.setText(item.title);
            // Each optional field is shown or hidden on every bind, because a recycled holder may
            // still carry the visibility set for a different item.
            if (item.time != null) {
                holder.timeText.setText(item.time);
                holder.timeContainer.setVisibility(View.VISIBLE);
            } else {
                holder.timeContainer.setVisibility(View.GONE);
            }
            if (item.count != null) {
                holder.countText.setText(item.count);
                holder.countText.setVisibility(View.VISIBLE);
            } else {
                holder.countText.setVisibility(View.GONE);
            }
            if (item.price != null) {
                holder.priceText.setText(item.price);
                holder.priceText.setVisibility(View.VISIBLE);
            } else {
                holder.priceText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false, since the RecyclerView attaches the view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.stats_card_detail, parent, false);
        TextView titleText = (TextView) v.findViewById(R.id.stats_card_title);
        TextView timeText = (TextView) v.findViewById(R.id.stats_card_detail_time);
        TextView countText = (TextView) v.findViewById(R.id.stats_card_detail_nc);
        TextView priceText = (TextView) v.findViewById(R.id.stats_card_detail_price);
        ImageView iconView = (ImageView) v.findViewById(R.id.stats_card_detail_icon);
        View timeContainerView = v.findViewById(R.id.stats_card_detail_time_container);
        return new DetailViewHolder(v, titleText, timeContainerView, timeText, countText, priceText, iconView);
    }

    @Override
    public int getViewType() {
        // Differs from the 0 and 1 returned by the graph and contact sections, so holders are not
        // mixed across sections.
        return 2;
    }

    /**
     * These static cards need no per-view bookkeeping.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

    }

    /**
     * icon holds a drawable resource id. The string fields are preformatted for display, and null
     * means hide.
     */
    public static class DetailItem {
        public String time;
        public int icon;
        public String count;
        public String price;
        public String title;
    }

    public static class DetailViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView countText;
        public TextView priceText;
        public ImageView icon;
        public TextView titleText;
        public View timeContainer;

        public DetailViewHolder(View v, TextView titleText, View timeContainer, TextView timeText, TextView countText, TextView priceText, ImageView icon) {
            super(v);

            this.timeText = timeText;
            this.countText = countText;
            this.priceText = priceText;
            this.icon = icon;
            this.titleText = titleText;
            this.timeContainer = timeContainer;
        }
    }
}
