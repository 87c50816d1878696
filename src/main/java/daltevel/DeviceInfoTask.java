/*
 * Sends a device report in the background. The parameters are a ticket, a comment and an optional
 * contact flag, all strings. The task loads the summary of the first stored account, builds a
 * "manufacturer model (release)" label and passes everything to ErrorReporter.sendReport. It
 * returns false when there is no stored account or when any exception occurs, and true otherwise.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.List;

public class DeviceInfoTask extends AsyncTask
{
	private Context context;
	
	protected Object doInBackground(final Object[] params)
	{
		// This is a cast, not a copy, so it only succeeds when the array given to execute is
		// itself a String[].
		return sendDeviceInfo((String[]) params);
	}
	
	public DeviceInfoTask(Context context)
	{
		this.context = context;
	}
	
	protected Boolean sendDeviceInfo(final String... params)
	{
		try
		{
			String ticket = params[0];
			String comment = params[1];
			Boolean contact = false;
			AccountSummary accountSummary = null;
			List<Account> accounts = AppPreferences.getInstance(context).getAccounts(true);
			if (accounts.size() > 0)
			{
				Account account = accounts.get(0);
				accountSummary = AccountRepository.getInstance(context).loadAccountInfo(account);
			}
			else
			{
				return false;
			}
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String version = Build.VERSION.RELEASE;
			String device = manufacturer + " " + model + " (" + version + ")";
			try
			{
				// Boolean.valueOf gives true only for "true", in any letter case. A missing third
				// parameter throws and is caught, which leaves contact false.
				contact = Boolean.valueOf(params[2]);
			}
			catch (Exception e)
			{
			}
			ErrorReporter.sendReport(context, device, accountSummary, ticket, comment, contact);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
