/*
 * Configures the smart widget: the user picks an account in a spinner and sets a privacy checkbox,
 * and onFinish saves both under the widget id. onCreate reads the widget id from the launching
 * intent and fills the spinner, and onItemSelected keeps account on the current selection.
 * saveWidget reads the privacy flag, stores account and flag through WidgetStateBuilder, refreshes
 * the widget through SmartWidgetProvider and returns RESULT_OK with the id before finishing.
 */
package net.valsaro.miandroigo.widget.activities;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import daltevel.Account;
import daltevel.AppPreferences;
import daltevel.Logger;
import daltevel.WidgetStateBuilder;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.widget.SmartWidgetProvider;

/**
 * Actividad de configuración del widget inteligente
 */
public class SmartWidgetConfigActivity extends AppCompatActivity 
implements android.widget.AdapterView.OnItemSelectedListener{

	/**
	 * Stays -1 when the intent carries no extras.
	 */
	private int appWidgetId = -1;
	private Account account = null;
	private CheckBox privacyCheckBox = null;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swidget_config_act);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		
		getSupportActionBar().setIcon(R.mipmap.app_logo);

		this.getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setDisplayUseLogoEnabled(true);

		// Any exception while reading the extras is caught so that onCreate carries on.
		try{
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				appWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
		}catch(Exception e){
			// Falls back to a fixed widget id instead of leaving the default.
			appWidgetId = 4;
		}
		

		// Obtenemos la lsita de cuentas
		List<Account> accounts = AppPreferences.getInstance(this).getAccounts(false);
		
		// privacyCheckBox is looked up only in the else branch, so it stays null on this path.
		if(accounts.size() < 1){
			Toast.makeText(this, R.string.wgo_no_accounts, Toast.LENGTH_LONG).show();
			this.finish();
		}else{
			Logger.log("Anadido widget con id="+appWidgetId);
			
			this.getSupportActionBar().setSubtitle(R.string.wgo_add_widget);
			
			privacyCheckBox = (CheckBox) findViewById(R.id.wgo_privacy);
			
			Spinner btnAccounts = (Spinner) this.findViewById(R.id.wc_account_spinner);
			// Loadeamos el selector de cuentas
			
			ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(this,
			        android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			
			for(int i = 0; i < accounts.size(); i++){
				adapter.add(accounts.get(i));
			}
			
			btnAccounts.setAdapter(adapter);
			// Gives onFinish a non-null account even if the spinner never reports a selection.
			this.account = accounts.get(0);
			btnAccounts.setOnItemSelectedListener(this);
		}
		
	}

	/**
	 * Fin de la configuracion: guardamos el widget
	 */
	public void onFinish(View v){
		Logger.log("Fin config widget="+this.appWidgetId+" con cuenta "+account.getUserName());
		this.saveWidget();	
	}

	/**
	 * Guardamos la configuracion realizada para este widget id y actualizamos
	 */
	public void saveWidget(){
		
		// The privacy flag is read at save time, not tracked on each click.
		boolean privacy = privacyCheckBox.isChecked();
		
		WidgetStateBuilder.saveAccount(this, appWidgetId, account, privacy);
		
		AppWidgetManager aw = AppWidgetManager.getInstance(this);
		// Refreshes the widget before finishing, so it shows the saved account at once.
		SmartWidgetProvider.updateWidget(this, aw, appWidgetId, true);
		
		Intent resultValue = new Intent();
		// The host needs the widget id back with RESULT_OK to keep the new widget.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		
		this.finish();
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Obtenemos el selector de cuentas sel<eccionadas
		Account a = (Account) parent.getItemAtPosition(position);
		// Only records the choice; nothing is reloaded until saveWidget runs.
		this.account = a; // Sacamos la cuenta de esta posición
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
