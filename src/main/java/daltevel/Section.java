/*
 * Contract each card block implements: it takes SummaryStats, counts its items, creates and binds
 * its own holders, and returns its view type.
 */
package daltevel;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface Section {
    void setData(SummaryStats data);
    int getItemCount();
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position);
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);
    void onViewAttachedToWindow(RecyclerView.ViewHolder holder);
    void onViewDetachedFromWindow(RecyclerView.ViewHolder holder);
    int getViewType();
}
