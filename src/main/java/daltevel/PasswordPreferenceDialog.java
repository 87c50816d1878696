/*
 * Asks for a password twice and keeps a CheckBoxPreference in step with the result: the box is
 * cleared on construction and checked only after AppPreferences stores a matching password.
 * Cancel, back or any dismissal without a save leave it cleared. On API 8 and above the positive
 * button is rebound once the dialog is shown, so a failed check keeps the dialog open. Below that
 * the builder's listener handles the button, and the dialog closes after the toast.
 */
package daltevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.valsaro.miandroigo.R;

/**
 * Diálogo de establecimiento de password asociado a un CheckBoxPreference
 */
public class PasswordPreferenceDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, View.OnClickListener {

    // Dialogo
    private AlertDialog dialog = null;
    // Checkbox
    private CheckBoxPreference checkBox = null;
    // Confirmado
    private boolean confirmed = false;
    // Campos del formulario
    private EditText pass1Field = null;
    private EditText pass2Field = null;
    // Contexto
    private Context context = null;

    /**
     * Class constructor
     *
     * @param cb CheckBox
     */
    public PasswordPreferenceDialog(Context context, CheckBoxPreference cb) {
        // Starting unchecked means an abandoned dialog never leaves the preference checked, since
        // only savePassword checks it.
        cb.setChecked(false);
        checkBox = cb;
        this.context = context;
    }

    /**
     * Muestra el diálogo
     */
    @SuppressLint("NewApi")
	public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_pass_set, null);
        builder.setView(view);
        dialog = builder.setTitle(context.getString(R.string.pref_privacy_text))
                .setPositiveButton(R.string.prefs_cloud_alert_accept, this)
                .setNegativeButton(R.string.prefs_cloud_alert_cancel, this)
                .create();
        // OnShowListener exists only from API 8, and getButton returns the button only once the
        // dialog is shown, so the swap has to happen in onShow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = PasswordPreferenceDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(PasswordPreferenceDialog.this);
                }
            });
        }
        dialog.setOnDismissListener(this);
        dialog.setCanceledOnTouchOutside(false);
        // Campos
        pass1Field = (EditText) view.findViewById(R.id.diag_pass_set_p1);
        pass2Field = (EditText) view.findViewById(R.id.diag_pass_set_p2);
        dialog.show();
    }

    /**
     * Al pulsar uno de los botones del diálogo
     *
     * @param dialog Diálogo
     * @param which Botón
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String pass1 = pass1Field.getText().toString();
                // Reached for the positive button only when it was not rebound. After a failed
                // check the toast shows, the dialog still closes and onDismiss clears the box.
                if(pass1.equals(pass2Field.getText().toString()) && pass1.length() > 1) {
                    savePassword();
                } else {
                    Toast.makeText(context, context.getString(R.string.pref_setpass_err1), Toast.LENGTH_SHORT).show();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                checkBox.setChecked(false);
                break;
        }
    }

    /**
     * Al cerrar el diálogo
     *
     * @param dialog Diálog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // savePassword sets confirmed before it dismisses, so a successful save keeps the box
        // checked.
        if(confirmed) return;
        checkBox.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        String pass1 = pass1Field.getText().toString();
        // Both entries must match and have at least two characters: "ab"/"ab" saves, while "a"/"a"
        // or "abc"/"abd" only show a toast and the dialog stays open.
        if(pass1.equals(pass2Field.getText().toString()) && pass1.length() > 1) {
            savePassword();
        } else {
            Toast.makeText(context, context.getString(R.string.pref_setpass_err1), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Guarda la contraseña en las preferencias
     */
    private void savePassword() {
        String pass1 = pass1Field.getText().toString();
        // This is set before dismiss() below so that onDismiss does not clear the box just
        // checked.
        confirmed = true;

        // Guardar
        AppPreferences.getInstance(context).setPassword(pass1);

        // Actualizar estado
        checkBox.setChecked(true);
        dialog.dismiss();
    }

}
