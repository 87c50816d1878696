/*
 * Reports whether text, lowercased, contains "infinita" or "sinf".
 */
package daltevel;

public class InfinityCheck
{
	public static boolean isInfinite(String data)
	{
		String tmpData = data.toLowerCase();
		return tmpData.contains("infinita") || tmpData.contains("sinf");
	}
}
