/*
 * Reports a stored exception to ErrorReporter in the background. The two constructors accept only
 * an HttpVersionException or a ResponseException, and sendPayload dispatches on the runtime type
 * to the matching overload. The execute parameters are not read, any exception from reporting is
 * caught, and the result is always true.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;

public class PayloadSendTask extends AsyncTask
{
	private Context context;
	private Object payload;
	
	protected Object doInBackground(final Object[] params)
	{
		return sendPayload(params);
	}
	
	public PayloadSendTask(Context context, HttpVersionException payload)
	{
		this.context = context;
		this.payload = payload;
	}
	
	public PayloadSendTask(Context context, ResponseException payload)
	{
		this.context = context;
		this.payload = payload;
	}
	
	protected Boolean sendPayload(final Object... params)
	{
		try
		{
			if (this.payload instanceof HttpVersionException)
			{
				ErrorReporter.reportException(context, (HttpVersionException) this.payload);
			}
			else if (this.payload instanceof ResponseException)
			{
				ErrorReporter.reportException(context, (ResponseException) this.payload);
			}
		}
		catch (Exception e)
		{
		
		}
		return true;
	}
}
