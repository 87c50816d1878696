/*
 * Lets the user pick an account and up to two pieces of information for an info widget, then
 * stores that choice under the widget id and refreshes the widget. onCreate reads the widget id
 * from the launching intent, fills the account spinner and registers seven checkboxes, each tagged
 * with an integer type code. Choosing an account goes through loadAccount, which shows or hides
 * types 1, 5 and 7 from the account's stored snapshot, unchecks every box and calls
 * updateCheckBoxes. Each checkbox click re-runs updateCheckBoxes, which caps the selection at two
 * and keeps types 3 and 7 apart. onFinish turns the first two visible checked boxes into a primary
 * and an alternate mode, and saveConfig persists them, updates the widget and returns RESULT_OK.
 */
package net.valsaro.miandroigo.widget.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.List;

import daltevel.Account;
import daltevel.AccountRepository;
import daltevel.AccountSnapshot;
import daltevel.AppPreferences;
import daltevel.Logger;
import daltevel.WidgetInfoHelper;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.widget.InfoWidgetProvider;

/**
 * Actividad de configuración del widget
 */
public class InfoWidgetConfigurationActivity extends AppCompatActivity 
implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener{

	/**
	 * Stays -1 when the intent has no extras; becomes INVALID_APPWIDGET_ID when extras exist but
	 * lack the id.
	 */
	private int appWidgetId = -1;
	/**
	 * List order (1, 2, 6, 3, 7, 4, 5) is the order onFinish scans, so it decides which checked
	 * box becomes the primary mode.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	/**
	 * The account whose user name onFinish saves as the prefix; it starts as the first list entry
	 * and follows the spinner.
	 */
	private Account account = null;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_config_act);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		
		getSupportActionBar().setIcon(R.mipmap.app_logo);

		this.getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setDisplayUseLogoEnabled(true);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Obtenemos la lsita de cuentas
		List<Account> accounts = AppPreferences.getInstance(this).getAccounts(false);
		
		// With no accounts the activity finishes without calling setResult, so the host gets the
		// default canceled result.
		if(accounts.size() < 1){
			Toast.makeText(this, R.string.wgo_no_accounts, Toast.LENGTH_LONG).show();
			this.finish();
		}else{
			Logger.log("Anadido widget con id="+appWidgetId);
			
			this.getSupportActionBar().setSubtitle(R.string.wgo_add_widget);
			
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
			
			// Informacion a mostrar
			
			
			CheckBox cb1 =  (CheckBox) this.findViewById(R.id.wgo_balance);
			// The tag is the type code that loadAccount, updateCheckBoxes and onFinish read back
			// with an Integer cast, and it is stored as the widget mode.
			cb1.setTag(1);
			this.checkBoxes.add(cb1);
			
			CheckBox cb2 = (CheckBox) this.findViewById(R.id.wgo_billing);
			cb2.setTag(2);
			this.checkBoxes.add(cb2);
			
			CheckBox cb6 = (CheckBox) this.findViewById(R.id.wgo_billing_notax);
			cb6.setTag(6);
			this.checkBoxes.add(cb6);
			
			CheckBox cb3 = (CheckBox) this.findViewById(R.id.wgo_data);
			cb3.setTag(3);
			this.checkBoxes.add(cb3);
			
			CheckBox cb7 = (CheckBox) this.findViewById(R.id.wgo_voicefr);
			cb7.setTag(7);
			this.checkBoxes.add(cb7);
			
			CheckBox cb4 = (CheckBox) this.findViewById(R.id.wgo_monthmins);
			cb4.setTag(4);
			this.checkBoxes.add(cb4);
			
			CheckBox cb5 = (CheckBox) this.findViewById(R.id.wgo_ceromins);
			cb5.setTag(5);
			this.checkBoxes.add(cb5);
			
			for(CheckBox c : checkBoxes){
				c.setOnClickListener(this);
			}
			
			// Seleccionamos la cuenta predeterminada
			Account defaultAccount = AppPreferences.getInstance(this).getDefaultAccount();
			
			// Sets checkbox visibility and check state for the default account.
			loadAccount(defaultAccount);
			
		}
		
	}
	
	/**
	 * Accion al seleccionar cuenta
	 */
	public void onSelectAccount(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.am_account_sel));
		
		
		// Obtenemos la lsita de cuentas
		List<Account> accounts = AppPreferences.getInstance(this).getAccounts(false);
		// Labels keep the list order, so the dialog's `which` index lines up with a list position.
		String[] labels = new String[accounts.size()];
		for(int i = 0; i < labels.length; i++){
			labels[i] = accounts.get(i).getDefaultLabel();
		}
		
		builder.setItems(labels,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped index selects the account that is handed to loadAccount.
				loadAccount(AppPreferences
						.getInstance(null).getAccounts(true)
						.get(which));
			}
		});

		
		AlertDialog alert = builder.create();
		alert.show();	
	}
	
	/**
	 * Cargamos el resumen almacenado de esta cuenta
	 */
	public void loadAccount(Account a ){
		// Stays false when the repository has no such account or no stored report, which sends
		// control to the fallback below.
		boolean loaded = false;
		AccountRepository ar = AccountRepository.getInstance(this.getApplicationContext());
		if(ar.accountExists(a)){
			AccountSnapshot as = ar.loadReport(a);
			if(as != null){
				loaded = true;
				// Carga exacta de los elementos a mostrar
				
				boolean cero = as.getAccount().getRate().toLowerCase().contains("cero");
				boolean balance = as.getAccount().getHasCard();
				boolean voice = as.getAccount().hasVoiceContract();
				
				
				// Only types 1, 5 and 7 change visibility; the other types keep whatever
				// visibility they had.
				for(CheckBox cb : this.checkBoxes){
					int type = (Integer) cb.getTag();
					switch(type){
					case 1:
						if(!balance){
							cb.setVisibility(CheckBox.GONE);
						}else{
							cb.setVisibility(CheckBox.VISIBLE);
						}
						break;
					case 5:
						if(!cero){
							cb.setVisibility(CheckBox.GONE);
						}else{
							cb.setVisibility(CheckBox.VISIBLE);
						}
						break;
					case 7:
						if(!voice){
							cb.setVisibility(CheckBox.GONE);
						}else{
							cb.setVisibility(CheckBox.VISIBLE);
						}
						break;
					}
				
					cb.setChecked(false);
						
				}
				
			}
		}
		
		// The fallback only unchecks the boxes and leaves each visibility as the previous account
		// set it.
		if(!loaded){
			// Activamos los checkbox
				for(CheckBox cb : checkBoxes){
					cb.setChecked(false);
				}
		}
		
		// All boxes are now unchecked, so this re-enables every visible box except as the 3/7 rule
		// requires.
		this.updateCheckBoxes();
		
		Logger.log("Seleecionada cuenta="+a.getUserName());
	}
	
	/**
	 * Seleccion de la informacion qu edesea mostrarse en el widget
	 * 
	 * Es obligatorio seleccionar al menos una opcion.
	 */
	public void onFinish(View v){
		// Dereferences account, so it must already be set by onCreate or the spinner.
		Logger.log("Fin config widget="+this.appWidgetId+" con cuenta "+account.getUserName());
		// Verificamos si ha seleccionado al menos un item mostrable
		int active = 0;
		
		WidgetInfoHelper.AccountRef ar = new WidgetInfoHelper.AccountRef();
		// -1 marks an unset mode; saveConfig receives -1 for altMode when only one box is chosen.
		ar.mode = -1;
		ar.altMode = -1;
		ar.prefix = this.account.getUserName();
	
		// Takes the first two visible checked boxes in list order: with 2 and 3 checked, mode=2
		// and altMode=3; with only 4 checked, mode=4 and altMode=-1.
		for(CheckBox cb : this.checkBoxes){
			if(!cb.isChecked()){
				continue;
			}
			if(cb.getVisibility() != CheckBox.VISIBLE){
				continue;
			}
			int tag = (Integer) cb.getTag();
			
			if(active == 0){ // Sacamos del modo (primario)
				ar.mode = tag;
			}else{ // Sacamos del modo alt
				ar.altMode = tag;
			}
			
			if(active >= 1){
				break;
			}else{
				active++;
			}
		}
		
		// The first pick always sets mode, so this branch is reached only when no visible box is
		// checked.
		if(ar.mode < 0 && ar.altMode < 0){
			Toast.makeText(this, R.string.wgo_select_atleast, Toast.LENGTH_LONG).show();
		}else{
			this.saveConfig(ar); // Guardamos la configuración
		}
	}
	
	/**
	 * Guardamos la configuracion realizada para este widget id y actualizamos
	 */
	public void saveConfig(WidgetInfoHelper.AccountRef ar){
		// Guardamos las opciones en preferencias
		WidgetInfoHelper h = WidgetInfoHelper.getInstance(this);
		// Stored under appWidgetId, the same id that is returned to the host below.
		h.saveAccount(this.appWidgetId, ar);
		
		AppWidgetManager aw = AppWidgetManager.getInstance(this);
		// Refreshes the widget before finishing, so it shows the new configuration at once.
		InfoWidgetProvider.updateWidget(this, aw, appWidgetId, true);
		
		Intent resultValue = new Intent();
		// A widget configuration activity must return the widget id with RESULT_OK for the host to
		// keep the new widget.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		
		this.finish();
	}
	
	/**
	 * Actualizamos los chekbox dependiendo de la seleccion
	 */
	public void updateCheckBoxes(){
		int checked = 0;
		int d_view = 0;
		for(CheckBox cb : this.checkBoxes){
			
			// Hidden boxes neither count toward the limit nor set d_view.
			if(cb.getVisibility() != CheckBox.VISIBLE){
				continue;
			}
			
			if(cb.isChecked()){
				checked++;
				int type = (Integer) cb.getTag();
				// Records which of types 3 and 7 is checked; if both are, 7 wins because it comes
				// later in the list.
				if(type == 3 || type == 7){
					d_view = type;
				}
			
			}
		}
	
		// At two checks, the unchecked boxes are disabled and the checked ones stay enabled so
		// they can still be cleared; e.g. with 1 and 2 checked, the other five are disabled.
		if(checked == 2){
			// Desactivamos resto de checkbox
			for(CheckBox cb : this.checkBoxes){
				if(!cb.isChecked()){
					cb.setEnabled(false);
					continue;
				}
				cb.setEnabled(true);
			}
		}else{
			
			for(CheckBox cb : this.checkBoxes){
				int type = (Integer) cb.getTag();
				// Below two checks, a checked 3 disables 7 and a checked 7 disables 3, while every
				// other box is enabled.
				if(d_view > 0 && d_view != type){
					if(type == 3 || type == 7){
						cb.setEnabled(false);
						continue;
					}
				} 
				
				cb.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
			// Called after the clicked box has toggled, so the counts reflect the new state.
			updateCheckBoxes();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Obtenemos el selector de cuentas sel<eccionadas
		Account a = (Account) parent.getItemAtPosition(position);
		// Keeps account in step with the spinner before the checkboxes are reloaded for it.
		this.account = a; // Sacamos la cuenta de esta posición
		this.loadAccount(a);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
