/*
 * Shows a dialog, built from the dialog_needpwchange layout, saying the password must be changed.
 * Its positive button opens a fixed web address with an ACTION_VIEW intent, and its negative
 * button only closes the dialog. The instance is its own button listener, and onClick dismisses
 * the dialog stored by show(), so show() must run before any click arrives.
 */
package daltevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import net.valsaro.miandroigo.R;

/**
 * Diálogo que indica que es necesario cambiar la contraseña
 */
public class PasswordChangeDialog implements DialogInterface.OnClickListener {

    // Contexto
    private Context context = null;
    // Diálogo
    private Dialog dialog = null;


    /**
     * Class constructor
     *
     * @param context Contexto
     */
    public PasswordChangeDialog(Context context) {
        this.context = context;
    }

    /**
     * Muestra el diálogo
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_needpwchange, null);
        builder.setView(view);
        dialog = builder.setTitle(context.getString(R.string.diag_pwc_title))
                .setPositiveButton(R.string.login_cl_gotomiyoigo,this)
                .setNegativeButton(R.string.about_close, null)
                .create();

        dialog.show();
    }

    /**
     * Listener click
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button routes here, because the negative button was given a null
        // listener, so the negative case is never reached from this dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://miyoigo.yoigo.com"));
                context.startActivity(i);
                this.dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // nada
                break;
        }
    }
}
