/*
 * Collects an account name and submits it through RegisterTask, either as a new registration or as
 * a reset, depending on the "regtype" extra passed to start. RegisterTask reports back through
 * onRegisterResult, which shows a toast for each outcome and closes the screen on success.
 * showProgress shows or hides a single loading dialog.
 */
package net.valsaro.miandroigo.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import daltevel.RegisterTask;

import net.valsaro.miandroigo.R;

public class RegisterActivity extends Activity {

	public static void start(Activity activity, String regType) {
		Intent intent = new Intent(activity, RegisterActivity.class);
		intent.putExtra("regtype", regType);
		activity.startActivity(intent);
	}

	private boolean regReset = false;
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_main);
		
		// Any value other than "reset", including a missing extra, means a new registration.
		regReset = "reset".equals(getIntent().getStringExtra("regtype"));
		Button actionButton = (Button) findViewById(R.id.reg_action);
		if (regReset) {
			actionButton.setText(R.string.reg_reset_action);
		} else {
			actionButton.setText(R.string.reg_reg_action);
		}
	}

	public void register(View view) {
		EditText telEdit = (EditText) findViewById(R.id.reg_user);
		String accountName = telEdit.getText().toString();
		// Input shorter than 9 characters is rejected before any request is made; for example, an
		// 8-digit entry only shows the reg_nonumber toast.
		if (accountName.length()<9) {
			Toast.makeText(this, R.string.reg_nonumber, Toast.LENGTH_LONG).show();
		} else {
			if (regReset) {
				// Request code 202 is used for a reset and 201 for a new registration.
				new RegisterTask(this, 202, this).execute(accountName);
			} else {
				new RegisterTask(this, 201, this).execute(accountName);
			}
		}
	}

	public void onRegisterResult(int requestCode, RegisterTask.RegisterResult result) {
		// Checked in order: a reported error takes precedence over codes, codes 1 and 2 have their
		// own messages, and any other failure falls back to the generic message.
		if (result.error != null) {
			Toast.makeText(this, R.string.err_update_failed, Toast.LENGTH_LONG).show();
		} else if (!result.success && result.code == 1) {
			Toast.makeText(this, R.string.reg_reg_err_1, Toast.LENGTH_LONG).show();
		} else if (!result.success && result.code == 2) {
			Toast.makeText(this, R.string.reg_reg_err_2, Toast.LENGTH_LONG).show();
		} else if (!result.success) {
			Toast.makeText(this, R.string.err_update_failed, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.reg_ok, Toast.LENGTH_LONG).show();
			finish();
		}
	}

    public synchronized void showProgress(boolean show) {
        if (show) {
            // At most one dialog is kept, and none is shown once the activity is finishing.
            if (progressDialog == null && !isFinishing()) {
                progressDialog = ProgressDialog.show(
                        RegisterActivity.this, "", this.getResources().getString(R.string.loading));
            }
        } else if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
