/*
 * Shows call details in a list through a CallLogAdapter built on a MonthCursor. Data can arrive
 * through setCallData before or after the view exists. viewCreated decides whether it is applied
 * at once, and onCreateView applies whatever was stored earlier. Each rebuild swaps in a new
 * adapter and keeps the replaced one in oldAdapters until onDestroyView closes them all. When the
 * list has entries on platforms with runtime permissions and contacts access is missing, it asks
 * for READ_CONTACTS.
 */
package net.valsaro.miandroigo.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import daltevel.ApiLevel;
import daltevel.CallLogAdapter;
import daltevel.DetailedCall;
import daltevel.MonthCursor;
import daltevel.SummaryStats;

import net.valsaro.miandroigo.R;

public class CallDetailsFragment extends ListFragment {
	private View rootView;
	private ListView listView;


	private List<DetailedCall> calls = null;
	/**
	 * The adapter is built only from callProvider; calls only decides, together with it, whether
	 * the list is shown.
	 */
	private MonthCursor callProvider = null;
	private SummaryStats stats = null;

	private String callInfo = null;
	/**
	 * True only between onCreateView and onDestroyView.
	 */
	private boolean viewCreated = false;


	// Replaced adapters, released when the view is destroyed
	private final ArrayList<CallLogAdapter> oldAdapters = new ArrayList<>();

	public static CallDetailsFragment newInstance() {
		return new CallDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public synchronized View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.calls_tab, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		viewCreated = true;
		// Applies data that setCallData stored before the view existed.
		updateList();
		updateEmptyState();
		return rootView;
	}

	/**
	 * Closes every replaced adapter and the current one before clearing the list, so each one is
	 * closed only once.
	 */
	public synchronized void onDestroyView() {
		super.onDestroyView();
		if (listView != null && listView.getAdapter() instanceof CallLogAdapter) {
			oldAdapters.add((CallLogAdapter) listView.getAdapter());
		}
		for (int i = 0; i < oldAdapters.size(); i++) {
			oldAdapters.get(i).close();
		}
		oldAdapters.clear();
		viewCreated = false;
	}

	public synchronized void setCallData(
			List<DetailedCall> details,
			MonthCursor provider,
			SummaryStats stats,
			String callInfo) {
		calls = details;
		this.stats = stats;
		this.callInfo = callInfo;
		callProvider = provider;
		if (viewCreated) {
			updateList();
			updateEmptyState();
		}
	}

	synchronized public void refresh() {
		updateList();
	}

	private synchronized void updateList() {
		// Either value being non-null shows the list, so the adapter may receive a null
		// callProvider when only calls was set.
		if (calls != null || callProvider != null) {
			showList();
			if (listView != null) {
				ListAdapter currentAdapter = listView.getAdapter();

				if (currentAdapter != null && currentAdapter instanceof CallLogAdapter) {
					// The replaced adapter is not closed here; onDestroyView closes it along with
					// the others.
					oldAdapters.add((CallLogAdapter) currentAdapter);
				}

				CallLogAdapter adapter = new CallLogAdapter(getActivity(), callProvider);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				// Permission is only requested once there is something to show.
				if (adapter.getCount() > 0 && ApiLevel.hasRuntimePermissions() &&
						ContextCompat.checkSelfPermission(
								getActivity(),
								Manifest.permission.READ_CONTACTS) !=
								PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							getActivity(),
							Manifest.permission.READ_CONTACTS)) {
						Toast.makeText(getActivity(), getString(R.string.permission_contacts),
								Toast.LENGTH_LONG).show();
					}
					// The request code 95 comes back in the activity's permission-result callback.
					ActivityCompat.requestPermissions(
							getActivity(),
							new String[]{Manifest.permission.READ_CONTACTS},
							95);
				}
			}
		} else {
			hideList();
		}
	}

	public void updateEmptyState() {
		// Acts only when callInfo or stats is missing.
		if (callInfo == null || stats == null) {
			onNoData();
		}
	}

	private void showList() {
		listView.setVisibility(View.VISIBLE);
	}

	private void hideList() {
		listView.setVisibility(View.GONE);
	}

	private void onNoData() {
	}
}
