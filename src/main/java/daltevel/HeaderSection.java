/*
 * Builds up to two contact cards from SummaryStats: the most contacted contact and the most
 * frequent one, each parsed from a colon-separated string. The second card is dropped when it
 * names the same contact as the first. Binding shows the raw name and a placeholder picture, then
 * checks the static title and image caches on ImageLoadTask. For names not yet cached it starts a
 * new ImageLoadTask.
 */
package daltevel;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valsaro.miandroigo.R;

public class HeaderSection implements Section {

    private SummaryStats data;
    private Context context;
    private ArrayList<ContactItem> items = new ArrayList<ContactItem>();

    public HeaderSection(Context context) {
        this.context = context;
    }

    public void setData(SummaryStats data) {
        this.data = data;
        buildItems();
    }

    private void buildItems() {
        items.clear();

        // Name on the first card, kept so the second card can be skipped when both name the same
        // contact. It stays null if the first card was not added.
        String mostName = null;

        if (data.mostContactedContacts != null && data.mostContactedContacts.length() > 0) {
            ContactItem item = new ContactItem();
            item.title = context.getString(R.string.stats_most_contacted_contact);
            // The expected layout is name:count:seconds, so "X:5:320" gives name X, count 5 and
            // time 320. Note the index order: parts[2] is time and parts[1] is count.
            String[] parts = data.mostContactedContacts.split(":");
            // Missing fields or non-numeric numbers throw, and the card is silently skipped. The
            // add and mostName come last, so half-filled items are never listed or compared.
            try {
                item.name = parts[0];
                item.time = Integer.valueOf(parts[2]);
                item.count = Integer.valueOf(parts[1]);
                items.add(item);
                mostName = item.name;
            } catch(Exception ex) {
            }
        }

        if (data.mostFreqContacts != null && data.mostFreqContacts.length() > 0) {
            ContactItem item = new ContactItem();
            item.title = context.getString(R.string.stats_most_freq_contact);
            String[] parts = data.mostFreqContacts.split(":");
            try {
                item.name = parts[0];
                item.time = Integer.valueOf(parts[2]);
                item.count = Integer.valueOf(parts[1]);
                // A second card with the same name is not listed, so getItemCount can be 0, 1 or
                // 2.
                if (mostName == null || !mostName.equals(item.name)) {
                    items.add(item);
                }
            } catch(Exception ex) {
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ContactViewHolder && items.size() > position) {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            ContactItem item = items.get(position);

            holder.titleText.setText(item.title);
            // time holds seconds and is formatted for display, and count becomes its decimal
            // string.
            holder.timeText.setText(TimeFormat.formatDuration(item.time));
            holder.countText.setText("" + item.count);
            holder.phoneText.setText(item.name);
            // The icon's tag is set to the name on every bind, so it always matches the item this
            // holder currently shows.
            holder.icon.setTag(item.name);

            // A key present in titles means the name was looked up before. Its title or image may
            // still be null, in which case the raw name or the placeholder is used.
            if (ImageLoadTask.titles.containsKey(item.name)) {
                String titleCached = ImageLoadTask.titles.get(item.name);
                String imagePathCached = ImageLoadTask.images.get(item.name);
                if (titleCached != null) {
                    holder.phoneText.setText(titleCached);
                } else {
                    holder.phoneText.setText(item.name);
                }
                if (imagePathCached != null) {
                    // Any current drawable is cleared before the cached image path is loaded as a
                    // URI.
                    if (holder.icon.getDrawable() != null) {
                        holder.icon.setImageBitmap(null);
                    }
                    holder.icon.setImageURI(Uri.parse(imagePathCached));
                } else {
                    holder.icon.setImageResource(R.mipmap.contact_face);
                }
            } else {
                // Not cached yet: show the placeholder and raw name now, and hand the name and
                // holder to a new ImageLoadTask.
                holder.icon.setImageResource(R.mipmap.contact_face);
                holder.phoneText.setText(item.name);
                new ImageLoadTask(context).execute(item.name, holder);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.stats_card_contact, parent, false);
        TextView titleText = (TextView) v.findViewById(R.id.stats_card_title);
        TextView timeText = (TextView) v.findViewById(R.id.stats_card_contact_time);
        TextView countText = (TextView) v.findViewById(R.id.stats_card_contact_nc);
        TextView phoneText = (TextView) v.findViewById(R.id.stats_card_contact_phone);
        ImageView iconView = (ImageView) v.findViewById(R.id.stats_card_contact_icon);
        return new ContactViewHolder(v, titleText, timeText, countText, phoneText, iconView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getViewType() {
        // Differs from the 0 and 2 used by the graph and footer sections.
        return 1;
    }

    /**
     * One card's parsed values: time in seconds, the count as parsed, and the card title.
     */
    public static class ContactItem {
        public String name;
        public int time = 0;
        public int count = 0;
        public String title;
    }

    /**
     * Through ListRowViews it exposes the icon and the name text.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder implements ListRowViews {
        public TextView timeText;
        public TextView countText;
        public TextView phoneText;
        public ImageView icon;
        public TextView titleText;

        public ContactViewHolder(View v, TextView titleText, TextView timeText, TextView countText, TextView phoneText, ImageView icon) {
            super(v);

            this.timeText = timeText;
            this.countText = countText;
            this.phoneText = phoneText;
            this.icon = icon;
            this.titleText = titleText;
        }

        @Override
        public ImageView getImageView() {
            return icon;
        }

        @Override
        public TextView getTextView() {
            return phoneText;
        }
    }
}
