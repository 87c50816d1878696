package daltevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.valsaro.miandroigo.R;

/**
 * Diálogo DYK
 */
public class TipDialog {

    // Contexto
    private Context context = null;
    // Dialogo
    private Dialog dialog = null;
    // Tip a mostrar
    private String text = null;
    // Título alternativo
    private String title= null;
    // Icono alternativo
    private int iconRes = -1;

    /**
     * Class constructor
     * 
     * @param context Contexto
     * @param resId Id del texto a mostrar
     */
    public TipDialog(Context context, int resId) {
        this.context = context;
        text = context.getString(resId);
    }

    /**
     * Class constructor
     * 
     * @param context Contexto
     * @param text Texto a mostrar
     */
    public TipDialog(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    /**
     * Class constructor para la hint para el menú
     * @param context Contexto
     * @param text Texto de la hint
     */
    public TipDialog(Context context, String title, String text, int iconRes) {
        // iconRes -1 means no icon, and the image view is hidden.
        this.context = context;
        this.text = text;
        this.title = title;
        this.iconRes = iconRes;
    }

    /**
     * Muestra el diálogo
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dyk_dialog, null);
        builder.setView(view);
        // Without a given title the default tip title string is used.
        dialog = builder.setTitle(title != null ? title : context.getResources().getString(R.string.dyk_title))
        	.setNegativeButton(R.string.about_close, null)
            .create();
        TextView dykText = (TextView) view.findViewById(R.id.dyk_text);
        // The text is set only if the layout contains dyk_text.
        if(dykText != null) {
            dykText.setText(text);
        }
        ImageView image = (ImageView) view.findViewById(R.id.dyk_image);
        // -1 is the sentinel for no icon; any other value is treated as a drawable resource id.
        if(iconRes != -1) {
            image.setImageResource(iconRes);
            image.setVisibility(View.VISIBLE);
        } else  {
            image.setVisibility(View.GONE);
        }
        dialog.show();
    }

}
