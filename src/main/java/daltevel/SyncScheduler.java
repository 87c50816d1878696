package daltevel;

import android.content.Context;

/**
 * Background updates of the stored accounts: the alarm or job that ReminderScheduler sets up, once
 * per process.
 */
public class SyncScheduler {

    public static void scheduleSync(Context context) {
        ReminderScheduler.init(context.getApplicationContext());
    }
}
