/*
 * Exposes two values read through native methods of the library loaded in the static block,
 * caching each after its first read.
 */
package net.valsaro.miandroigo.utils;

import android.content.Context;

public class AppUtils {

    static {
        try {
            System.loadLibrary("manl");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int cachedVersion = -1;

    public static int getVersionCode(Context context) {
        // -1 means not read yet; a negative native result would be fetched again on every call.
        if (cachedVersion < 0) {
            cachedVersion = AppUtils.gav(context);
        }

        return cachedVersion;
    }

    private static String cachedName = null;

    private static String cachedSignature = null;

    public static String getCachedName(Context context) {

        if (cachedSignature == null) {
            // Any exception stores an empty string, so a failed lookup is not retried.
            try {cachedSignature = AppUtils.gas(context); } catch (Exception e) { cachedSignature = "";}
        }
        return cachedSignature;
    }

    public static native String gas(Context context);

    public static native int gav(Context context);
}
