/*
 * Static helpers that turn dash-separated dates and colon-separated times into epoch milliseconds
 * through a calendar from DateUtils, and that clean phone-number strings before they are stored.
 */
package daltevel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class ParseUtils {
	private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9,\\.]+");
	private static final Pattern VOLUME_PATTERN = Pattern.compile("([0-9\\.]+) (gb|mb) ([0-9\\.]+) (gb|mb)");
	private static Pattern DATE_PATTERN = Pattern.compile("([0-9]{2}/[0-9]{2}/[0-9]{2,4})");
	
	
	/**
	 * Date tokens fill day, month and year in that order, then time tokens fill hour, minute and
	 * second. Any field with no token keeps the value newCalendar gave it, so a two-part time such
	 * as "13:07" leaves seconds as they were.
	 */
	static long parseDateTime(String date, String time)
	{
		int n = 0;
		GregorianCalendar c = DateUtils.newCalendar();
		
		StringTokenizer d = new StringTokenizer(date, "-");
		int o = 0;
		while(d.hasMoreTokens())
		{
			// A non-numeric token is swallowed by the empty catch, but o still advances, so later
			// tokens keep their positions; "5-x-24" sets day 5 and year 2024 and leaves the month
			// untouched.
			try
			{
				n = Integer.parseInt(d.nextToken());
				// Calendar months are zero-based, so a month token of 3 is stored as index 2.
				if(o == 0)
					c.set(Calendar.DAY_OF_MONTH, n);
				else if(o == 1)
					c.set(Calendar.MONTH, (n - 1));
				else if(o == 2)
				{
					// Years under 1000 are shifted into the 2000s: 24 becomes 2024, while 1999
					// stays as it is.
					if(n < 1000)
						n += 2000;
					c.set(Calendar.YEAR, n);
				}
			}
			catch(Exception e) { }
			
			++o;
		}
		
		StringTokenizer t = new StringTokenizer(time, ":");
		o = 0;
		while(t.hasMoreTokens())
		{
			try
			{
				n = Integer.parseInt(t.nextToken());
				if(o == 0)
					c.set(Calendar.HOUR_OF_DAY, n);
				else if(o == 1)
					c.set(Calendar.MINUTE, n);
				else if(o == 2)
					c.set(Calendar.SECOND, n);
			}
			catch(Exception e) { }
			
			++o;
		}
		
		return c.getTimeInMillis();
	}
	
	/**
	 * Follows the same day, month, year walk as parseDateTime but sets no time fields, so the time
	 * of day is whatever newCalendar produced.
	 */
	static long parseDate(String date)
	{
		int n = 0;
		GregorianCalendar c = DateUtils.newCalendar();
		
		StringTokenizer d = new StringTokenizer(date, "-");
		int o = 0;
		while(d.hasMoreTokens())
		{
			try
			{
				n = Integer.parseInt(d.nextToken());
				if(o == 0)
					c.set(Calendar.DAY_OF_MONTH, n);
				else if(o == 1)
					c.set(Calendar.MONTH, (n - 1));
				else if(o == 2)
				{
					if(n < 1000)
						n += 2000;
					c.set(Calendar.YEAR, n);
				}
			}
			catch(Exception e) { }
			
			++o;
		}
		
		return c.getTimeInMillis();
	}
	
	/**
	 * Trims, removes control characters, then removes ASCII letters, so " +34 600ab" becomes "+34
	 * 600". The input must not be null, because trim is called on it directly.
	 */
	static String stripLetters(String input)
	{
		//Apply control char stripping first
		input = stripControlChars(input.trim());
		input = input.replaceAll("[a-zA-Z]","");
		
		return input;
	}
	
	static String stripControlChars(String input)
	{
		input = input.trim().replaceAll("\\p{Cntrl}", "");
		return input;
	}
	
	static boolean isEmpty(String input)
	{
		// Only null and zero length count as empty; a string of spaces does not.
		return (input == null || input.length() <= 0);
	}

}
