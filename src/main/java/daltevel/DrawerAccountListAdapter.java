/*
 * Feeds an ExpandableListView in which each Account in the list is a group row, showing a masked
 * number and a colour tag. Every group has exactly two child rows: an account-options entry and a
 * bills entry. Rows are inflated once and then recycled, with a view holder stored as the tag
 * caching the looked-up child views.
 */
package daltevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.valsaro.miandroigo.R;

public class DrawerAccountListAdapter extends BaseExpandableListAdapter {

    private Context               context;
    private LayoutInflater        inflater;
    private List<Account>        groups;

    public DrawerAccountListAdapter(Context context, List<Account> accounts) {
        this.context = context;
        this.groups = accounts;
        this.inflater = LayoutInflater.from(context);
        // A null list is replaced with an empty one, so getGroupCount returns 0 instead of
        // throwing.
        if (groups == null) {
            groups = new ArrayList<Account>();
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Child rows carry no data object, so the child index itself is returned.
        return childPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are group*10 + child, so group 3 child 1 gives 31. They stay unique while a group
        // has fewer than 10 children, and each group has 2.
        return groupPosition * 10 + childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        // On first use the layout is inflated and its child views are cached in a holder stored as
        // the tag. Recycled rows read that holder back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nav_acc_list_child, null);
            viewHolder = new ChildViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.child_text);
            viewHolder.miniImage = (ImageView) convertView.findViewById(R.id.child_mini_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }

        Account currentAccount = (Account) getGroup(groupPosition);
        // Child 0 is the account-options entry, and any other index, in practice 1, is the bills
        // entry.
        if (childPosition == 0) {
            viewHolder.text.setText(R.string.menu_account_options);
            viewHolder.miniImage.setImageResource(R.mipmap.ic_action_settings);
        } else {
            viewHolder.text.setText(R.string.ba_title);
            viewHolder.miniImage.setImageResource(R.mipmap.ic_action_bills);
        }

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return 2;
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nav_acc_list_item, null);
            viewHolder = new GroupViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.account_text);
            viewHolder.colorTag = convertView.findViewById(R.id.account_color_tag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        Account currentAccount = (Account) getGroup(groupPosition);
        // The label comes from PhoneMasker rather than the raw account. The colour tag follows the
        // account's colour index through WidgetColorTheme.
        viewHolder.text.setText(PhoneMasker.maskNumber(context, currentAccount));
        WidgetColorTheme.ColorTheme theme = WidgetColorTheme.pickTheme(context, currentAccount.getColorIndex());
        viewHolder.colorTag.setBackgroundColor(theme.color);

        return convertView;
    }

    public boolean hasStableIds() {
        // Ids come from positions, not from the accounts, so they change when the list changes.
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setGroups(List<Account> groups) {
        // Replaces the backing list without the constructor's null check, so a null list is stored
        // as given.
        this.groups = groups;
    }

    public static class ChildViewHolder {
        public TextView  text;
        public ImageView miniImage;
    }

    public static class GroupViewHolder {
        public TextView text;
        public View     colorTag;
    }
}
