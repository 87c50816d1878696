package daltevel;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
	/** A calendar set to now, in the operator's time zone. */
	public static GregorianCalendar getCalendar() {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		return calendar;
	}

	/** Today at midnight, in the operator's time zone: the base that parsed dates fill in. */
	public static GregorianCalendar newCalendar() {
		GregorianCalendar calendar = getCalendar();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static String formatDate(String pattern, long millis) {
		GregorianCalendar calendar = getCalendar();
		calendar.setTimeInMillis(millis);
		return (String) DateFormat.format(pattern, calendar);
	}

	/** Start of the current month: a usage warning shown before it may be shown again. */
	public static long getWarningTimeLimit() {
		GregorianCalendar calendar = newCalendar();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
}
