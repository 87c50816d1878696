/*
 * Turns an exception into a localized message for the user. HTTP client and server exceptions are
 * mapped by status code; disk-write and generic exceptions both map to the could-not-write
 * message; any other exception type or unlisted code yields null.
 */
package daltevel;

import android.content.Context;

import net.valsaro.miandroigo.R;

public abstract class ErrorMessages
{
	public static String errorMessage(Context context, Exception e)
	{
		if (e instanceof ClientErrorException)
		{
			// The status code is read through `HttpStatusException`; for example, 402 maps to the
			// captcha-request message.
			switch (((HttpStatusException) e).getCode())
			{
				case 401:
					return context.getString(R.string.err_bad_login);
				case 402:
					return context.getString(R.string.err_captcha_request);
				case 403:
					return context.getString(R.string.err_locked_account);
			}
		}
		else if (e instanceof ServerErrorException)
		{
			switch (((HttpStatusException) e).getCode())
			{
				case 500:
					return context.getString(R.string.err_not_connection);
				case 501:
					return context.getString(R.string.err_server_not_responding);
				case 502:
					return context.getString(R.string.err_service_unavailable);
				case 505:
					return context.getString(R.string.err_data_format);
			}
		}
		else if (e instanceof DiskWriteException)
		{
			return context.getString(R.string.err_update_couldnotwrite);
		}
		else if (e instanceof GenericException)
		{
			return context.getString(R.string.err_update_couldnotwrite);
		}
		// Reached by unlisted codes, such as 404, and by unknown exception types.
		return null;
	}
}
