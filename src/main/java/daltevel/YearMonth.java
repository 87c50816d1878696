/*
 * Packs a year and month into one int as year*100+month, so year 5 and month 12 become 512, and
 * shiftMonth steps that value with rollover: 512 forward gives 601, and 601 back gives 512.
 */
package daltevel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class YearMonth {
	public static int toYearMonth(int year, int month) {
		return year * 100 + month;
	}
	
	public static int currentYearMonth() {
		GregorianCalendar now = new GregorianCalendar();
		now.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		
		// Calendar months count from 0, hence the +1, and the fixed time zone keeps the month
		// independent of the device setting.
		return toYearMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}
	
	public static int shiftMonth(int yearMonth, boolean next) {
		int resultYear = yearMonth / 100;
		int resultMonth = yearMonth % 100;
		
		// Incrementar o decrementar el mes
		if (next) {
			if (resultMonth >= 12) {resultYear++; resultMonth = 1;} else {resultMonth++;}
		} else {
			if (resultMonth <= 1) {resultYear--; resultMonth = 12;} else {resultMonth--;}
		}
		
		return toYearMonth(resultYear, resultMonth);
	}
}
