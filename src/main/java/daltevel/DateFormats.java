/*
 * Static helpers that turn epoch-millisecond timestamps into fixed-pattern strings: time plus
 * date, date alone through a calendar from DateUtils.getCalendar, or Android's DateFormat pattern
 * with a weekday name.
 */
package daltevel;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class DateFormats {

    public static String formatTime(long time) {
        // Each call builds its own SimpleDateFormat, so calls from different threads share no
        // formatter.
        SimpleDateFormat dtf = new SimpleDateFormat("HH:mm:ss dd/MM/yy");
        return dtf.format(new Date(time));
    }

    public static String formatDate(long time) {
        GregorianCalendar gregorianCalendar = DateUtils.getCalendar();
        gregorianCalendar.setTimeInMillis(time);
        return (String) DateFormat.format("dd/MM/yy", gregorianCalendar);
    }

    public static String formatDateTime(long time) {
        return (String) DateFormat.format("kk:mm, E dd/MM/yy", time);
    }
}
