/*
 * Posts usage warnings for data and voice and cancels them by id. Each text carries the masked
 * number and the warning level. Both public show methods feed show(), which derives the id,
 * creates the channel on Android 8 and later, and attaches the tap intent. cancelNotification must
 * be given the same id that show() posted under.
 */
package daltevel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.MainViewActivity;

/**
 * The app's notifications, by id. A usage warning opens MainViewActivity on its account, with the
 * notification id in the "notification" extra so the activity can remove it.
 */
public class NotificationHelper {

    /**
     * Used for every warning. On Android 8 and later it is created before each post.
     */
    private static final String CHANNEL_ID = "usage_warnings";

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    public static void showDataNotification(Context context, String userName, float dataMB, int warnLevel) {
        // Data warnings are kind 0. The amount is formatted from megabytes by SizeFormat.
        show(context, userName, 0, context.getString(R.string.notif_data_title),
                context.getString(R.string.notif_data_text, PhoneMasker.maskNumber(context, userName),
                        SizeFormat.formatFileSize(dataMB), warnLevel));
    }

    public static void showVoiceNotification(Context context, String userName, int minutes, int warnLevel) {
        // Voice warnings are kind 1 and show the raw minute count.
        show(context, userName, 1, context.getString(R.string.notif_voice_title),
                context.getString(R.string.notif_voice_text, PhoneMasker.maskNumber(context, userName),
                        minutes, warnLevel));
    }

    // One id per account and kind (0 data, 1 voice), also the request code of its intent, so
    // warnings for different lines neither replace each other nor share extras.
    private static void show(Context context, String userName, int kind, String title, String text) {
        // The mask keeps the low 24 bits, so the id is never negative: a hashCode of 5 gives data
        // id 10 and voice id 11, and the largest id is 33554431.
        int id = (userName.hashCode() & 0xFFFFFF) * 2 + kind;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (O). Creating one again with the same id adds no
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, MainViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("account", userName);
        intent.putExtra("notification", id);
        // With both flags, a MainViewActivity already on top gets the intent through onNewIntent
        // instead of a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code, so a tap always carries the current account and id.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the warning once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Posting under an existing id replaces that warning, so a newer level overwrites the
        // older one for the same line and kind.
        manager.notify(id, builder.build());
    }
}
