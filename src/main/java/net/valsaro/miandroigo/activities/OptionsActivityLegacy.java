/*
 * Preference screen that OptionsActivity.launch opens below Ice Cream Sandwich, under the same
 * request code. It shows the language, VAT and privacy settings from preferences_legacy, with a
 * checkbox for privacy. Like the newer screen, it wraps the layout in a toolbar through
 * setContentView and reports changes to the caller through sendResult extras. Unlike that screen,
 * the privacy checkbox is handled on click by handing the checkbox itself to
 * PasswordPreferenceDialog or PrivacyPasswordDialog, and no privacy flag is reported.
 */
package net.valsaro.miandroigo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import daltevel.ApiLevel;
import daltevel.AppPreferences;
import daltevel.LocaleManager;
import daltevel.Logger;
import daltevel.PasswordPreferenceDialog;
import daltevel.PrivacyPasswordDialog;
import daltevel.ReportDialog;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.utils.AppUtils;

@SuppressWarnings("deprecation")
public class OptionsActivityLegacy extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {
	
	private Preference appLanguagePref;
	private Preference showVatPref;
	private Toolbar toolbar;
	
	private boolean vatChanged = false;
	private boolean langChanged = false;
	private boolean accountsChanged = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences_legacy);
		findPreference("showAbout").setOnPreferenceClickListener(this);
		findPreference("showReporting").setOnPreferenceClickListener(this);
		findPreference("showAccounts").setOnPreferenceClickListener(this);
		findPreference("updatePRO").setOnPreferenceClickListener(this);

		// password
		CheckBoxPreference accNumberPrivacyPref = (CheckBoxPreference)findPreference("acc_number_privacy");
		accNumberPrivacyPref.setOnPreferenceClickListener(this);
		// The checked state comes from whether a password is stored, overriding any saved checkbox
		// value.
		accNumberPrivacyPref.setChecked(AppPreferences.getInstance(this).hasPassword());

		// Init preferences manager
		appLanguagePref = findPreference("app_language");
		showVatPref = findPreference("show_vat");
		// Unregistered in onDestroy; the listener reacts only to the language and VAT keys.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateLanguageSummary(AppPreferences.getInstance(this).getAppLanguage());
		updateVatSummary("" + AppPreferences.getInstance(this).getVatRate());
		
		// App version for about
		findPreference("pref_proabout").setSummary("v" + AppUtils.getCachedName(getApplicationContext()));
	}

	@Override
	public void setContentView(int layoutResID) {
		// Intercepts the layout PreferenceActivity installs and nests it under content_wrapper
		// below the toolbar. toolbar is assigned only here, and onStart dereferences it.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_options_main, new LinearLayout(this), false);

		toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(this);
		ViewGroup content = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
		LayoutInflater.from(this).inflate(layoutResID, content, true);

		super.setContentView(contentView);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		toolbar.setSubtitle(R.string.menu_prefs);
		toolbar.setTitle(R.string.app_name);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Dismisses an open about dialog so its window does not outlive the activity.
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
		// Create and show dialog
		aboutDialog = aboutDialogBuilder.create();
		aboutDialog.show();
	}

	public void closeAbout(View view) {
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
		} else if (pref.getKey().equals("acc_number_privacy")) {
			CheckBoxPreference checkpref = (CheckBoxPreference)pref;
			// By the time the click listener runs the checkbox has already flipped. Checked
			// therefore means the user is enabling privacy and must set a password; unchecked
			// means disabling it and the old password is asked for.
			if (checkpref.isChecked()) {
				// have to set password
				new PasswordPreferenceDialog(this, checkpref).show();
			} else {
				// have to ask for old password
				new PrivacyPasswordDialog(this, checkpref).show();
			}
		} else if (pref.getKey().equals("showAccounts")) {
			startActivity(new Intent(getApplicationContext(), ManageAccountsActivity.class));
			// Raised on opening the accounts screen, since no result comes back from it.
			accountsChanged = true;
			sendResult();
		}
		// Returns true for every key, marking the click as handled.
		return true;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Logger.log("Changed preference: " + key);
		if (key.equals("app_language")) {
			// Defaults to "auto" when unset; the summary then reads "Auto" unless that code
			// appears in langs_values.
			String langCode = sharedPreferences.getString(key, "auto");
			updateLanguageSummary(langCode);
			langChanged = true;
			sendResult();
			LocaleManager.setLanguage(getApplicationContext(), langCode);
		} else if (key.equals("show_vat")) {
			updateVatSummary(sharedPreferences.getString(key, "0"));
			vatChanged = true;
			sendResult();
		}
	}
	
	private void updateLanguageSummary(String languageCode) {
		int index = -1;
		// Linear search in langs_values; the matching index selects the name in the parallel
		// langs_names array, so a match at index 1 shows langs_names[1].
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
		// A value not found in tax_values leaves index at -1 and shows "No". A found name is
		// adjusted to how this API level renders percent signs.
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
			// Brings back an existing MainViewActivity and clears this screen above it, rather
			// than opening another copy.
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
		// Each call rebuilds the extras from every flag set so far. There is no privacy flag here,
		// and the result code is RESULT_CANCELED.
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
		setResult(RESULT_CANCELED, retIntent);
	}

	@Override
	public void onClick(View v) {
		// Wired only to the toolbar navigation icon.
		finish();
	}
}
