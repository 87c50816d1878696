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
			String text = params[0];
			String email = params[1];
			Boolean real = false;
			AccountSummary accountSummary = null;
			List<Account2> accounts = AppPreferences.getInstance(context).getAccounts(true);
			if (accounts.size() > 0)
			{
				Account2 account = accounts.get(0);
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
				real = Boolean.valueOf(params[2]);
			}
			catch (Exception e)
			{
			}
			ErrorReporter.sendReport(context, device, accountSummary, text, email, real);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
