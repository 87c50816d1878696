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
 * Dialogo advirtiendo que no hay PDF reader y eso
 */
public class NoPdfReaderDialog implements DialogInterface.OnClickListener {
	
	// Diálogo
	private Dialog dialog = null;
	// Contexto
	private Context ctx = null;

	// Cacheamos si hay en GO mrkt
	private Boolean marketAvailable = null;
	
	/**
	 * Class constructor
	 *   
	 * @param context Contexto
	 */
	public NoPdfReaderDialog(Context context) {
		// The market check result is cached per instance, not shared.
		this.ctx = context;
	}

	/**
	 * Comprueba si hay un market que pueda buscar un lector PDF
	 * 
	 * @return True si lo hay
	 */
	private boolean isMarketAvailable() {
		// The package query runs at most once per instance; later calls reuse the cached Boolean.
		boolean availableMrkt = false; 
		if(marketAvailable != null) {
			availableMrkt = marketAvailable;
		} else {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf%20reader"));
			// True when at least one installed activity handles a market search URI.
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
        View diagView = inflater.inflate(R.layout.nopdf_dialog, null);
		// The go-to-market button is offered only when a market app can resolve the search.
		if(isMarketAvailable()) {
        	dialog = builder.setView(diagView)
            	.setPositiveButton(R.string.uppro_gotomarket, NoPdfReaderDialog.this)
            	.setNegativeButton(R.string.about_close, null)
            	.setTitle(ctx.getResources().getString(R.string.nop_title))
            	.create();
		} else {
			dialog = builder.setView(diagView)
	            .setNegativeButton(R.string.about_close, null)
	            .setTitle(ctx.getResources().getString(R.string.nop_title))
	            .create();
		}
        dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
            	// Must be the same URI as in isMarketAvailable so the button opens what was
            	// checked.
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf%20reader"));
    			ctx.startActivity(intent);
    			this.dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
				
			default:
				// Any button other than positive or negative is ignored.
				return;
		}
	}

}
