/*
 * Stores one "pending" boolean in a private preferences file of the same name. isPending returns
 * false until a value has been written, and setPending writes synchronously with commit.
 */
package daltevel;

import android.content.Context;
import android.content.SharedPreferences;

public class PendingPrefs {
    public static final Object LOCK = new Object();

    public static boolean isPending(Context context) {
        return context.getSharedPreferences("pending", Context.MODE_PRIVATE).getBoolean("pending", false);
    }

    public static void setPending(Context context, Boolean pending) {
        SharedPreferences.Editor p = context.getSharedPreferences("pending", Context.MODE_PRIVATE).edit();
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        p.putBoolean("pending", pending);
        p.commit();
    }
}
