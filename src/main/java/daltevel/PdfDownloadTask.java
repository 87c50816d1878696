/*
 * Downloads the PDF for one billing month of an account, then reloads that account's cached
 * billing list and reports to a PdfCallback: onPdfStart first, then onPdfError or onPdfSuccess.
 * The account, the billing element and the error are fields written during the background step and
 * read when the result is delivered.
 */
package daltevel;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import net.valsaro.miandroigo.dataformats.MonthBillingElement;

public class PdfDownloadTask extends AsyncTask
{
	/*
	 * Expected parameters:
	 * Account, MonthBillingElement
	 */
	private Exception error = null;
	private Account account;
	private MonthBillingElement billingElement;
	
	private Context context;
	private PdfCallback callback;
	
	protected Object doInBackground(final Object[] params)
	{
		// The parameters are passed through uncopied and cast one by one: an Account first, then a
		// MonthBillingElement.
		return downloadPdf(params);
	}
	
	protected void onPostExecute(final Object result)
	{
		deliverResult((List<MonthBillingElement>) result);
	}
	
	public PdfDownloadTask(Context context, PdfCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}
	
	protected void onPreExecute()
	{
		error = null;
		callback.onPdfStart();
	}
	
	protected List<MonthBillingElement> downloadPdf(final Object... params)
	{
		List<MonthBillingElement> result = null;
		// At least two parameters are needed; with fewer, nothing is downloaded and the result is
		// null.
		if (params.length > 1)
		{
			account = (Account) params[0];
			billingElement = (MonthBillingElement) params[1];
			Logger.log("Empezando descarga de PDF " + account.getUserName() + "...");
			try
			{
				if (BillFiles.downloadBill(context, account, billingElement))
				{
					try
					{
						result = BillFiles.loadCachedBills(context, account);
					}
					catch (GenericException e)
					{
						error = e;
					}
					// If the reload returns null without throwing, a plain Exception is stored so
					// the callback still receives an error.
					if (result == null && error == null)
					{
						error = new Exception();
					}
				}
				else
				{
					// A false return from downloadBill is reported as a DiskWriteException.
					error = new DiskWriteException();
				}
			}
			catch (ClientErrorException e)
			{
				error = e;
			}
			catch (ServerErrorException e)
			{
				error = e;
			}
			catch (DiskWriteException e)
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
		// Null with an error calls onPdfError; any non-null list calls onPdfSuccess; null without
		// an error is only logged.
		if (result == null && error != null)
		{
			Logger.log("Finalizada bajada de pdf " + account.getUserName() + "... Error " + error.getClass().getCanonicalName());
			callback.onPdfError(account, error);
		}
		else if (result != null)
		{
			Logger.log("Finalizada bajada de pdf " + account.getUserName() + "... OK");
			callback.onPdfSuccess(account, result);
		}
		else
		{
			Logger.log("Finalizada bajada de pdf " + account.getUserName() + "... Error unknown");
		}
	}
	
	public interface PdfCallback
	{
		void onPdfStart();
		
		void onPdfError(final Account account, final Exception e);
		
		void onPdfSuccess(final Account account, final List<MonthBillingElement> billingRecords);
	}
}
