/*
 * Converts between bill file names and dates: buildFileName writes user_YYYY_MM.pdf, and parseDate
 * reads such names back, skipping the user part. formatMonthYear renders a month label in the
 * current locale, with Galician month names supplied by galicianMonthName instead of
 * SimpleDateFormat.
 */
package daltevel;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class BillNames {
	public static final Pattern DECIMAL_PATTERN = Pattern.compile("[0-9]+((\\.|,)[0-9]+)?");
	public static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]+");

	/**
	 * Parses names like user_2015_03.pdf: the first token, and any more of a user name with "_",
	 * are skipped, and the last two are year and month.
	 */
	public static YearMonth parseDate(String name) {
		YearMonth date = new YearMonth();

		// Only the text before the first dot is parsed, so ab_2015_03.pdf gives ab_2015_03; a name
		// with no dot makes substring throw here.
		int index = name.indexOf(".");
		String radix = name.substring(0, index);

		StringTokenizer st = new StringTokenizer(radix, "_");

		if (st.hasMoreTokens()) {
			st.nextToken();
		}
		// For a_b_2015_03, the first token a is skipped, then b, since three tokens remain; year
		// 2015 and month 3 are left.
		while (st.countTokens() > 2) {
			st.nextToken();
		}

		// A missing year or month token leaves that field at 0 and the date is still returned, so
		// ab.pdf gives year 0 and month 0.
		if (st.hasMoreTokens()) {
			try {
				date.year = Integer.parseInt(st.nextToken());			
			} catch (Exception e) {		
				return null;
			}
		}

		if (st.hasMoreTokens()) {
			try {
				date.month = Integer.parseInt(st.nextToken());		

				// Only the month is range-checked, to 1 through 12; the year is not checked.
				if (date.month < 1) {
					return null;
				}

				if (date.month > 12) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

		return date;
	}
	
	public static String buildFileName(String user, int year, int month) {
		// ("ab", 2015, 3) gives ab_2015_03.pdf, with the year padded to four digits and the month
		// to two.
		return String.format("%s_%04d_%02d.pdf", user, year, month);
	}

	public static String formatMonthYear(final int year, final int month) {
		String lang = LocaleManager.getCurrentLocale().getISO3Language();

		if (lang.equals("glg")) {			
			return galicianMonthName(month) + " " + year;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", LocaleManager.getCurrentLocale());
			// Calendar months count from 0, so month 3 becomes March; month 0 or less is clamped
			// to January, and day 15 is only a fixed day within the month.
			GregorianCalendar cal = new GregorianCalendar(year, Math.max(0, month - 1), 15);
			
			String date = sdf.format(cal.getTime());
			
			// A leading "de " in any case is dropped, then the first character is upper-cased, so
			// "march 2015" becomes "March 2015".
			if (date.toLowerCase().startsWith("de ")) {
				date = date.substring(3);
			}
			
			date = date.substring(0,1).toUpperCase() + date.substring(1);
			
			return date;
		}
	}

	public static String galicianMonthName(int month) {
		switch (month) {
		case 1: return "Xaneiro";
		case 2: return "Febreiro";
		case 3: return "Marzo";
		case 4: return "Abril";
		case 5: return "Maio";
		case 6: return "Xuño";
		case 7: return "Xullo";
		case 8: return "Agosto";
		case 9: return "Setembro";
		case 10: return "Outubro";
		case 11: return "Novembro";
		case 12: return "Decembro";
		// Out-of-range months fall back to two digits, for example 0 gives "00" and 13 gives "13".
		default: return String.format("%02d", month);
		}
	}

	public static class YearMonth {
		public int year, month;
	}
}
