/*
 * Hides the first five characters of a phone number when the preferences hold a password, for
 * example "612345678" becomes "*****5678"; on any exception, or with no password, it returns the
 * number unchanged.
 */
package daltevel;

import android.content.Context;

public class PhoneMasker
{
	public static String maskNumber(Context context, Account account)
	{
		return maskNumber(context, account.getUserName());
	}

	public static String maskNumber(Context context, String phoneNumber)
	{
		try
		{
			AppPreferences pref = AppPreferences.getInstance(context);
			if (pref.hasPassword())
			{
				return "*****" + phoneNumber.substring(5);
			}
		}
		catch (Exception ex)
		{

		}
		return phoneNumber;
	}
}
