/*
 * Fetches a captcha for the login screen. It gets a challenge token from the billing API,
 * downloads the image at the URL resolved from that token, decodes it into a Bitmap, and hands the
 * CaptchaResult to the activity, with progress shown around the work.
 */
package daltevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.valsaro.miandroigo.activities.LoginActivity;

public class CaptchaTask extends AsyncTask
{
	/*
	 * Expected parameters:
	 * none
	 */
	private LoginActivity activity;
	
	protected Object doInBackground(final Object[] params)
	{
		return fetchCaptcha(Arrays.copyOf(params, params.length, String[].class));
	}
	
	protected void onPostExecute(final Object result)
	{
		deliver((CaptchaTask.CaptchaResult) result);
	}
	
	public CaptchaTask(LoginActivity activity)
	{
		this.activity = activity;
	}
	
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (activity != null)
		{
			activity.setProgressShown(true);
		}
	}
	
	protected CaptchaResult fetchCaptcha(final String... params)
	{
		CaptchaResult result = new CaptchaResult();
		HttpRequest request = null;
		BillingApi api = ServiceProvider.getBillingApi(activity);
		try
		{
			result.challenge = api.getToken();
			request = HttpRequestFactory.createGetRequest(api.resolveUrl(result.challenge));
			request.execute();
			// BitmapFactory.decodeStream returns null for data it cannot decode, which leaves
			// image null with no error set.
			result.image = BitmapFactory.decodeStream(request.getBodyStream());
			Logger.log("Capctaha chaallenge: " + result.challenge);
		}
		catch (ServerErrorException e)
		{
			result.error = e;
		}
		catch (SocketTimeoutException e)
		{
			result.error = new NotImplementedException();
		}
		catch (IOException e)
		{
			result.error = new ServerErrorException();
		}
		finally
		{
			// The request is closed on every path once it exists. If getToken throws, request is
			// still null and nothing is closed.
			if (request != null)
			{
				request.close();
			}
		}
		return result;
	}
	
	protected void deliver(CaptchaResult result)
	{
		super.onPostExecute(result);
		if (activity != null)
		{
			activity.onCaptchaLoaded(result);
			activity.setProgressShown(false);
		}
	}
	
	public static class CaptchaResult
	{
		public String challenge;
		public Bitmap image;
		public Exception error;
	}
}
