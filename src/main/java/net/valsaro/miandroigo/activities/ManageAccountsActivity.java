/*
 * Lists the stored accounts in a ListView and lets the user act on each one. setupViews inflates
 * the layout, sets up the toolbar and action bar, fills the list through loadAccounts and
 * registers the list for taps and long presses. A tap opens the extras options dialog for that
 * account. The context menu deletes the account, makes it the default, opens the same options
 * dialog or starts the password change flow in LoginActivity. Changes that alter the list rebuild
 * the adapter from AppPreferences, and a result for request code 3002 with a positive result code
 * rebuilds the whole screen.
 */
package net.valsaro.miandroigo.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import daltevel.ActionBarHelper;
import daltevel.Account;
import daltevel.AccountListAdapter;
import daltevel.AppPreferences;
import daltevel.ExtrasOptionsDialog;
import daltevel.PhoneMasker;

import net.valsaro.miandroigo.R;

@SuppressWarnings("RedundantCast")
public class ManageAccountsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.am_accounts);
	}

	private void loadAccounts() {
		// Builds a fresh adapter from the current account list on every call instead of updating
		// the old one, so the list mirrors AppPreferences after a delete or a default change. The
		// context menu handlers index getAccounts(false) by list position, so both reads must
		// return the accounts in the same order.
		AccountListAdapter adapter = new AccountListAdapter(getApplicationContext(), 0, AppPreferences.getInstance(this).getAccounts(false), true);
		ListView accountsList =  (ListView)findViewById(R.id.accounts_list);
		accountsList.setAdapter(adapter);
	}

	private void setupViews() {
		setContentView(R.layout.account_list_main);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		
		ActionBarHelper bar = new ActionBarHelper(this);
		bar.setHomeEnabled(true);
		bar.setHomeAsUp(true);
		bar.setBackgroundColor(getResources().getColor(R.color.default_actionbar));
		
		loadAccounts();

		// Looked up again because loadAccounts keeps no reference. The click listener and context
		// menu registration must be redone whenever setupViews runs again from onActivityResult,
		// because setContentView replaces the views.
		ListView accountsList =  (ListView)findViewById(R.id.accounts_list);
		accountsList.setOnItemClickListener(this);
		registerForContextMenu(accountsList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.accounts_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_add_account:
			LoginActivity.startAddAccount(this);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3002:
				// Any positive result code rebuilds the layout and the list; zero or negative
				// codes leave the screen as it is.
				if (resultCode>0) {
					// something changed
					setupViews();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId()==R.id.accounts_list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// The header shows the masked number of the account at the long-pressed position, read
			// from the same list the adapter was built from.
			menu.setHeaderTitle(PhoneMasker.maskNumber(this, AppPreferences.getInstance(this).getAccounts(false).get(info.position)));
			// The fourth argument is the display order, so the menu reads: set default (1), change
			// password (2), delete (3), options (4). The item ids 2 to 5 are what
			// onContextItemSelected branches on.
			menu.add(Menu.FIRST, 2, 3, getResources().getString(R.string.am_account_del));
			menu.add(Menu.FIRST, 3, 1, getResources().getString(R.string.am_account_default));
			menu.add(Menu.FIRST, 4, 4, getResources().getString(R.string.ex_options));
			menu.add(Menu.FIRST, 5, 2, getResources().getString(R.string.am_account_change_pass));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Position of the long-pressed row, used as an index into a freshly read account list for
		// every action.
		int index = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		boolean done = false;
		Account acc;
		if (item.getItemId()==2) {
			// Delete account
			acc = AppPreferences.getInstance(this).getAccounts(false).get(index);
			AppPreferences.getInstance(this).removeAccount(acc);
			// Reload lists
			loadAccounts();
			done = true;
		} else if (item.getItemId()==3) {
			// Set default account
			acc = AppPreferences.getInstance(this).getAccounts(false).get(index);
			AppPreferences.getInstance(this).setDefaultAccount(acc);
			// Reload lists
			loadAccounts();
			done = true;
		} else if (item.getItemId()==4) {
			// Options
			acc = AppPreferences.getInstance(this).getAccounts(false).get(index);
			ExtrasOptionsDialog extrasOptionsDialog = new ExtrasOptionsDialog(this, acc, null);
			extrasOptionsDialog.show();
			done = true;
		} else if (item.getItemId()==5) {
			// Change password
			LoginActivity.startBadLogin(this,
					AppPreferences.getInstance(this).getAccounts(false).get(index).getUserName()
			);
			done = true;
		} else {
			// Ids outside 2 to 5 fall through to the platform's default handling.
			done = super.onContextItemSelected(item);
		}
		return done;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
		// Unlike the context menu, a tap reads the account from the adapter rather than from
		// AppPreferences.
		Account account = (Account) list.getItemAtPosition(pos);
		ExtrasOptionsDialog extrasOptionsDialog = new ExtrasOptionsDialog(this, account, null);
		extrasOptionsDialog.show();
	}
}
