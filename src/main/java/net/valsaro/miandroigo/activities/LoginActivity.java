package net.valsaro.miandroigo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import daltevel.Account;
import daltevel.AccountTask;
import daltevel.AppPreferences;
import daltevel.CaptchaTask;
import daltevel.ErrorMessages;

import net.valsaro.miandroigo.R;

/**
 * Number and PIN of a line. Without a line given, a good login adds the account (AccountTask 101)
 * and returns the number of accounts, so requests 3001 and 3002 read a result above 0 as added.
 * With a line given, a good login (AccountTask 102) stores the new PIN; the recaptcha form asks a
 * captcha too and returns 3004 so the caller retries.
 */
public class LoginActivity extends Activity {

	public static void startAddFirstAccount(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), 3001);
	}

	public static void startAddAccount(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), 3002);
	}

	public static void startRecaptcha(Activity activity, String user) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("captcha", true);
		activity.startActivityForResult(intent, 3003);
	}

	public static void startBadLogin(Activity activity, String user) {
		startBadLoginFrom(activity, user);
	}

	public static void startBadLoginFrom(Context context, String user) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("user", user);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private String user = null;
	private String challenge = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);

		user = getIntent().getStringExtra("user");
		if (user != null) {
			EditText userEdit = (EditText) findViewById(R.id.login_user);
			userEdit.setText(user);
			userEdit.setEnabled(false);
		}
		if (getIntent().getBooleanExtra("captcha", false)) {
			new CaptchaTask(this).execute((Object[]) new String[0]);
		}
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	public void login(View view) {
		String number = text(R.id.login_user);
		String pin = text(R.id.login_pass);
		if (number.length() == 0 || pin.length() == 0) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_LONG).show();
		} else if (challenge != null) {
			// doInBackground reads its parameters as a String[].
			new AccountTask(this, 102, this).execute((Object[]) new String[]{number, pin, challenge, text(R.id.login_captcha)});
		} else {
			new AccountTask(this, user == null ? 101 : 102, this).execute((Object[]) new String[]{number, pin});
		}
	}

	public void newPin(View view) {
		RegisterActivity.start(this, "register");
	}

	public void resetPin(View view) {
		RegisterActivity.start(this, "reset");
	}

	public void setProgressShown(boolean shown) {
		findViewById(R.id.login_progress).setVisibility(shown ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_action).setEnabled(!shown);
	}

	public void onLoginResult(int requestCode, AccountTask.AccountResult result) {
		if (result.error != null) {
			String message = ErrorMessages.errorMessage(this, result.error);
			Toast.makeText(this, message != null ? message : getString(R.string.err_update_failed), Toast.LENGTH_LONG).show();
		} else if (requestCode == 101) {
			setResult(result.count);
			finish();
		} else {
			// AccountTask hands the checked PIN back as the result's pin. The copy in the loaded
			// list is changed, so the screens that hold that list keep its order and see the PIN.
			Account account = AppPreferences.getInstance(this).findAccount(user, false);
			account.setPassword(result.pin);
			account.updateDb();
			setResult(3004);
			finish();
		}
	}

	public void onCaptchaLoaded(CaptchaTask.CaptchaResult result) {
		if (result.error != null) {
			String message = ErrorMessages.errorMessage(this, result.error);
			Toast.makeText(this, message != null ? message : getString(R.string.err_update_failed), Toast.LENGTH_LONG).show();
		} else {
			challenge = result.challenge;
			((ImageView) findViewById(R.id.login_captcha_image)).setImageBitmap(result.image);
			findViewById(R.id.login_captcha_image).setVisibility(View.VISIBLE);
			findViewById(R.id.login_captcha).setVisibility(View.VISIBLE);
		}
	}
}
