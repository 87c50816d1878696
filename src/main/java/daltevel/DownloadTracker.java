package daltevel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.valsaro.miandroigo.MiAndroigoApplication;

public class DownloadTracker
{
	private final List<String> inProgress = new ArrayList<String>();
	private final List<String> finished = new ArrayList<String>();
	private final List<DownloadEvents.Listener> listeners = new ArrayList<DownloadEvents.Listener>();
	
	public static DownloadTracker from(final Context context)
	{
		return MiAndroigoApplication.from(context).getDownloadTracker();
	}
	
	public synchronized void register(final DownloadEvents.Listener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	public synchronized void unregister(final DownloadEvents.Listener listener)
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
	
	public synchronized void start(final Account2 account, final Object progressCookie, boolean notify)
	{
		if (!isInProgress(account.getUserName()))
		{
			inProgress.add(account.getUserName());
			if (notify)
			{
				for (DownloadEvents.Listener listener : listeners)
				{
					listener.onStart(account, progressCookie);
				}
			}
		}
	}
	
	public synchronized void complete(final Account2 account, final AccountSnapshot snapshot, final Object progressCookie, boolean notify)
	{
		inProgress.remove(account.getUserName());
		if (notify)
		{
			for (DownloadEvents.Listener listener : listeners)
			{
				listener.onComplete(account, snapshot, progressCookie);
			}
		}
	}
	
	public synchronized void fail(final Account2 account, Exception exception, final Object progressCookie, boolean notify)
	{
		inProgress.remove(account.getUserName());
		if (notify)
		{
			for (DownloadEvents.Listener listener : listeners)
			{
				listener.onFail(account, exception, progressCookie);
			}
		}
	}
}
