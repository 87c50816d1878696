package daltevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.valsaro.miandroigo.R;

/**
 * Dialogo de gestión de actualización
 */
public class UpdateDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    // Dialog que emerge
    private Dialog dialog = null;
    // Contexto
    private Context ctx = null;
    // Resultado de la comprobación de actualización
    private CheckAppUpdateTask.UpdateResult updateState = null;
    // Cache de disponibilidad del market
    private Boolean marketAvailable = null;
    // Seleccionado
    private int selectedValue = -1;
    // Listener de valor seleccionado
    private ValueSelectedListener valueSelectedListener = null;

    /**
     * Class constructor
     *
     * @param context Contexto
     */
    public UpdateDialog(Context context, CheckAppUpdateTask.UpdateResult updateState) {
        this.ctx = context;
        this.updateState = updateState;
    }

    /**
     * Chequea existencia de la App en GO
     *
     * @return True si hay
     */
    private boolean isMarketAvailable() {
        boolean availableMrkt = false;
        // marketAvailable stays null until the first lookup and is reused afterwards, so show()
        // and onClick query the package manager only once.
        if (marketAvailable != null) {
            availableMrkt = marketAvailable;
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
            availableMrkt = ctx.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
            marketAvailable = availableMrkt;
        }
        return availableMrkt;
    }

    /**
     * Muestra el dialogo
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View diagView = inflater.inflate(R.layout.dyk_dialog, null);
        // The tip layout is reused with its image hidden and its text replaced by the update
        // message.
        diagView.findViewById(R.id.dyk_image).setVisibility(View.GONE);
        final TextView text = (TextView) diagView.findViewById(R.id.dyk_text);
        text.setText(R.string.diag_upd_text);

        if (isMarketAvailable()) {
            dialog = builder.setView(diagView)
                    .setPositiveButton(R.string.uppro_gotomarket, UpdateDialog.this)
                    .setNegativeButton(R.string.about_close, null)
                    .setTitle(R.string.diag_upd_title)
                    .create();
        }

        if (dialog != null) {
            dialog.setOnDismissListener(this);

            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (isMarketAvailable()) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
                    ctx.startActivity(intent);
                    this.dialog.dismiss();
                }
                break;
            // Never reached from this dialog, because the negative button has a null listener;
            // that button still closes the dialog and so reaches onDismiss.
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    /**
     * Stores the value that onDismiss later hands to the listener.
     */
    public void setListener(int selectedValue, ValueSelectedListener listener) {
        this.selectedValue = selectedValue;
        this.valueSelectedListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a forced update reports. selectedValue stays -1 unless setListener gave another
        // value, and with no listener nothing is called.
        if (updateState.forceUpdate) {
            if (valueSelectedListener != null) {
                valueSelectedListener.onValueSelected(selectedValue);
            }
        }
    }
}
