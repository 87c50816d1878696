/*
 * Confirms the app password before the privacy checkbox preference is turned off, and drops the
 * stored password on success. The preference is unchecked up front and restored to checked by
 * cancel, or by any dismissal without a correct password. On the positive button, a correct
 * password sets accepted so onDismiss leaves the box unchecked. A wrong one shows a toast, and the
 * dialog still closes through the default button handling.
 */
package daltevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.valsaro.miandroigo.R;

public class PrivacyPasswordDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private AlertDialog dialog = null;
    private Context context = null;
    private CheckBoxPreference preference = null;
    /**
     * Stays false unless the positive button saw a correct password; onDismiss reads it.
     */
    private boolean accepted = false;
    private EditText passwordField = null;

    public PrivacyPasswordDialog(Context context, CheckBoxPreference preference) {
        // Start unchecked; it is checked again unless the password is confirmed
        preference.setChecked(false);

        this.preference = preference;
        this.context = context;
    }

    public void show() {
        AlertDialog.Builder diag = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflater.inflate(R.layout.dialog_pass_ask, null);
        diag.setView(v);

        dialog = diag.setTitle(context.getString(R.string.pref_privacy_text))
                .setPositiveButton(R.string.prefs_cloud_alert_accept, this)
                .setNegativeButton(R.string.prefs_cloud_alert_cancel, this).create();
        dialog.setOnDismissListener(this);
        dialog.setCanceledOnTouchOutside(false);

        passwordField = (EditText) v.findViewById(R.id.diag_pass_ask_p1);

        dialog.show();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel restores the checkbox, and onDismiss then sets it to checked again as
                // well.
                preference.setChecked(true);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                String attempt = passwordField.getText().toString();
                if (AppPreferences.getInstance(context).checkPassword(attempt)) {
                    preference.setChecked(false);
                    accepted = true;
                    // Once confirmed, the stored password is replaced with null in the
                    // preferences.
                    AppPreferences.getInstance(context).setPassword(null);
                } else {
                    Toast.makeText(context, context.getString(R.string.pref_askpass_err1), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Covers back presses and wrong passwords as well as cancel.
        if (!accepted) {
            preference.setChecked(true);
        }
    }
}
