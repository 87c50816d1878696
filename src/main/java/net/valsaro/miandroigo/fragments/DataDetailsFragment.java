/*
 * Shows a list of data-usage entries with a footer giving the formatted total. setData stores both
 * values and applies them at once only when the view exists; otherwise onCreateView applies them.
 * A null list hides both the list and the footer, and a null total leaves the footer text as it
 * was.
 */
package net.valsaro.miandroigo.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import daltevel.DataUsageAdapter;
import daltevel.DetailedUsage;
import daltevel.SizeFormat;

import net.valsaro.miandroigo.R;

public class DataDetailsFragment extends ListFragment {
	private View rootView;
	private TextView footer;
	private ListView listView;

	private List<DetailedUsage> entries;
	private Float total;
	/**
	 * True only between onCreateView and onDestroyView, so setData never touches views that are
	 * gone.
	 */
	private boolean viewCreated = false;

	public static DataDetailsFragment newInstance() {
		return new DataDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public synchronized View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.data_tab, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		footer = (TextView) rootView.findViewById(R.id.data_footer);
		viewCreated = true;
		// Applies data stored by setData before the view existed.
		updateList();
		updateFooter();
		return rootView;
	}

	public synchronized void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
	}

	public synchronized void setData(List<DetailedUsage> data, Float amount) {
		entries = data;
		total = amount;
		if (viewCreated) {
			updateList();
			updateFooter();
		}
	}

	private void updateList() {
		if (entries != null) {
			showViews();
			// A fresh adapter over the same entries list is built on every update.
			DataUsageAdapter adapter = new DataUsageAdapter(getActivity(), 0, entries);
			if (listView != null) {
				this.listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			hideViews();
		}
	}

	private void updateFooter() {
		// With no total the footer keeps its earlier text.
		if (total != null) {
			footer.setText(
					getResources().getString(R.string.data_consumption) + " " + SizeFormat.formatFileSize(total)
			);
		}
	}

	private void showViews() {
		listView.setVisibility(View.VISIBLE);
		footer.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the footer too, so a stale total never shows without its list.
	 */
	public void hideViews() {
		listView.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}
}
