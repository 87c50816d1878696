package net.valsaro.miandroigo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.valsaro.miandroigo.R;

/**
 * Shows the terms of use. Accepting returns result 1 to request 1001; declining or going back
 * returns anything else.
 */
public class EULAActivity extends Activity {

	public static void startEula(Activity activity) {
		activity.startActivityForResult(new Intent(activity, EULAActivity.class), 1001);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_main);
	}

	public void accept(View view) {
		setResult(1);
		finish();
	}

	public void decline(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
