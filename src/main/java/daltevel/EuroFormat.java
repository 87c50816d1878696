/*
 * Formats a price as two-decimal text followed by a euro sign.
 */
package daltevel;

import java.util.Locale;

public final class EuroFormat
{
	private static Locale locale = new Locale("es", "ES");

	public static String formatEuro(Float price)
	{
		return String.format("%.02f €", price);
	}
}
