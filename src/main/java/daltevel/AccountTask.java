/*
 * Runs a login request for the login screen on a background thread. onPreExecute shows progress,
 * performAction authenticates with the string parameters and, for request code 101, stores the
 * account, and deliver hands the AccountResult back and hides progress. Request code 102 only
 * authenticates and returns the second parameter as pin. Failures come back in result.error rather
 * than being thrown.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;

import net.valsaro.miandroigo.activities.LoginActivity;

public class AccountTask extends AsyncTask
{
	private Integer requestCode;
	private Context context;
	private LoginActivity activity;
	
	protected Object doInBackground(final Object[] params)
	{
		// The Object array from execute is copied into a String[] so performAction gets typed
		// parameters; a non-String element fails here with ArrayStoreException.
		return performAction(Arrays.copyOf(params, params.length, String[].class));
	}
	
	protected void onPostExecute(final Object result)
	{
		deliver((AccountTask.AccountResult) result);
	}
	
	public AccountTask(Context context, int requestCode, LoginActivity activity)
	{
		this.requestCode = requestCode;
		this.context = context;
		this.activity = activity;
	}
	
	protected void onPreExecute()
	{
		if (activity != null)
		{
			activity.setProgressShown(true);
		}
	}
	
	protected AccountResult performAction(String... params)
	{
		AccountResult result = new AccountResult();
		// With no connection no request is made, and the error is a ServerErrorException, so the
		// screen handles being offline the same way as a server failure.
		if (!NetworkUtils.isConnected(context))
		{
			result.error = new ServerErrorException();
		}
		else
		{
			try
			{
				// A request code other than 101 or 102 returns an AccountResult with no fields set
				// and no error.
				if (requestCode == 102)
				{
					// Exactly four parameters pass the last two as the extra authenticate
					// arguments; any other count passes null for both. Both branches read
					// params[0] and params[1], so fewer than two parameters throws.
					if (params.length == 4)
					{
						RetryingServiceCalls.authenticate(context, params[0], params[1], params[2], params[3]);
					}
					else
					{
						RetryingServiceCalls.authenticate(context, params[0], params[1], null, null);
					}
					result.pin = params[1];
				}
				else if (requestCode == 101)
				{
					String sessionId;
					if (params.length == 4)
					{
						sessionId = RetryingServiceCalls.authenticate(context, params[0], params[1], params[2], params[3]);
					}
					else
					{
						sessionId = RetryingServiceCalls.authenticate(context, params[0], params[1], null, null);
					}
					// A line already stored is not saved again.
					Account account = AppPreferences.getInstance(context).findAccount(params[0], false);
					if (account == null)
					{
						account = AccountFactory.createAccount(context, params[0], params[1]);
					}
					account.setSessionId(sessionId);
					AppPreferences.getInstance(context).addAccount(account);
					// count is the size of the stored account list read after addAccount, whether
					// the account was found or newly created.
					result.count = AppPreferences.getInstance(context).getAccounts(false).size();
					result.name = account.getUserName();
				}
			}
			catch (ClientErrorException e)
			{
				result.error = e;
			}
			catch (ServerErrorException e)
			{
				result.error = e;
			}
		}
		return result;
	}
	
	protected void deliver(AccountResult result)
	{
		// The activity is notified before progress is hidden, so onLoginResult runs while the
		// progress indicator is still showing.
		super.onPostExecute(result);
		if (activity != null)
		{
			activity.onLoginResult(requestCode, result);
			activity.setProgressShown(false);
		}
	}
	
	public static class AccountResult
	{
		public int count;
		public String name;
		public String pin;
		public Exception error = null;
	}
}
