package daltevel;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
	/** A calendar set to now, in the operator's time zone. */
	public static GregorianCalendar newCalendar() {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		return calendar;
	}

	public static GregorianCalendar getCalendar() {
		return newCalendar();
	}

	public static String formatDate(String pattern, long millis) {
		GregorianCalendar calendar = newCalendar();
		calendar.setTimeInMillis(millis);
		return (String) DateFormat.format(pattern, calendar);
	}

	/** Start of the current month: a usage warning shown before it may be shown again. */
	public static long getWarningTimeLimit() {
		GregorianCalendar calendar = newCalendar();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
