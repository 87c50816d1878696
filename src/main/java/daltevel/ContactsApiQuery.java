/*
 * Finds a contact for a phone number through two content provider queries, one over phone data
 * rows and one through `PhoneLookup`. With `ContactLookup.lookupMode` still 0, both queries run;
 * whichever succeeded is recorded in that shared static, so later calls run only that query. When
 * both match, the `PhoneLookup` result wins. Each query returns null when nothing acceptable is
 * found or an exception occurs.
 */
package daltevel;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;

import daltevel.ContactLookup.ContactInfo;

public class ContactsApiQuery
{
	static ContactInfo lookup(Context context, String phoneNumber)
	{
		ContactInfo info = null;
		// Once a mode is set, only that query runs, and its result is returned even when it is
		// null.
		if (ContactLookup.lookupMode == 1)
			info = queryPhoneFilter(context, phoneNumber);
		else if (ContactLookup.lookupMode == 2)
			info = queryPhoneLookup(context, phoneNumber);
		else
		{
			ContactInfo filterInfo = queryPhoneFilter(context, phoneNumber);
			ContactInfo lookupInfo = queryPhoneLookup(context, phoneNumber);
			if (filterInfo != null && lookupInfo != null)
			{
				info = lookupInfo;
				ContactLookup.lookupMode = 2;
			}
			else if (filterInfo != null && lookupInfo == null)
			{
				info = filterInfo;
				ContactLookup.lookupMode = 1;
			}
			else if (filterInfo == null && lookupInfo != null)
			{
				info = lookupInfo;
				ContactLookup.lookupMode = 2;
			}
			else
			{
				// ¿Número no encontrado?
			}
		}
		// When neither query matched, info stays null and `lookupMode` stays 0, so the next call
		// tries both queries again.
		return info;
	}

	/**
	 * Busca el número con CommonDataKinds.Phone.CONTENT_FILTER_URI y se queda
	 * con el contacto cuyo número tiene la longitud más parecida.
	 */
	@TargetApi(11)
	private static ContactInfo queryPhoneFilter(Context context, String phoneNumber)
	{
		Uri uri;
		ContentResolver cr;
		String[] projection;
		Cursor cursor = null;

		try
		{
			uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			projection = new String[]
			{
					CommonDataKinds.Phone._ID, CommonDataKinds.Phone.DISPLAY_NAME /* String */,
					CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI /* String */, CommonDataKinds.Phone.NUMBER /* String */ };
			cr = context.getContentResolver();
			cursor = cr.query(uri, projection, null, null, null);
			ContactInfo info = new ContactInfo();
			if (cursor != null)
			{
				// 99 is a sentinel meaning no row yet. The row kept is the one whose stored number
				// length is closest to the searched one; for example, searching "612345678" (9
				// characters) against "+34612345678" (12) gives a difference of 3.
				int min = 99;
				while (cursor.moveToNext())
				{
					int diff = Math.abs(cursor.getString(3).length() - phoneNumber.length());
					// The comparison is strict, so among equally close rows the first one returned
					// is kept.
					if (diff < min)
					{
						info.name = cursor.getString(1);
						info.photoUri = cursor.getString(2);
						min = diff;
					}
				}
				cursor.close();
				// Because `&&` binds tighter than `||`, the result is rejected when no row came
				// back (min still 99), or when the searched number is shorter than 9 characters
				// and the best difference exceeds 3. For example, "12345" against "612345678"
				// gives 4, so the method returns null.
				if (phoneNumber.length() < 9 && min > 3 || min == 99)
					return null;
				return info;
			}
		}
		catch (Exception ex)
		{
			// On any exception the cursor is closed if it was opened, and the method falls through
			// to null.
			if (cursor != null)
				cursor.close();
		}
		// Also reached when the provider returns a null cursor.
		return null;
	}

	/**
	 * Busca el número con PhoneLookup.CONTENT_FILTER_URI y devuelve el primer
	 * contacto encontrado.
	 */
	@TargetApi(11)
	public static ContactInfo queryPhoneLookup(Context context, String phoneNumber)
	{
		ContactInfo info;
		try
		{
			Uri uri = PhoneLookup.CONTENT_FILTER_URI;
			uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));

			String[] projection = new String[]
			{ PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI };
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, projection, null, null, null);
			// Only the first row counts; the name and thumbnail URI sit at indexes 1 and 2 of the
			// projection.
			if (cursor != null && cursor.moveToFirst())
			{
				info = new ContactInfo();
				info.name = cursor.getString(1);
				info.photoUri = cursor.getString(2);
				cursor.close();
				return info;
			}
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{

		}
		// Exceptions are swallowed, so any failure reads as not found.
		return null;
	}
}
