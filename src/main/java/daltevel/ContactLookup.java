/*
 * Resolves a phone number to a contact name and photo URI, using the newer contacts query on
 * Honeycomb or later and the legacy one otherwise.
 */
package daltevel;

import android.content.Context;

public class ContactLookup
{
	public static class ContactInfo
	{
		public String name;
		public String photoUri;
	};

	/**
	 * Which query the lookups use: 0 means not yet known, 1 the phone filter, 2 the phone lookup.
	 */
	static int lookupMode = 0;

	public static ContactInfo lookup(Context context, String phoneNumber)
	{
		ContactInfo info;
		if (Features.isHoneycombOrLater())
			info = ContactsApiQuery.lookup(context, phoneNumber);
		else
			info = LegacyContactQuery.lookup(context, phoneNumber);
		return info;
	}
}
