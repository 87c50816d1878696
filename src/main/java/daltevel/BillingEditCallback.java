/*
 * Runs the contextual action mode that lets the user select rows of a billing list and then delete
 * or share them. A long press records the pressed row and asks the activity to start edit mode;
 * `startEditing` then saves the list's click listener, swaps in one that toggles selection in the
 * adapter, and keeps a running count for the mode title. The delete and share menu actions both
 * finish the mode, which makes `onDestroyActionMode` clear the adapter's selection and reset the
 * count. `stopEditing` puts back the listener saved by `startEditing`; if none was saved, the list
 * keeps a do-nothing click listener.
 */
package daltevel;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.BillingActivity;
import net.valsaro.miandroigo.dataformats.MonthBillingElement;

public class BillingEditCallback implements ActionMode.Callback
{
	private BillingActivity activity;
	private ListView listView;
	private MonthBillingAdapter billingList;
	/**
	 * Click listener that was in place before edit mode began. It stays null until `startEditing`
	 * runs, and `stopEditing` only restores it when it is not null.
	 */
	private AdapterView.OnItemClickListener savedClickListener = null;

	/**
	 * Row that was long-pressed to open edit mode, or -1 when there is none; `startEditing`
	 * preselects it.
	 */
	private int pendingPosition = -1;

	/**
	 * Number of rows this callback has seen the adapter accept as selected. It drives the title
	 * text and the decision to leave edit mode when a selection is refused.
	 */
	private int selectedCount = 0;

	public BillingEditCallback(BillingActivity parent, ListView listView, MonthBillingAdapter billingList)
	{
		this.activity = parent;
		this.listView = listView;
		this.billingList = billingList;

		// Long press is the entry point into edit mode; the activity is expected to call back into
		// `startEditing` with the created mode.
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				pendingPosition = position;
				BillingEditCallback.this.activity.startEditMode(BillingEditCallback.this);
				// Returning true consumes the long press, so the list does not also deliver a
				// normal click for it.
				return true;
			}
		});
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.billing_list_edit, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// False tells the framework the menu was not changed, so nothing is refreshed after
		// creation.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_bill_edit_del:
			{
				// Borrar facturas seleccionadas
				List<MonthBillingElement> items = billingList.getSelectedItems();
				// A bill is removed from the adapter only when deleting its local file reports
				// success, so bills whose deletion failed stay listed.
				for (int i = 0; i < items.size(); i++)
				{
					MonthBillingElement mbe = items.get(i);
					if (BillFiles.deleteLocalBill(activity, mbe))
					{
						billingList.remove(mbe);
					}
				}
				// Once the last row is gone, the activity shows its empty view in place of the
				// list.
				if (billingList.isEmpty())
					activity.setEmptyViewVisible(true);
				// Finishing the mode leads to `onDestroyActionMode`, which clears whatever
				// selection remains.
				mode.finish();
				return true;
			}
			case R.id.menu_bill_edit_share:
			{
				// Compartir facturas seleccionadas
				ArrayList<Uri> uris = new ArrayList<>();
				List<MonthBillingElement> items = billingList.getSelectedItems();
				for (int i = 0; i < items.size(); i++)
				{
					// One content URI per selected bill goes into the `EXTRA_STREAM` list of a
					// multiple-send intent.
					uris.add(items.get(i).getUri());
				}

				// Compartir
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				intent.setType("application/pdf");
				// The chooser lets the user pick the target app, with a localized prompt.
				activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ba_edit_share_msg)));

				mode.finish();
				return true;
			}
			default:
				break;
		}

		// False for unknown menu items lets other handlers deal with them.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		billingList.clearSelection();
		selectedCount = 0;
	}

	public void startEditing(final ActionMode actionMode)
	{
		savedClickListener = listView.getOnItemClickListener();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap toggles the row: select it if it is not selected now, otherwise remove the
				// selection.
				boolean select = !billingList.isSelected(position);
				if (select)
				{
					// The adapter may refuse a selection; the count only grows on success. A
					// refusal while nothing is selected ends edit mode.
					if (billingList.setSelected(position, select))
					{
						selectedCount++;
					}
					else
					{
						// No se pudo seleccionar y no queda nada seleccionado: salir del modo edición
						if (selectedCount == 0)
							actionMode.finish();
					}
				}
				else
				{
					// The count only drops when the adapter reports that a selection was actually
					// removed.
					if (billingList.removeSelection(position))
						selectedCount--;
				}
				updateTitle(actionMode);
			}
		});

		// Preselects the long-pressed row so edit mode opens with it checked and the title already
		// showing a count.
		if (pendingPosition >= 0)
		{
			if (billingList.setSelected(pendingPosition, true))
				selectedCount++;
			updateTitle(actionMode);
		}
	}

	private void updateTitle(ActionMode actionMode)
	{

		// Exactly one selection uses the singular title. Any other count, zero included, fills the
		// plural format string; for example, 3 gives `ba_edit_title_n` formatted with 3.
		if (selectedCount == 1)
		{
			actionMode.setTitle(activity.getString(R.string.ba_edit_title_1));
		}
		else
		{
			actionMode.setTitle(String.format(activity.getString(R.string.ba_edit_title_n), selectedCount));
		}
	}

	/**
	 * Installs a no-op click listener first, so that taps stop toggling selection even when there
	 * is no saved listener to restore.
	 */
	public void stopEditing(ActionMode actionMode)
	{
		// Poner el listener de "no hacer nada"
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});

		// Establecer el listener guardado
		if (savedClickListener != null)
			listView.setOnItemClickListener(savedClickListener);
	}
}
