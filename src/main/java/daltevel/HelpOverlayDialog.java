package daltevel;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import net.valsaro.miandroigo.R;

/**
 * Diálogo de ayuda para las pantallas principales
 */
public class HelpOverlayDialog implements View.OnClickListener {

	// Dialog
	private Dialog dialog;	
	// Mostrado esta sesión
	private static boolean shownThisSession = false;
	// Layout de ayuda
	private int layoutRes;
	// Preferencia
	private String prefKey;
	// Contexto
	private Context context;
	// Modo
	private int mode;
	
	/**
	 * Muestra el diálogo de ayuda según las necesidades
	 * 
	 * @param context Contexto
	 * @param mode Modo (0: principal, 1: facturas)
	 * @return True si se muestra
	 */
    public static boolean showIfNeeded(Context context, int mode) {
		// Any mode other than 0 or 1 shows nothing and returns false.
		boolean show = false;
		
		if (mode == 0) {
			show = !AppPreferences.getInstance(context).getFlag("main_help"); 
			if(show) {
        		new HelpOverlayDialog(context, mode).show();
			}
        } else if (mode == 1) {
        	show = !AppPreferences.getInstance(context).getFlag("bills_help");
        	// The bills help is shown only where an action bar is supported.
        	show = show && ApiLevel.supportsActionBar();
        	if(show) {
        		new HelpOverlayDialog(context, mode).show();
        	}
        }
		
		return show;
	}

    /**
     * Class constructor
     * 
     * @param context Contexto 
     * @param mode Modo (0: principal, 1: facturas)
     */
    public HelpOverlayDialog(Context context, int mode) {
    	// Contexto
    	this.context = context;
    	// Modo
    	this.mode = mode;

    	// Seteamos el layout a usar
    	if(mode == 0) {
    		layoutRes = R.layout.help_dialog_main;
    		prefKey = "main_help";
    	} else if(mode == 1) {
    		layoutRes = R.layout.help_dialog_bills;
    		prefKey = "bills_help";
    	}
    }

    
    /**
     * Muestra el diálogo
     */
    public void show() {
    	// The static flag keeps a second overlay from opening in the same process while one is
    	// shown.
    	if(shownThisSession) return;
    			
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(layoutRes);

        // Poner el margen superior si hay barra de acción
        if(ApiLevel.supportsActionBar()) {
        	View topView = dialog.findViewById(R.id.help_top);
        	if(topView != null) {
				try {
					TypedValue tv = new TypedValue();
					// actionBarSize is resolved from the theme so the top view sits just below the
					// action bar.
					context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
					int actionBarHeight = context.getResources().getDimensionPixelSize(tv.resourceId);
					RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) topView.getLayoutParams();
					rp.setMargins(0, actionBarHeight, 0, 0);
					topView.setLayoutParams(rp);
				} catch(Exception e) {
					RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) topView.getLayoutParams();
					rp.setMargins(0, 0, 0, 0);
					topView.setLayoutParams(rp);
				}

			}
        } 

        // Captura el click en la ayuda
        dialog.findViewById(R.id.help_container).setOnClickListener(this);

        // Set before show() so a second call made meanwhile returns early.
        shownThisSession = true;
        dialog.show();
	}

	/**
	 * A tap anywhere on the container stores the flag, so the overlay is never shown again for
	 * this key.
	 */
	@Override
	public void onClick(View v) {
		// Marcamos la pref para que no vuelva a aparecer
		AppPreferences.getInstance(context).setFlag(prefKey, true);
		dialog.dismiss();
	    // Reseteamos el valor de visto en esta sesión
		shownThisSession = false; 
	}

}
