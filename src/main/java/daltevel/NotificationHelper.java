package daltevel;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notifications, by id.
 */
public class NotificationHelper {

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
