/*
 * Shows SummaryStats in a vertical RecyclerView through a ContactsSectionAdapter, and keeps the
 * whole root view invisible while stats is null. setData stores the account and stats and redraws
 * only when the view exists. Chart animation runs through two flags. requestRefresh animates at
 * once unless an animation is already pending. Each updateView clears the pending flag and
 * animates again if a request still stands, so every redraw replays the animation until
 * cancelRefresh clears the request.
 */
package net.valsaro.miandroigo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import daltevel.Account;
import daltevel.ContactsSectionAdapter;
import daltevel.SummaryStats;

import net.valsaro.miandroigo.R;

public class StatsFragment extends Fragment {
	private Account account;

	private SummaryStats stats;

	private View rootView;
	private RecyclerView recyclerView;

	private boolean viewCreated = false;

	private ContactsSectionAdapter adapter = null;

	private boolean refreshPending = false;
	private boolean refreshRequested = false;

	public static StatsFragment newInstance() {
		return new StatsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public synchronized View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.stats_content, container, false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.stats_recycler_view);
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(manager);

		try {
			// Casting null succeeds, so adapter stays null when the newly inflated RecyclerView
			// has none.
			adapter = (ContactsSectionAdapter) recyclerView.getAdapter();
		} catch (Exception e) {

		}

		viewCreated = true;
		// Applies stats stored by setData before the view existed.
		updateView();
		return rootView;
	}

	public synchronized void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public synchronized void setData(Account account, SummaryStats stats) {
		this.account = account;
		this.stats = stats;

		if (viewCreated) {
			this.updateView();
		}
	}

	@SuppressWarnings("deprecation")
	private void updateView() {

		if (stats == null && viewCreated) {
			if (rootView != null) {
				rootView.setVisibility(View.INVISIBLE);
			}
		} else if (viewCreated) {
			if (rootView != null) {
				rootView.setVisibility(View.VISIBLE);
			}

			// The adapter is created once; later updates push new stats into the existing adapter.
			if (recyclerView.getAdapter() == null) {
				adapter = new ContactsSectionAdapter(getActivity(), stats);

				recyclerView.setAdapter(adapter);
			} else {
				adapter = (ContactsSectionAdapter) recyclerView.getAdapter();
				adapter.updateModel(stats);
			}

			// Cleared so the standing request below can animate again for this redraw.
			refreshPending = false;

			if (refreshRequested) { //Se ha pedido refrescar.
				refreshAdapter();
				refreshPending = true;
			}
		}
	}

	public void requestRefresh() {
		refreshRequested = true;

		// Calling requestRefresh twice before the next updateView animates only once.
		if (!refreshPending) {
			refreshAdapter();
			refreshPending = true;
		}
	}

	public void cancelRefresh() {
		// Only clears the request; refreshPending stays as it is, so a later requestRefresh waits
		// for updateView before animating.
		refreshRequested = false;
	}


	private void refreshAdapter() {
		// Null until the first updateView with stats, so an early request animates nothing.
		if (adapter != null) {
			adapter.animateCharts();
		}
	}

	public void refreshView() {
		updateView();
	}
}
