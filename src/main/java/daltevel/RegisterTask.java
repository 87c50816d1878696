/*
 * Sends a line registration or PIN reset request for the register screen. Progress is shown first,
 * sendRequest calls the client singleton with the first parameter, and deliver passes the
 * RegisterResult and the request code back to the activity, then hides progress.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;

import net.valsaro.miandroigo.activities.RegisterActivity;

public class RegisterTask extends AsyncTask
{
	private Integer requestCode;
	private Context context;
	private RegisterActivity activity;
	
	protected Object doInBackground(final Object[] params)
	{
		return sendRequest(Arrays.copyOf(params, params.length, String[].class));
	}
	
	protected void onPostExecute(final Object result)
	{
		deliver((RegisterTask.RegisterResult) result);
	}
	
	public RegisterTask(Context context, int requestCode, RegisterActivity activity)
	{
		this.requestCode = requestCode;
		this.context = context;
		this.activity = activity;
	}
	
	protected void onPreExecute()
	{
		if (activity != null)
		{
			activity.showProgress(true);
		}
	}
	
	protected RegisterResult sendRequest(String... params)
	{
		RegisterResult result = new RegisterResult();
		// Being offline is reported as a ServerErrorException without any request being made.
		if (!NetworkUtils.isConnected(context))
		{
			result.error = new ServerErrorException();
		}
		else
		{
			try
			{
				YoigoClient.RegisterResult response;
				// Request code 201 registers the line; any other code resets the PIN.
				if (requestCode == 201)
				{
					response = YoigoClient.getInstance().registerLine(params[0]);
				}
				else
				{
					response = YoigoClient.getInstance().resetPin(params[0]);
				}
				result.success = response.success;
				result.code = response.status;
			}
			catch (Exception e)
			{
				result.error = e;
			}
		}
		
		return result;
	}
	
	protected void deliver(RegisterResult result)
	{
		super.onPostExecute(result);
		if (activity != null)
		{
			activity.onRegisterResult(requestCode, result);
			activity.showProgress(false);
		}
	}
	
	public static class RegisterResult
	{
		public boolean success = false;
		public int code = 0;
		public Exception error = null;
	}
}
