package daltevel;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Tarea que refresca en segundo plano la información de los widgets.
 */
public class CacheRefreshTask extends AsyncTask<Context, Object, Object> {

    @Override
    protected Object doInBackground(Context... arg0) {
        return refreshWidgets(arg0);
    }

    /**
     * Only the first context is used. An empty argument list does nothing.
     */
    protected Object refreshWidgets(Context... arg0) {
        if (arg0.length > 0) {
            CacheRefreshTask.updateAllWidgets(arg0[0]);
        }
        return null;
    }

    /**
     * Actualiza la información de los widgets de la aplicación.
     */
    public static void updateAllWidgets(Context c) {
        WidgetInfoHelper.getInstance(c).updateAllWidgets();
        WidgetStateBuilder.updateAllWidgets(c);
    }
}
