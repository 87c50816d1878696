/*
 * Checks now and then whether a newer app version exists. isCheckDue compares the current time
 * with a stored timestamp. checkUpdate calls a version endpoint with the app's version code, reads
 * updateAvailable and forceUpdate from the JSON content, and moves the stored timestamp forward.
 * onPostExecute passes a non-null UpdateResult to the listener.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;

import net.valsaro.miandroigo.utils.AppUtils;

public class CheckAppUpdateTask extends AsyncTask<Context, Object, Object>
{
	protected Object doInBackground(final Context... params)
	{
		return checkUpdate(params);
	}
	
	/**
	 * The stored value is set by checkUpdate to a future time, so a check is due only once the
	 * current time has passed it. A value never written counts as due whenever it is below the
	 * current time.
	 */
	public static boolean isCheckDue(Context context)
	{
		long lastCheckTs = AppPreferences.getInstance(context).getUpdateCheckTime();
		long now = System.currentTimeMillis();
		if (now > lastCheckTs)
		{
			return true;
		}
		return false;
	}
	
	private Listener listener = null;
	
	public CheckAppUpdateTask()
	{
	}
	
	public CheckAppUpdateTask(Listener listener)
	{
		this.listener = listener;
	}
	
	protected Object checkUpdate(final Context... params)
	{
		if (params.length > 0)
		{
			HttpRequest request = null;
			final Context context = params[0];
			if (isCheckDue(context))
			{
				try
				{
					request = HttpRequestFactory.createGetRequest("https://api.vendor.example/miandroigov2/public/version/v1/free/" + AppUtils.getVersionCode(context));
					request.execute();
					if (request.isStatusOk())
					{
						final String response = request.getBodyText();
						final JsonObject payload = new JsonObject(response);
						if (payload.getBoolean("success"))
						{
							final JsonObject content = payload.getObject("content");
							final UpdateResult result = new UpdateResult();
							result.updateAvailable = content.getBoolean("updateAvailable");
							result.forceUpdate = content.getBoolean("forceUpdate");
							// After a successful check the next one is pushed 7 days ahead: 7 ×
							// 86,400,000 = 604,800,000 ms, which still fits in int arithmetic.
							AppPreferences.getInstance(context).setUpdateCheckTime(System.currentTimeMillis() + (7 * (1000 * 60 * 60 * 24)));
							if (result.forceUpdate)
							{
								// The forced flag is only ever set to true here; a later response
								// with forceUpdate false does not clear it.
								AppPreferences.getInstance(context).setUpdateForced(true);
							}
							Logger.log("CheckAppUpdateTask: RESULT: UPD? " + result.updateAvailable + " FUPD? " + result.forceUpdate);
							return result;
						}
						return null;
					}
				}
				catch (Exception e)
				{
					Logger.log("CheckAppUpdateTask: EXCEPTION: " + e.getMessage());
				}
				finally
				{
					if (request != null)
					{
						try
						{
							request.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// This line is reached after a non-OK status or a caught exception. The next
				// attempt is pushed 2 days ahead, which is 172,800,000 ms.
				AppPreferences.getInstance(context).setUpdateCheckTime(System.currentTimeMillis() + 2 * (1000 * 60 * 60 * 24));
			}
		}
		return null;
	}
	
	protected void onPostExecute(final Object obj)
	{
		super.onPostExecute(obj);
		// The listener is called only when a result was parsed and a listener was given.
		if (obj != null && listener != null)
		{
			listener.onResult((UpdateResult) obj);
		}
	}
	
	public static class UpdateResult
	{
		public boolean updateAvailable = false;
		public boolean forceUpdate = false;
	}
	
	public interface Listener
	{
		void onResult(final UpdateResult result);
	}
}
