/*
 * Shows the preference screen for language, VAT display and account number privacy, plus entries
 * for about, problem reporting, account management and the store page. Preference clicks and
 * shared-preference changes go through onPreferenceClick and onSharedPreferenceChanged. These
 * update summaries, raise change flags and call sendResult, so the caller started through launch
 * receives the flags as extras. The privacy switch is guarded by password dialogs: the listener
 * rolls the stored value back and lets PasswordSetupDialog or PrivacyToggleCallback commit the
 * final state, with privacyState holding the confirmed value they share. setContentView wraps the
 * preference layout in a toolbar layout, which onStart depends on.
 */
package net.valsaro.miandroigo.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import daltevel.ActionBarHelper;
import daltevel.ApiLevel;
import daltevel.AppPreferences;
import daltevel.LocaleManager;
import daltevel.Logger;
import daltevel.PasswordAskDialog;
import daltevel.PasswordSetupDialog;
import daltevel.ReportDialog;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.utils.AppUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OptionsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {
	
	public static void launch(Activity context) {
		// Both branches use request code 5001, so the caller handles the result the same way
		// whichever screen opened.
		if (ApiLevel.isAtLeastIceCreamSandwich()) {
			context.startActivityForResult(new Intent(context, OptionsActivity.class), 5001);
		} else {
			// legacy
			context.startActivityForResult(new Intent(context, OptionsActivityLegacy.class), 5001);
		}
	}

	private Toolbar toolbar;

	// Preferences
	private SwitchPreference privacyPref;
	private Preference appLanguagePref;
	private Preference showVatPref;
	
	// Result flags for the caller
	private boolean vatChanged = false;
	private boolean langChanged = false;
	private boolean accountsChanged = false;
	private boolean privacyChanged = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ActionBarHelper bar = new ActionBarHelper(this);
		bar.setHomeEnabled(true);
		bar.setHomeAsUp(true);
		bar.setBackgroundColor(getResources().getColor(R.color.default_actionbar));

		addPreferencesFromResource(R.xml.preferences);
		findPreference("showAbout").setOnPreferenceClickListener(this);
		findPreference("showReporting").setOnPreferenceClickListener(this);
		findPreference("showAccounts").setOnPreferenceClickListener(this);
		findPreference("updatePRO").setOnPreferenceClickListener(this);

		// password
		privacyPref = (SwitchPreference)findPreference("acc_number_privacy");
		privacyPref.setOnPreferenceClickListener(this);
		// The switch starts from whether a password is stored, not from the saved preference
		// value.
		privacyPref.setChecked(AppPreferences.getInstance(this).hasPassword());

		privacyState = new Ref<>();
		// Snapshot of the confirmed privacy state. onSharedPreferenceChanged compares new values
		// against it to tell a user toggle apart from its own rollback writes.
		privacyState.value = privacyPref.isChecked();

		// Init preferences manager
		appLanguagePref = findPreference("app_language");
		showVatPref = findPreference("show_vat");
		// Registered only after the preferences it updates have been found, since the listener
		// writes to appLanguagePref, showVatPref and privacyPref. It is unregistered in onDestroy.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateLanguageSummary(AppPreferences.getInstance(this).getAppLanguage());
		updateVatSummary("" + AppPreferences.getInstance(this).getVatRate());
		
		// App version for about
		findPreference("pref_proabout").setSummary("v" + AppUtils.getCachedName(getApplicationContext()));
	}

	@Override
	public void setContentView(int layoutResID) {
		// PreferenceActivity installs its list layout through this method; intercepting it nests
		// that layout inside content_wrapper below the toolbar. toolbar is assigned only here, so
		// onStart relies on this having run first.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_options_main, new LinearLayout(this), false);

		toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(this);
		ViewGroup content = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
		LayoutInflater.from(this).inflate(layoutResID, content, true);
		
		super.setContentView(contentView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		toolbar.setSubtitle(R.string.menu_prefs);
		toolbar.setTitle(R.string.app_name);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops callbacks into a destroyed activity, and closing the about dialog
		// keeps its window from outliving the activity.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		closeAbout(null);
	}

	Dialog aboutDialog = null;
	
	private void showAbout() {
		AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View aboutLayout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.about_root));
		aboutDialogBuilder.setView(aboutLayout)
					.setNegativeButton(R.string.about_close, null);
		// Format app version
		TextView versionLabel = (TextView)aboutLayout.findViewById(R.id.about_version);
		versionLabel.setText(AppUtils.getCachedName(getApplicationContext()));
		// Show privacy policy
		TextView privacyView = (TextView)aboutLayout.findViewById(R.id.about_privacy);
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
		privacyView.setText(Html.fromHtml("<a href=\"http://policy.example/privacy_policy.html\">" + getString(R.string.about_privacypolicy) + "</a>"));
		// Create and show dialog
		aboutDialog = aboutDialogBuilder.create();
		aboutDialog.show();
	}

	public void closeAbout(View view) {
		// Does nothing when no dialog is open, so onDestroy can call it unconditionally.
		if (aboutDialog != null) {
			aboutDialog.dismiss();
			aboutDialog = null;
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref.getKey().equals("showAbout")) {
			showAbout();
		} else if (pref.getKey().equals("showReporting")) {
			ReportDialog reportDialog = new ReportDialog(this);
			reportDialog.show();
		} else if (pref.getKey().equals("updatePRO")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.valsaro.miandroigo")));
		} else if (pref.getKey().equals("showAccounts")) {
			startActivity(new Intent(getApplicationContext(), ManageAccountsActivity.class));
			// Flagged as soon as the accounts screen is opened, because this screen gets no result
			// back from it.
			accountsChanged = true;
			sendResult();
		}
		// Returns true for every key, including the privacy switch, which has no branch here; its
		// change is handled in onSharedPreferenceChanged.
		return true;
	}

	/**
	 * Mutable holder for a value shared between the activity and its callbacks.
	 * @param <T> Type of the wrapped value.
	 */
	public static class Ref<T> {
		public T value;
	}

	private Ref<Boolean> privacyState;

	/**
	 * Callback used on the password obtaining events from the privacy toggler.
	 *
	 * Toggles the privacy state of to the specified value on the passed shared preferences.
	 */
	public static class PrivacyToggleCallback implements PasswordAskDialog.PasswordCallback {
		private SharedPreferences prefs = null;
		private Ref<Boolean> state = null;
		private String key;
		private OptionsActivity owner;

		public PrivacyToggleCallback(OptionsActivity owner, SharedPreferences prefs, String key, Ref<Boolean> state) {
			this.prefs = prefs;
			this.key = key;
			this.state = state;
			this.owner = owner;
		}

		private void setPrivacy(boolean b) {
			// state is updated before the commit, so when onSharedPreferenceChanged sees the new
			// value it already matches privacyState and no further dialog opens.
			state.value = b;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, b);
			editor.commit();
		}

		@Override
		public void onAccepted() {
			// Obtained old password ok.
			setPrivacy(false);
			// Turning privacy off also clears the stored password, once the old one has been
			// confirmed.
			AppPreferences.getInstance(owner).setPassword(null);
			owner.privacyChanged = true;
			owner.sendResult();
		}

		@Override
		public void onCancelled() {
			// Cancelled. Revert the password state back to privacy-enabled
			setPrivacy(true);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Logger.log("Changed preference: " + key);
		if (key.equals("app_language")) {
			// Falls back to "auto" when no language is stored; updateLanguageSummary shows "Auto"
			// for any code not found in langs_values.
			String langCode = sharedPreferences.getString(key, "auto");
			updateLanguageSummary(langCode);
			langChanged = true;
			sendResult();
			LocaleManager.setLanguage(getApplicationContext(), langCode);
		} else if (key.equals("show_vat")) {
			updateVatSummary(sharedPreferences.getString(key, "0"));
			vatChanged = true;
			sendResult();
		} else if (key.equals("acc_number_privacy")) {
			// Example: privacyState is false and the user turns the switch on. hasPrivacy is true,
			// so false is written back, and that write's own change event matches privacyState and
			// does nothing; the setup dialog then takes over. Turning the switch off from true
			// writes true back and asks for the old password through PrivacyToggleCallback.
			boolean hasPrivacy = sharedPreferences.getBoolean(key, false);
			// Keeps the switch in step with the stored value, including the rollback writes below.
			privacyPref.setChecked(hasPrivacy);
			if (hasPrivacy!=privacyState.value) {
				if (hasPrivacy) {
					// Toggle pending. Reset to default state to wait for the password diallog
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(key, false);
					editor.commit();
					// have to set password now
					new PasswordSetupDialog(this, sharedPreferences, key, privacyState).show();
					// The flag is raised when the setup dialog opens, before the user completes
					// it.
					privacyChanged = true;
					sendResult();
				} else {
					// have to ask for old password

					// Toggle pending. Reset to default state to wait for the password diallog
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(key, true);
					editor.commit();
					PasswordAskDialog.PasswordCallback callback = new PrivacyToggleCallback(this, sharedPreferences, key, privacyState);
					new PasswordAskDialog(this, callback).show();
				}
			}
		}
	}
	
	private void updateLanguageSummary(String languageCode) {
		// langs_values and langs_names are parallel arrays: a code matching langs_values[2] shows
		// langs_names[2]. With no match, index stays -1 and the summary reads "Auto".
		int index = -1;
		String[] langCodes = getResources().getStringArray(R.array.langs_values);
		for (int k=0; k<langCodes.length; ++k) {
			if (langCodes[k].equals(languageCode)) {
				index = k;
				break;
			}
		}
		if (index>=0) {
			String name = getResources().getStringArray(R.array.langs_names)[index];
			appLanguagePref.setSummary(name);
		} else {
			appLanguagePref.setSummary("Auto");
		}
	}
	
	private void updateVatSummary(String percent) {
		int index = -1;
		String[] vatValues = getResources().getStringArray(R.array.tax_values);
		for (int k=0; k<vatValues.length; ++k) {
			if (vatValues[k].equals(percent)) {
				index = k;
				break;
			}
		}
		// Example: a name "21%" is set as "21%%" from Honeycomb on, which displays as "21%", and
		// as "21" on Cupcake or Donut. Other levels keep the name unchanged. A value missing from
		// tax_values shows "No".
		if (index>=0) {
			String name = getResources().getStringArray(R.array.tax_names)[index];
			if (ApiLevel.isAtLeastHoneycomb()) {
				// In honeycomb and above summary behaves like text formated string
				name = name.replace("%", "%%");
			} else if (ApiLevel.isCupcake() || ApiLevel.isDonut()){
				// In cupcake % is not shown
				name = name.replace("%", "");
			}
			showVatPref.setSummary(name);
		} else {
			showVatPref.setSummary("No");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainViewActivity.class);
			// CLEAR_TOP returns to an existing MainViewActivity in the task and finishes the
			// activities above it, including this one, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void sendResult() {
		// Rebuilt from all flags on each call, so every later call still carries earlier changes.
		// The result code stays RESULT_CANCELED, and the extras carry the information.
		Intent retIntent = new Intent();
		if (langChanged) {
			retIntent.putExtra("langChanged", true);
		}
		if (vatChanged) {
			retIntent.putExtra("showvatChanged", true);
		}
		if (accountsChanged) {
			retIntent.putExtra("accountsChanged", true);
		}
		if (privacyChanged) {
			retIntent.putExtra("privacyChanged", true);
		}
		setResult(RESULT_CANCELED, retIntent);
	}

	@Override
	public void onClick(View v) {
		// Only the toolbar navigation icon is wired to this listener, so it acts as a back button.
		finish();
	}
}
