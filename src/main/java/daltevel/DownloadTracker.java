/*
 * Keeps download state by user name, shared across the app: names in progress, finished names, and
 * listeners told when an account update starts, completes or fails. Every instance method is
 * synchronized on the tracker, and listeners are called while that lock is held.
 */
package daltevel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.valsaro.miandroigo.MiAndroigoApplication;

public class DownloadTracker
{
	private final List<String> inProgress = new ArrayList<String>();
	private final List<String> finished = new ArrayList<String>();
	private final List<AccountUpdateTask.AccountUpdateListener> listeners = new ArrayList<AccountUpdateTask.AccountUpdateListener>();
	
	/**
	 * Returns the tracker instance held by the application object, so every caller shares the same
	 * lists.
	 */
	public static DownloadTracker from(final Context context)
	{
		return MiAndroigoApplication.from(context).getDownloadTracker();
	}
	
	public synchronized void register(final AccountUpdateTask.AccountUpdateListener listener)
	{
		// Registering the same listener twice has no effect.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	public synchronized void unregister(final AccountUpdateTask.AccountUpdateListener listener)
	{
		if (listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}
	
	public synchronized boolean isInProgress(String userName)
	{
		return inProgress.contains(userName);
	}
	
	public synchronized void clearFinished(String userName)
	{
		finished.remove(userName);
	}
	
	public synchronized boolean isFinished(String userName)
	{
		return finished.contains(userName);
	}
	
	/**
	 * A second start for a name already in progress neither adds it again nor notifies, so
	 * listeners get one start per run.
	 */
	public synchronized void start(final Account account, final Object progressCookie, boolean notify)
	{
		if (!isInProgress(account.getUserName()))
		{
			inProgress.add(account.getUserName());
			if (notify)
			{
				// A listener that registers or unregisters from inside this callback changes the
				// list while it is being iterated, which ArrayList reports with
				// ConcurrentModificationException.
				for (AccountUpdateTask.AccountUpdateListener listener : listeners)
				{
					listener.start(account, progressCookie);
				}
			}
		}
	}
	
	public synchronized void complete(final Account account, final AccountSnapshot snapshot, final Object progressCookie, boolean notify)
	{
		// The name is removed even if start was never called. With notify false, only the state
		// changes and no listener is told.
		inProgress.remove(account.getUserName());
		if (notify)
		{
			for (AccountUpdateTask.AccountUpdateListener listener : listeners)
			{
				listener.complete(account, snapshot, progressCookie);
			}
		}
	}
	
	public synchronized void fail(final Account account, Exception exception, final Object progressCookie, boolean notify)
	{
		inProgress.remove(account.getUserName());
		if (notify)
		{
			for (AccountUpdateTask.AccountUpdateListener listener : listeners)
			{
				listener.fail(account, exception, progressCookie);
			}
		}
	}
}
