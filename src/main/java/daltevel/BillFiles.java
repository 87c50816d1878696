/*
 * Lists, merges, downloads and deletes per-account bill PDFs. Local bills are files in the app's
 * external files directory; remote bills come from RetryingServiceCalls and are kept in a static
 * cache keyed by user name, so loadCachedBills can rebuild the merged list without a network call
 * after fetchBills has run. Merging keeps each local entry, takes a positive remote amount into
 * it, adds months only the server has, and sorts. downloadBill saves under a BillNames name in the
 * same directory, which parseDate later reads back when listing.
 */
package daltevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.dataformats.MonthBillingElement;

@SuppressLint("NewApi")
public class BillFiles {
	public static File getStorageDirectory(final Context context) {
		File dir = null;

		// API 7 and lower lack getExternalFilesDir, so the same path is built by hand and created
		// if missing.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.ECLAIR_MR1) {
			final File rootDir = Environment.getExternalStorageDirectory();

			String publicFilesDir = rootDir + "/Android/data/" + context.getPackageName() + "/files/";

			dir = new File(publicFilesDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		} else {
			// Can return null when external storage is unavailable, which listLocalBills turns
			// into GenericException.
			dir = context.getExternalFilesDir(null);
		}

		return dir;
	}
	
	/**
	 * Only files whose lower-cased name contains the lower-cased user name and "pdf" are listed, and those
	 * whose date fails to parse are skipped.
	 */
	private static ArrayList<MonthBillingElement> listLocalBills(final Context context, final Account account) throws GenericException {
		// Unmounted storage throws GenericException, which fetchBills turns into having no local
		// list.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new GenericException();
		}

		File dir = getStorageDirectory(context);

		if (dir == null) {
			throw new GenericException();
		}

		File files[] = dir.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().contains(account.getUserName().toLowerCase()) && filename.toLowerCase().contains("pdf");
			}
		});

		ArrayList<MonthBillingElement> billingElements = new ArrayList<MonthBillingElement>();

		if (files != null) {
			for (File file : files) {
				MonthBillingElement billingElement = new MonthBillingElement();

				// Newer APIs get a FileProvider content URI under the app's authority string and
				// older ones a file URI; deleteLocalBill picks its deletion path from this scheme.
				if (ApiLevel.supportsFileProvider()) {
					Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.authority), file);

					billingElement.setUri(uri);
				} else {
					billingElement.setUri(Uri.fromFile(file));
				}

				// Active marks a bill that is on disk: downloadBill skips active elements and
				// deleteLocalBill only acts on them.
				billingElement.setActive(true);	

				BillNames.YearMonth date = BillNames.parseDate(file.getName());

				if (date != null) {			
					billingElement.setYear(date.year);
					billingElement.setMonth(date.month);

					billingElements.add(billingElement);  
				}		
			}
		}

		Collections.sort(billingElements);

		return billingElements;
	}

	/**
	 * Holds only remote lists, one per user name, replaced on each successful fetch and shared by
	 * all accounts for the life of the process.
	 */
	private static HashMap<String, List<MonthBillingElement>> cache = new HashMap<String, List<MonthBillingElement>>();

	public static List<MonthBillingElement> fetchBills(final Context context, final Account account) throws UnauthorizedException, ServerErrorException, ResponseException {
		List<MonthBillingElement> localBills = null;
		List<MonthBillingElement> remoteBills = null;

		try {
			localBills = listLocalBills(context, account);
		} catch (final GenericException ex) {
			localBills = null;
		}

		try {
			// Any exception here other than HttpVersionException leaves this method and leaves the
			// cache unchanged.
			remoteBills = RetryingServiceCalls.fetchBillingElements(context, account);

			// Update cache
			cache.put(account.getUserName(), remoteBills);
		} catch (final HttpVersionException ignored) {
			// An HTTP version failure returns the local list alone, which can be null, and leaves
			// the cache as it was.
			return localBills;
		}

		// Both lists present: the local list is merged in place with the remote one and returned.
		if (localBills != null && remoteBills != null) {
			return mergeBills(localBills, remoteBills);
		}

		// One list present returns that list; none gives an empty list rather than null.
		if (localBills == null) {
			if (remoteBills != null) {
				return remoteBills;
			} else {
				return new ArrayList<MonthBillingElement>();
			}
		} else {
			return localBills;
		}
	}

	/**
	 * Mutates and returns localBills, looping over both lists for each remote entry. For example,
	 * local March with amount 0 and remote March with 42.5 leave local March, with its local URI,
	 * at 42.5; a remote April with no local file is appended, and the result is sorted.
	 */
	private static List<MonthBillingElement> mergeBills(List<MonthBillingElement> localBills, List<MonthBillingElement> remoteBills) {
		for (MonthBillingElement e : remoteBills) {
			boolean exists = false;
			for (MonthBillingElement l : localBills) {
				if (l.equals(e)) {
					exists = true;

					if (e.getAmount() > 0.0f) {
						l.setAmount(e.getAmount());
					}

					break;
				}
			}

			if (!exists) {
				localBills.add(e);
			}
		}

		Collections.sort(localBills);
		
		return localBills;
	}

	/**
	 * Needs no network: it merges the local files with the last cached remote list for this user,
	 * or returns the local list alone; unavailable storage throws GenericException instead of
	 * being swallowed.
	 */
	public static List<MonthBillingElement> loadCachedBills(final Context context, final Account account) throws GenericException {	
			List<MonthBillingElement> localBills = listLocalBills(context, account);
			List<MonthBillingElement> remoteBills = cache.get(account.getUserName());

			if (remoteBills != null && localBills != null) {
				return mergeBills(localBills, remoteBills);
			} else if (localBills != null) {
				return localBills;
			} else if (remoteBills != null) {
				return remoteBills;
			}

		return null;
	}

	/**
	 * Returns false without downloading when the bill is already on disk. Otherwise user "ab" with
	 * 2015 and 3 is saved as ab_2015_03.pdf, and download exceptions pass to the caller.
	 */
	public static boolean downloadBill(final Context context, final Account account, final MonthBillingElement billingElement) throws UnauthorizedException, ServerErrorException, DiskWriteException, ResponseException {		
		if (billingElement.getActive()) {
			return false;
		} else {
			final String fileName = BillNames.buildFileName(account.getUserName(), billingElement.getYear(), billingElement.getMonth());
			final File dir = BillFiles.getStorageDirectory(context);
			final File target = new File(dir, fileName);

			RetryingServiceCalls.downloadPdf(context, account, billingElement.getUri(), target);

			return true;
		}
	}

	public static boolean deleteLocalBill(final Context context, final MonthBillingElement billingElement) {
		boolean ok = false;

		try {
			// A file: URI is deleted directly and a FileProvider content: URI through the provider,
			// which deletes its file; any exception gives false.
			if (billingElement.getActive() && billingElement.getUri().getScheme().toLowerCase().equals("file")) {
				if (billingElement.getUri() != null) {
					final File file = new File(billingElement.getUri().getPath());

					ok = file.delete();
				}
			} else if (billingElement.getActive()) {
				ok = context.getContentResolver().delete(billingElement.getUri(), null, null) > 0;
			}
		} catch (final Exception ignored) {
		}

		return ok;
	}
}
