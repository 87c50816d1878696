package daltevel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Random;

import net.valsaro.miandroigo.events.EventReceiver;
import net.valsaro.miandroigo.services.UpdateJobService;

/**
 * Planificación de los reminders
 */
public class ReminderScheduler {

	// Boolean de init
	private static boolean isInitialized = false;

    /**
     * Convierte el tiempo a elapsedTime
     * @param timeInMillis Tiempo
     * @return Tiempo en elapsedTime
     */
    private static long toElapsedTime(long timeInMillis) {
        // Moves a wall-clock time onto the elapsed-realtime clock; past times clamp to 0, which
        // fires at once.
        return Math.max(0, timeInMillis - System.currentTimeMillis() + SystemClock.elapsedRealtime());
    }

	/**
	 * Inicializa las alarmas
	 * 
	 * @param ctx Contexto
	 */
	public static void init(Context ctx) {
        // Si ya se ha inicializado no hacer nada
		if(isInitialized) return;

        // Where a job scheduler exists, scheduling is left to UpdateJobService and no alarm is
        // set.
        if(ApiLevel.supportsJobScheduler()) {
            // Usar JobService en lugar de alarma si está soportado
            UpdateJobService.scheduleUpdate(ctx);
            // Marked initialized so later init calls return early.
            isInitialized = true;
            return;
        }

		Logger.log("Alarma init!!");
		
		// Recuperar el pending intent
		PendingIntent pending = buildPendingIntent(ctx);

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Firts run
        long firstRun;

        // Añadir un tiempo aleatorio para no tirar todos los updates a la vez
        int random = (new Random(System.currentTimeMillis()).nextInt(300*60))*1000;

        // Obtener el tiempo actual y el interval
        long interval = getInterval();
        long now = System.currentTimeMillis();
        long lastAlarm = AppPreferences.getInstance(ctx).getAlarmTime();
        // The first run stores now as the last alarm time, so the first tick comes only after the
        // jitter.
        if(lastAlarm <= 0) {
            AppPreferences.getInstance(ctx).setAlarmTime(now);
            lastAlarm = now;
        }

        // El siguiente tick se produce en el máximo de ahora + random o el último intento + interval + random
        firstRun = Math.max(now + random, lastAlarm + interval + random);

		// Inexact repeating alarms may be batched by the system, so ticks can drift from these
		// times.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, toElapsedTime(firstRun),
                interval, pending);
		
		Logger.log("Alarma sent!! First tick = " + DateFormats.formatDateTime(firstRun));
        isInitialized = true;
	}

    /**
     * Reinicializa las alarmas
     *
     * @param ctx Contexto
     */
    public static void reinit(Context ctx) {
        // Usar JobService en lugar de alarma si está soportado
        if(ApiLevel.supportsJobScheduler()) {
            UpdateJobService.scheduleUpdate(ctx);
            isInitialized = true;
            return;
        }
        Logger.log("Alarma reinit!!");

        // Recuperar el pending intent
        PendingIntent pending = buildPendingIntent(ctx);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The old alarm is cancelled before rescheduling; the PendingIntent matches because it
        // uses the same request code and action.
        am.cancel(pending);

        // First run
        long firstRun;

        // Añadir un tiempo aleatorio para no tirar todos los updates a la vez
        int random = (new Random(System.currentTimeMillis()).nextInt(300*60))*1000;

        // Obtener el tiempo actual y el interval
        long interval = getInterval();
        long now = System.currentTimeMillis();
        long lastAlarm = AppPreferences.getInstance(ctx).getAlarmTime();
        if(lastAlarm <= 0) {
            lastAlarm = System.currentTimeMillis();
            AppPreferences.getInstance(ctx).setAlarmTime(lastAlarm);
        }

        // El siguiente tick se produce en el máximo de ahora + interval + random o el último intento + interval + random
        firstRun = Math.max(now + interval + random, lastAlarm + interval + random);

        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, toElapsedTime(firstRun),
                interval, pending);
        Logger.log("Alarma REsent!! First tick = " + DateFormats.formatDateTime(firstRun));
        isInitialized = true;
    }

    /**
     * Check if initialized
     * @return True si está inicializada
     */
    public static boolean isInitialized(){
        return isInitialized;
    }

	/**
	 * Devuelve con el intervalo entre updates estándar
	 * 
	 * @return Intervalo
	 */
	public static long getInterval() {
        // Devuelve con el intervalo estándar / 2
		return AccountConfiguration.UPDATE_INTERVALS[0] / 2L;
	}

	/**
	 * Genera el pending intent
	 * 
	 * @param ctx Contexto
	 * @return PendingIntent
	 */
	private static PendingIntent buildPendingIntent(Context ctx) {
		// Request code, action and extra must stay the same between calls so cancel() finds the
		// alarm already scheduled.
		Intent intent = new Intent(ctx, EventReceiver.class);
		intent.setAction("net.valsaro.miandroigo.events.std");
        intent.putExtra("alarm_message", "estandar");

		// Intent as pending
		return PendingIntent.getBroadcast(ctx, 193645,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

	
}
