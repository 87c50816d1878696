/*
 * Supplies the BillingApi implementation, the instance from YoigoClient.getInstance(), whatever
 * context is passed.
 */
package daltevel;

import android.content.Context;

public class ServiceProvider {

    public static BillingApi getBillingApi(Context context) {
        return YoigoClient.getInstance();
    }
}
