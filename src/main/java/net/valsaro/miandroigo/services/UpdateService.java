/*
 * Updates one account on demand from an intent carrying the user name, then reacts to the outcome
 * with usage notifications and retry bookkeeping. onStartCommand looks up the account, starts an
 * AccountUpdateTask tagged with the string "UpdateService" and raises a static running-task
 * counter. complete and fail ignore other tags, handle the result, then call stopIfIdle, which
 * lowers the counter and stops the service once no task remains. When the network is down or the
 * server answers 500, a pending flag is stored in PendingPrefs; the next successful completion
 * reinitialises ReminderScheduler and clears it.
 */
package net.valsaro.miandroigo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.List;

import daltevel.Account;
import daltevel.AccountRepository;
import daltevel.AccountSnapshot;
import daltevel.AccountUpdateTask;
import daltevel.AppPreferences;
import daltevel.CacheRefreshTask;
import daltevel.DebugTracer;
import daltevel.DownloadTracker;
import daltevel.HttpStatusException;
import daltevel.InvoiceCalculator;
import daltevel.Logger;
import daltevel.NetworkUtils;
import daltevel.NotificationHelper;
import daltevel.PendingPrefs;
import daltevel.ReminderScheduler;
import daltevel.SummaryStats;
import daltevel.UnauthorizedException;
import daltevel.DateUtils;

public class UpdateService extends Service implements AccountUpdateTask.AccountUpdateListener {
	
	
	/**
	 * Number of tasks started here and not yet completed or failed; it is static and touched only
	 * through the synchronized static helpers below.
	 */
	private static int runningTasks = 0;

	public static final Object lock = new Object();

	public static boolean serviceEnabled = true;	
	
	
	/**
	 * Per-user-name count of unauthorized failures, incremented in fail.
	 */
	private static HashMap<String, Integer> failureCounts = new HashMap<>();


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate () {
		super.onCreate();

		DownloadTracker.from(this).register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		DownloadTracker.from(this).unregister(this);
	}



	@Override
	public synchronized int onStartCommand(Intent intent, final int flags, final 
			int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent arrives when the system restarts a sticky service; nothing is done, and
		// the service is not kept sticky.
		if (intent == null) {
			return Service.START_NOT_STICKY;
		}
		
		
		final String action = intent.getAction();
		if (action == null) {
			return Service.START_NOT_STICKY;
		}

		boolean serviceAlive = false;

		if (action.equals("net.valsaro.miandroigo.updateservice.updateaccount")) {
			//La actualizacion de una cuenta es la unica accion que se
			//atiende por ahora
			final String userName = intent.getStringExtra("account");
			
			Logger.log("Recibido en UpdateService orden de actualizar cuenta " + userName + "...");
			DebugTracer.trace("Recibido en UpdateService orden de actualizar cuenta " + userName + "...");
			
			final AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
			final List<Account> accs = appPreferences.getAccounts(false);
			Account acc = null;
			
			for (Account candidate : accs) {
				if (candidate.getUserName().equals(userName)) {
					acc = candidate;
					break;
				}
			}
			
			if (acc == null) {
				return Service.START_NOT_STICKY;
			} else if (DownloadTracker.from(this).isInProgress(acc.getUserName())) {
				return Service.START_NOT_STICKY;
			}
			
			final boolean networkOk = NetworkUtils.isConnected(this);

			if (networkOk) {
				Logger.log("Iniciando actualizacion desde service.");
				DebugTracer.trace("Iniciando actualizacion desde service.");
				//Inicia la actualizacion del contenido

				AccountUpdateTask task = new AccountUpdateTask(this, acc, serviceTag());
				
				// The counter is raised before the task runs, so the later decrement in complete
				// or fail always follows a matching increment.
				this.incrementRunning();
				
				task.execute();
				
				serviceAlive = true;
			} else {
				Logger.log("No se actualiza desde service porque no hay conexión de red.");
				DebugTracer.trace("No se actualiza desde service porque no hay conexión de red.");
				// Without network the request is remembered through PendingPrefs so a later
				// successful update can reinitialise the reminder schedule.
				synchronized(PendingPrefs.LOCK) {
					PendingPrefs.setPending(this, true);
				}
			}			
			
			
		}

		// START_STICKY only while an update was launched, so the system may restart the service
		// while work is outstanding.
		return (serviceAlive ? Service.START_STICKY : Service.START_NOT_STICKY);
	}


	@Override
	public void start(final Account account, final Object updateTag) {
		//Nada que inicializar


	}


	@Override
	public void complete(Account account, AccountSnapshot snapshot,
			Object updateTag) {

		// Results tagged otherwise are left alone and don't lower runningTasks.
		if (!isServiceTag(updateTag)) return;

		//Chequea warn levels

		float dataUsed = snapshot.getAccount().getData();
		int callMinutes = -1;

		//Averigua los minutos consumidos en el mes si la cuenta es con opción de set de llamadas
		if (snapshot.getAccount().hasCallFlatRate() && account != null && account.getConfiguration().isVoiceWarn()) {
			SummaryStats stats = snapshot.getSummaryStats();

			if (stats == null) {
				snapshot.setDetailedCalls(AccountRepository.getInstance(this).getEntries(account));
				stats = InvoiceCalculator.computeSummaryStats(snapshot);

				snapshot.setSummaryStats(stats);
			}

			// Whole minutes only: 179 seconds give 2.
			callMinutes = stats.monthCallFlatRateSeconds / 60;
		}

		if (dataUsed > 0 && 
				account != null && 
				account.getConfiguration().isDataWarn()) {

			// Same once-per-window rule as for voice: notify only if the previous data
			// notification is older than DateUtils.getWarningTimeLimit(), then store the current
			// time.
			boolean timeAllowed = account.getConfiguration().getDataWarnNotifLastUpdate() < DateUtils.getWarningTimeLimit();

			if (dataUsed > 0 && 
					dataUsed >= account.getConfiguration().getDataWarnAmount() &&
					timeAllowed) {
				Logger.log("Service:: Warn data!! Warn data!!");
				NotificationHelper.showDataNotification(this, account.getUserName(), dataUsed, account.getConfiguration().getDataWarnAmount());
				account.getConfiguration().setDataWarnNotifLastUpdate(System.currentTimeMillis());
			}
		}

		if (callMinutes > 0 && 
				account != null && 
				account.getConfiguration().isVoiceWarn()) {

			boolean timeAllowed = account.getConfiguration().getVoiceWarnNotifLastUpdate() < DateUtils.getWarningTimeLimit();

			if (callMinutes > 0 && 
					callMinutes >= account.getConfiguration().getVoiceWarnAmount() &&
					timeAllowed) {
				Logger.log("Service:: Warn voice!! Warn voice!!");
				NotificationHelper.showVoiceNotification(this, account.getUserName(), callMinutes, account.getConfiguration().getVoiceWarnAmount());
				account.getConfiguration().setVoiceWarnNotifLastUpdate(System.currentTimeMillis());
			}
		}

		// The check and the reset run under PendingPrefs.LOCK, so a setPending(true) from
		// onStartCommand or fail can't slip in between the read and the clear.
		synchronized(PendingPrefs.LOCK) {
			if (PendingPrefs.isPending(this)) {
				ReminderScheduler.reinit(this);
				PendingPrefs.setPending(this, false);
			}
		}		

		//Actualiza el widget
		CacheRefreshTask cacheTask = new CacheRefreshTask();
		cacheTask.execute(this);
		
		stopIfIdle();
	}

	@Override
	public void fail(Account account, Exception error, Object tag) {

		if (!isServiceTag(tag)) return;

		if (error instanceof HttpStatusException) {
			HttpStatusException ex = (HttpStatusException) error;
			// A 500 answer marks the account pending, so the next successful update reinitialises
			// the reminder schedule.
			if (ex.getCode() == 500) {
				synchronized(PendingPrefs.LOCK) {
					PendingPrefs.setPending(this, true);
				}
			} else if (error instanceof UnauthorizedException) {
    			Integer count = failureCounts.get(account.getUserName());
    			
        		if (count == null || count < 0) {
        			count = 0;
        		}
            	
        		++count;
        		
        		failureCounts.put(account.getUserName(), count);				
			}
		}

		stopIfIdle();
	}
	
	
	/**
	 * Called once per finished task: with two tasks running, both callbacks must arrive before the
	 * count reaches zero and stopService ends the service.
	 */
	private void stopIfIdle() {
		this.decrementRunning();
		
		if (!hasRunningTasks()) {
			Logger.log("El UpdateService no tiene mas tasks en curso, se apagará...");
			
			stopService(new Intent(this, UpdateService.class));
		}
	}


	/**
	 * Static synchronized helpers lock on the class, so every access to runningTasks is
	 * serialized.
	 */
	private static synchronized void decrementRunning () {
		--runningTasks;
	}
	
	private static synchronized void incrementRunning () {
		++runningTasks;
	}	
	
	private static synchronized boolean hasRunningTasks () {
		return runningTasks > 0;
	}


	/**
	 * Tags are compared by string value; null or any non-string tag gives false.
	 */
	private static boolean isServiceTag(Object o) {
		boolean result = false;

		try {
			result = "UpdateService".equals(o);
		} catch (Exception e) {}

		return result;
	}

	private static Object serviceTag() {
		return "UpdateService";
	}
}
