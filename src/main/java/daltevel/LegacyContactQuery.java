/*
 * Same two-query contact lookup as `ContactsApiQuery`, for platforms before Honeycomb, sharing
 * `ContactLookup.lookupMode` with it. Instead of reading a thumbnail column, it reads photo and
 * contact ids and builds a contact photo URI from them. Null means no acceptable match or an
 * error.
 */
package daltevel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import daltevel.ContactLookup.ContactInfo;

public class LegacyContactQuery
{
	static ContactInfo lookup(Context context, String phoneNumber)
	{
		ContactInfo info = null;
		// Once a mode is set, only that query runs; mode 0 runs both, prefers the `PhoneLookup`
		// result when both match, and records the winner.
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
		// If neither query matched, the mode stays 0 and both queries run again on the next call.
		return info;
	}

	private static ContactInfo queryPhoneFilter(Context context, String phoneNumber)
	{
		Uri uri;
		ContentResolver cr;
		String[] projection;
		Cursor cursor = null;

		try
		{
			uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

			// Column indexes used below: 1 is the name, 2 the contact id, 3 the photo id and 4 the
			// number.
			projection = new String[]
			{
					CommonDataKinds.Phone._ID, CommonDataKinds.Phone.DISPLAY_NAME /* String */,
					CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.PHOTO_ID,
					CommonDataKinds.Phone.NUMBER /* String */ };
			cr = context.getContentResolver();
			cursor = cr.query(uri, projection, null, null, null);
			ContactInfo info = new ContactInfo();
			// 99 marks no row yet; the kept row is the one whose number length differs least from
			// the searched one.
			int min = 99;
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					int diff = Math.abs(cursor.getString(4).length() - phoneNumber.length());
					if (diff < min)
					{
						info.name = cursor.getString(1);
						long contact_id = cursor.getLong(2);
						long photo_id = cursor.getLong(3);
						// When the new best row has no photo, the photo URI is cleared so a
						// previous candidate's photo does not stay attached to this name.
						if (photo_id > 0)
							info.photoUri = getPhotoUri(context, contact_id);
						else
							info.photoUri = null;
						min = diff;
					}
				}
				cursor.close();
				// Rejected when there are no rows, or when the searched number is under 9
				// characters and the best difference is above 3; for example, a 7-character search
				// with best difference 4 returns null.
				if (phoneNumber.length() < 9 && min > 3 || min == 99)
					return null;
				return info;
			}
		}
		catch (Exception ex)
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private static String getPhotoUri(Context context, long contact_id)
	{
		// Builds the URI from the contact id alone by appending the photo directory to the
		// contact's URI, without querying the provider.
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact_id);
		Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
		return photoUri.toString();
	}

	private static ContactInfo queryPhoneLookup(Context context, String phoneNumber)
	{
		ContactInfo info = new ContactInfo();
		try
		{
			Uri uri = PhoneLookup.CONTENT_FILTER_URI;
			uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));

			// This projection orders columns differently from the filter query: the name is at 0,
			// the photo id at 1 and the contact id at 2.
			String[] projection = new String[]
			{ PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID, PhoneLookup._ID };
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, projection, null, null, null);
			// Like the filter query, returns null when nothing matches.
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					info.name = cursor.getString(0);
					long photoId = cursor.getLong(1);
					long contactId = cursor.getLong(2);
					// A photo URI is only built when both ids are positive; otherwise `photoUri`
					// stays unset.
					if (photoId > 0 && contactId > 0)
					{
						String photoUri = getPhotoUri(context, contactId);
						if (photoUri != null && photoUri.length() > 0)
							info.photoUri = photoUri;
					}
					cursor.close();
					return info;
				}
				cursor.close();
				return null;
			}
		}
		catch (Exception e)
		{

		}
		// Exceptions are swallowed, so they read as not found.
		return null;
	}
}
