/*
 * Downloads the billing list for one Account in the background and reports to a BillingCallback:
 * onBillingStart before the work, then onError or onSuccess from deliverResult. The account and
 * any caught error are kept in fields, written during the background step and read on the UI
 * thread when the result is delivered.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

import net.valsaro.miandroigo.dataformats.MonthBillingElement;

public class BillingUpdateTask extends AsyncTask
{
	/*
	 * Expected parameters:
	 * Account
	 */
	private Exception error = null;
	private Account account;
	
	private Context context;
	private BillingCallback callback;
	
	protected Object doInBackground(final Object[] params)
	{
		// The parameters are copied into an Account[]; passing anything other than an Account
		// fails here with ArrayStoreException.
		return downloadBilling(Arrays.copyOf(params, params.length, Account[].class));
	}
	
	protected void onPostExecute(final Object result)
	{
		deliverResult((List<MonthBillingElement>) result);
	}
	
	public BillingUpdateTask(Context context, BillingCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}
	
	protected void onPreExecute()
	{
		// The error is cleared before each start so that deliverResult only sees an error from
		// this run.
		error = null;
		callback.onBillingStart();
	}
	
	protected List<MonthBillingElement> downloadBilling(final Account... params)
	{
		List<MonthBillingElement> result = null;
		// With no parameters nothing is fetched, the account field stays null and the result is
		// null.
		if (params.length > 0)
		{
			account = params[0];
			Logger.log("Empezando actualización de facturacion de la cuenta " + account.getUserName() + "...");
			try
			{
				result = BillFiles.fetchBills(context, account);
			}
			catch (ClientErrorException e)
			{
				error = e;
			}
			catch (ServerErrorException e)
			{
				error = e;
			}
			catch (ResponseException e)
			{
				error = e;
			}
		}
		return result;
	}
	
	protected void deliverResult(List<MonthBillingElement> result)
	{
		super.onPostExecute(result);
		// There are three outcomes. A null result with a stored error calls onError. Any non-null
		// result calls onSuccess. A null result with no error is only logged, and the callback
		// gets no final call.
		if (result == null && error != null)
		{
			Logger.log("Finalizada actualización de facturas " + account.getUserName() + "... Error " + error.getClass().getCanonicalName());
			callback.onError(account, error);
		}
		else if (result != null)
		{
			Logger.log("Finalizada actualización de facturas " + account.getUserName() + "... OK");
			callback.onSuccess(account, result);
		}
		else
		{
			Logger.log("Finalizada actualización de facturas " + account.getUserName() + "... Error unknown");
		}
	}
	
	protected void onCancelled()
	{
	}
	
	public interface BillingCallback
	{
		void onBillingStart();
		
		void onError(final Account account, final Exception e);
		
		void onSuccess(final Account account, final List<MonthBillingElement> billingRecords);
	}
}
