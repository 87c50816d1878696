/*
 * Turns system broadcasts into account-update requests sent to UpdateService. On platforms with
 * job scheduler support, only boot is handled, and it just reschedules the update job. Otherwise,
 * a connectivity change replays a pending update (a flag in PendingPrefs, guarded by
 * PendingPrefs.LOCK) or starts wifi-only updates. Boot re-initialises ReminderScheduler when
 * auto-boot is enabled, and the app's own alarm actions record the alarm time and send updates.
 * When sendUpdateNotifications finds no network, it sets the pending flag so the next connectivity
 * event retries.
 */
package net.valsaro.miandroigo.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import daltevel.Account;
import daltevel.ApiLevel;
import daltevel.AppPreferences;
import daltevel.DebugTracer;
import daltevel.Logger;
import daltevel.PendingPrefs;
import daltevel.ReminderScheduler;

import net.valsaro.miandroigo.services.UpdateJobService;
import net.valsaro.miandroigo.services.UpdateService;

public class EventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// With job scheduler support every action other than boot is ignored.
		if (ApiLevel.supportsJobScheduler()) {
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				UpdateJobService.scheduleUpdate(context);
			}
		} else {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean isConnected = isNetworkConnected(context);

				// The lock is held across both the check and the dispatch. sendUpdateNotifications
				// takes the same monitor again, which works because Java monitors are reentrant.
				synchronized (PendingPrefs.LOCK) {
					if (isConnected && PendingPrefs.isPending(context)) {
						sendUpdateNotifications(context);
						Logger.log(
								"Recibvido intent: " + intent.getAction() + "::" + isConnected + "_" +
										ReminderScheduler.isInitialized());

						// Returning here skips the wifi pass below, so accounts are not sent twice
						// in one event.
						return;
					}
				}

				// Si acaba de ponerse WIFI, coger los datos de las cuentas que lo tienen activado
				if (isWifiConnected(context)) {
					// Uses its own fixed five-minute spacing instead of each account's frequency.
					updateAccountsOnWifi(context);
					DebugTracer.trace("Conectado a wifi: enviando notificaciones de actualizaci\u00f3n.");
				}

				Logger.log("Recibvido intent: " + intent.getAction() + "::" + isConnected + "_" +
						ReminderScheduler.isInitialized());
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				Logger.log("Recibvido intent: me enciendo1!! :" + ReminderScheduler.isInitialized());
				DebugTracer.trace("EV_REC: Recibido intent ACTION_BOOT_COMPLETED");

				if (AppPreferences.getInstance(context).isAutoBootEnabled()) {
					ReminderScheduler.init(context);
					Logger.log("Recibvido intent: me enciendo2!! :" + ReminderScheduler.isInitialized());
				}
			} else if (intent.getAction().startsWith("net.valsaro.miandroigo.events.")) {
				Logger.log("Alarma actualizacion!!");
				// The alarm time is stored before accounts are checked.
				AppPreferences.getInstance(context).setAlarmTime(System.currentTimeMillis());
				sendUpdateNotifications(context);
			}
		}
	}

	private void sendUpdateNotifications(Context context) {
		Logger.log("sendUpdateNotifications!!");
		DebugTracer.trace("sendUpdateNotifications!!");

		List<Account> allAccounts = AppPreferences.getInstance(context).getAccounts(true);

		long now = System.currentTimeMillis();

		for (Account account : allAccounts) {
			if (!account.getConfiguration().isAutoUpdate()) {
				continue;
			}
			// Only update once 80% of the configured interval has passed
			if (!(now - account.getConfiguration().getLastUpdate() >
					account.getConfiguration().getAutoUpdateFrequency() * 0.8)) {
				// Reached when the elapsed time is at most 0.8 of the frequency. With a frequency
				// of 3,600,000 ms the threshold is 2,880,000 ms, so an account updated 2,400,000
				// ms ago lands here, while one updated 3,000,000 ms ago goes on to dispatch.
				Logger.log("Demasiado pronto para actualizar la cuenta " + account.getUserName() + "...");
				DebugTracer.trace("Demasiado pronto para actualizar la cuenta " + account.getUserName() + "...");
				continue;
			}
			Logger.log("Se debe mandar a actualizar cuenta " + account.getUserName() + "...");
			DebugTracer.trace("Se debe mandar a actualizar cuenta " + account.getUserName() + "...");
			// Connectivity is checked again for each account, so it can change partway through the
			// loop.
			if (isNetworkConnected(context)) {
				Logger.log("Se manda a actualizar la cuenta " + account.getUserName());
				DebugTracer.trace("Se manda a actualizar la cuenta " + account.getUserName());
				// Each due account gets its own service start, carrying its user name in the
				// "account" extra.
				Intent intent = new Intent(context, UpdateService.class);
				intent.setAction("net.valsaro.miandroigo.updateservice.updateaccount");
				intent.putExtra("account", account.getUserName());
				context.startService(intent);
				continue;
			}
			synchronized (PendingPrefs.LOCK) {
				if (!PendingPrefs.isPending(context)) {
					// Marks the pending flag so the next connected CONNECTIVITY_ACTION runs this
					// method again. The break stops at the first offline account because that
					// retry re-checks every account.
					PendingPrefs.setPending(context, true);
				}
			}
			Logger.log("No hay conexion, no se intenta actualizar la cuenta " + account.getUserName());
			DebugTracer.trace("No hay conexion, no se intenta actualizar la cuenta " + account.getUserName());
			break;
		}
	}

	private void updateAccountsOnWifi(Context context) {
		List<Account> allAccounts = AppPreferences.getInstance(context).getAccounts(true);

		long now = System.currentTimeMillis();

		for (Account account : allAccounts) {
			if (account.getConfiguration().isAutoUpdateWifi()) {
				// 5 * 60 * 1000 = 300,000 ms, so an account updated within the last five minutes
				// is skipped.
				if (now - account.getConfiguration().getLastUpdate() > 5 * 60 * 1000) {
					Intent intent = new Intent(context, UpdateService.class);
					intent.setAction("net.valsaro.miandroigo.updateservice.updateaccount");
					intent.putExtra("account", account.getUserName());
					context.startService(intent);
				} else {
					Logger.log(
							"Demasiado pronto para actualizar la cuenta " + account.getUserName() + " por evento Wifi..."
					);
				}
			}
		}
	}

	private boolean isWifiConnected(Context context) {
		ConnectivityManager connManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean result = false;
		// getNetworkInfo can return null, for example on a device without wifi, and that counts as
		// not connected.
		if (wifi != null) {
			result = wifi.isConnected();
		}
		Logger.log("Conectado a WIFI: " + result);

		return result;
	}


	private boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
		// No active network means not connected.
		if (activeInfo != null) {
			return activeInfo.isConnected();
		} else {
			return false;
		}
	}

}
