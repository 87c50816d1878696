/*
 * Asks for a password twice and saves it through AppPreferences when both entries match. Whether
 * that happened is recorded both in the caller's Ref and as a boolean under prefKey in the given
 * SharedPreferences. show() creates the dialog and binds the two fields, and the positive button
 * is rebound once the dialog is shown, so a failed check keeps it open. A successful save stores
 * true and then dismisses; cancelling, or any dismissal before a save, stores false.
 */
package daltevel;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.OptionsActivity;

/**
 * Diálogo de establecimiento de password para las preferencias de la aplicación
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PasswordSetupDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {

    // Dialogo
    private AlertDialog dialog = null;
    // Confirmado
    private boolean confirmed = false;
    // Campos del formulario
    private EditText pass1Field = null;
    private EditText pass2Field = null;
    // Preferencias
    private SharedPreferences prefs = null;
    // Key
    private String prefKey;
    // Retorno
    private OptionsActivity.Ref<Boolean> callback = null;
    // Contexto
    private Context context = null;

    /**
     * Class constructor
     *
     * @param context Contexto
     * @param prefs Preferencias
     * @param prefKey Key de la preferencia
     * @param callback Retorno (true/false)
     */
    public PasswordSetupDialog(Context context, SharedPreferences prefs, String prefKey, OptionsActivity.Ref<Boolean> callback) {
        this.prefs = prefs;
        this.prefKey = prefKey;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Muestra el diálogo
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_pass_set, null);
        builder.setView(view);
        dialog = builder.setTitle(context.getString(R.string.pref_privacy_text))
                .setPositiveButton(R.string.prefs_cloud_alert_accept, this)
                .setNegativeButton(R.string.prefs_cloud_alert_cancel, this)
                .create();

        // getButton returns the button only once the dialog is shown, so the swap is done here.
        // After it, a positive press goes to onClick(View), which does not close the dialog by
        // itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = PasswordSetupDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(PasswordSetupDialog.this);
            }
        });

        dialog.setOnDismissListener(this);
        // Touching outside cannot close the dialog, so only the buttons or the back key end it.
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
                // This is the same check as onClick(View), which handles the positive button once
                // show() has rebound it.
                if(pass1.equals(pass2Field.getText().toString()) && pass1.length() > 1) {
                    savePassword();
                } else {
                    Toast.makeText(context, context.getString(R.string.pref_setpass_err1), Toast.LENGTH_SHORT).show();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel stores false here, and the dismissal that follows stores false again
                // through onDismiss, so the result is the same.
                storeResult(false);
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
        // savePassword sets confirmed before dismissing, so a successful save is not overwritten
        // with false here.
        if(confirmed) return;
        storeResult(false);
    }

    @Override
    public void onClick(View v) {
        String pass1 = pass1Field.getText().toString();
        // Entries must be equal and at least two characters long: "ab"/"ab" is saved, while
        // "a"/"a" or "abc"/"abd" only show a toast.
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
        // confirmed must be set before the dismiss() below, because the dismissal runs onDismiss,
        // which stores false unless confirmed is set.
        confirmed = true;

        // Guardar
        AppPreferences.getInstance(context).setPassword(pass1);

        // Actualizar estado
        storeResult(true);
        dialog.dismiss();
    }

    /**
     * Almacena el resultado
     *
     * @param isActive Operación realizada
     */
    private void storeResult(boolean isActive) {
        // The Ref hands the result to the caller in memory, and commit() writes the flag to
        // storage before returning.
        callback.value = isActive;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(prefKey, isActive);
        prefsEditor.commit();
    }

}
