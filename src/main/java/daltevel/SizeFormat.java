/*
 * Turns megabyte values into display text: file sizes below 1 MB are shown in KB, and storage from
 * 1000 MB up is shown in GB.
 */
package daltevel;

public final class SizeFormat
{
	public static String formatFileSize(Float sizeMB) 
	{
		String fileSize;
		boolean kbFile = sizeMB < 1f;
		if (kbFile)
		{
			// For example, 0.5 MB becomes 512 KB after rounding.
			Float sizeKB = sizeMB * 1024f; 
			fileSize = Integer.toString(Math.round(sizeKB)) + " KB";
		}
		else
		{
			int floor = (int) Math.floor(sizeMB);
			// Whole values drop the decimals, so 2.0 gives "2 MB" and 2.5 gives "2.50 MB".
			fileSize = (floor == sizeMB ? Integer.toString(floor) : String.format("%.02f", sizeMB)) + " MB";
		}
		return fileSize;
	}

	public static String formatMegabytes(Integer megabytes)
	{
		return megabytes + " MB";
	}
	
	public static String formatStorage(Float storageMB)
	{
		if (storageMB >= 1000 && storageMB < 1024)
		{
			// Entre 1000 y 1024 MB se muestra directamente como 1 GB
			storageMB = 1024f;
		}
		
		// Both decimal branches replace a comma with a dot so the separator is a dot whatever the
		// locale; for example, 1536 MB gives "1.50 GB".
		if (storageMB < 1024f)
		{
			// En MBs con 2 decimales
			return String.format("%.02f", storageMB).replace(',', '.') + " MB";
		}
		else if (storageMB == 1024f)
		{
			// Exactamente 1 GB
			return "1 GB";
		}
		else
		{
			// En GBs con 2 decimales
			return String.format("%.2f", storageMB / 1024f).replace(',', '.') + " GB";
		}
	}
}
