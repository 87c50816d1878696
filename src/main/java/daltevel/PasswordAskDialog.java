/*
 * Asks for the app password and reports the outcome to a PasswordCallback: onAccepted after a
 * correct entry, onCancelled when the dialog is left without one. The positive button's default
 * handler is swapped after show, so a wrong entry shows a toast and keeps the dialog open. The
 * verified flag and the nulled callback stop onDismiss from reporting a cancel twice, or after
 * acceptance.
 */
package daltevel;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.valsaro.miandroigo.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PasswordAskDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    public interface PasswordCallback {
        void onAccepted();
        void onCancelled();
    }

    private AlertDialog dialog = null;
    private Context context = null;
    /**
     * Set before the dialog is dismissed on success, so onDismiss sees it and stays silent.
     */
    private boolean verified = false;
    private EditText passwordField = null;
    private PasswordCallback callback = null;

    public PasswordAskDialog(Context context, PasswordCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void show() {
        AlertDialog.Builder diag = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflater.inflate(R.layout.dialog_pass_ask, null);
        diag.setView(v);

        dialog = diag.setTitle(context.getString(R.string.pref_setpass_password))
                .setPositiveButton(R.string.prefs_cloud_alert_accept, this)
                .setNegativeButton(R.string.prefs_cloud_alert_cancel, this).create();
        dialog.setOnDismissListener(this);
        // Outside touches cannot close the dialog; back still can, and onDismiss reports that as a
        // cancel.
        dialog.setCanceledOnTouchOutside(false);

        passwordField = (EditText) v.findViewById(R.id.diag_pass_ask_p1);

        // show must come first, because AlertDialog creates its buttons only when shown; getButton
        // below would return null before it.
        dialog.show();

        // Replaces the default handler so a wrong password keeps the dialog open
        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String attempt = passwordField.getText().toString();
                if (AppPreferences.getInstance(context).checkPassword(attempt)) {
                    PasswordAskDialog.this.verified = true;
                    if (callback != null) {
                        callback.onAccepted();
                        // onAccepted runs before dismiss, and verified is already true when
                        // onDismiss follows.
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.pref_askpass_err1), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Cancel reports onCancelled here and drops the callback, so the onDismiss that follows
            // does not report it again.
            case DialogInterface.BUTTON_NEGATIVE:
                if (callback != null) {
                    callback.onCancelled();
                    callback = null;
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!verified && callback != null) {
            callback.onCancelled();
        }
    }
}
