/*
 * Shows at most one pending tip per call. When isNmhPending holds it shows the dyk_newmenuhint tip
 * with an icon; otherwise, if isUhPending holds, it shows the update hint and then calls
 * clearUhPending.
 */
package daltevel;

import android.content.Context;

import net.valsaro.miandroigo.R;

public class TipsHelper {

    public static void showTip(Context context) {
        if (AppPreferences.getInstance(context).isNmhPending()) {
            new TipDialog(context, context.getString(R.string.dyk_title),
                    context.getString(R.string.dyk_newmenuhint), R.mipmap.help_main_left).show();
        } else if (AppPreferences.getInstance(context).isUhPending()) {
            new TipDialog(context, R.string.dyk_updateHint).show();
            AppPreferences.getInstance(context).clearUhPending(false);
        }
    }

}
