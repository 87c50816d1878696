/*
 * Formats a number of seconds as `mm:ss`, or as `hh:mm:ss` when hours apply. `formatDuration` adds
 * hours only from 3600 seconds up, while `formatDurationHours` always adds them.
 */
package daltevel;

public class TimeFormat
{
	public static String formatDuration(int seconds)
	{
		String video_duration = "";
		int s = seconds;
		video_duration = twoDigits(s % 60);
		s -= (s % 60);
		// For example, 3725 gives 5 seconds, leaves s at 3720, and 3720/60 = 62, so minutes are 62
		// % 60 = 2 and hours are 1, giving "01:02:05".
		video_duration = twoDigits((s / 60) % 60) + ":" + video_duration;
		if (seconds >= 3600)
		{
			video_duration = twoDigits(s / 3600) + ":" + video_duration;
		}
		return video_duration;
	}
	
	public static String formatDurationHours(int seconds)
	{
		String video_duration = "";
		int s = seconds;
		video_duration = twoDigits(s % 60);
		s -= (s % 60);
		video_duration = twoDigits((s / 60) % 60) + ":" + video_duration;
		video_duration = twoDigits(s / 3600) + ":" + video_duration;
		return video_duration;
	}
	
	private static String twoDigits(int n)
	{
		// Pads to at least two digits, so 7 becomes "07" while hours above 99 keep all their
		// digits.
		return (n == 0 ? "00" : String.format("%02d", n));
	}
}
