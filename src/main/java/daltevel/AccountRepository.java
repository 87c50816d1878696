/*
 * Stores accounts, their settings and usage reports through the ORMLite DAOs of DatabaseHelper.
 * User names, passwords and call phone numbers are encrypted to hex with the seed bytes from
 * AppPreferences on write and decrypted on read. Saved objects get their plain values back once
 * the write is done. A report snapshot is written as summary, invoice items, stats and the current
 * month's calls and usage, and read back with a fallback to the previous month when too few rows
 * exist. Every public instance method is synchronized, and errors are printed and turned into
 * null, false or 0.
 */
package daltevel;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.valsaro.miandroigo.MiAndroigoApplication;

public class AccountRepository {

	private DatabaseHelper dbHelper;
	private Context context;
	
	/**
	 * Returns the instance held by the application object reached from the context, not a new one.
	 */
	public static AccountRepository getInstance(Context c) {
		return MiAndroigoApplication.from(c).getAccountRepository();
	}
	
	public AccountRepository(Context context, DatabaseHelper dbHelper)
	{
		this.context = context;
		this.dbHelper = dbHelper;
	}
	
	/**
	 * Reading the value back later depends on getSeedBytes returning the same seed that was used
	 * here.
	 */
	private String encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return AesHexCipher.encryptToHex(AppPreferences.getInstance(context).getSeedBytes(), data);
	}
	
	private String decrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return AesHexCipher.decryptToString(AppPreferences.getInstance(context).getSeedBytes(), data);
	}
	
	/**
	 * The hex values exist on the object only for the write: the plain user name and password are
	 * put back afterwards and also in the catch, so callers keep plain text even when encryption
	 * or the write fails.
	 */
	public synchronized void saveAccount(Account account)
	{
		String u = account.getUserName();
		String s = account.getPassword();
		try {
			account.setUserName(encrypt(u));
			account.setPassword(encrypt(s));
			dbHelper.getAccountDao().createOrUpdate(account);
			account.setUserName(u);
			account.setPassword(s);
		} catch (Exception e) {
			account.setUserName(u);
			account.setPassword(s);
			e.printStackTrace();
		}
	}

	public synchronized void saveSettings(AccountConfiguration settings)
	{
		try {
			dbHelper.getAccountExtrasDao().createOrUpdate(settings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the summary with the account's id and attaches the invoice items whose accountId
	 * matches; a missing summary makes setInvoiceItems throw, which is caught, so null is
	 * returned.
	 */
	public synchronized AccountSummary loadAccountInfo(Account account)
	{
		try {
			AccountSummary summary = dbHelper.getSummaryDao().queryForId(account.getId());
			HashMap<String, Object> v = new HashMap<String, Object>();
			v.put("accountId", account.getId());
			summary.setInvoiceItems(dbHelper.getSummaryItemDao().queryForFieldValues(v));
			return summary;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads only the _id column of the cursor row and reloads the full call by id through the
	 * shared repository. A number that fails to decrypt becomes "unknown"; if the row can't be
	 * loaded, null is returned.
	 */
	public static DetailedCall readEntryFromCursor(Context context, Cursor c)
	{
		DetailedCall entry = null;
		try {
			AccountRepository accounts = AccountRepository.getInstance(context);
			int id = c.getInt(c.getColumnIndex("_id"));
			entry = accounts.dbHelper.getDetailedCallDao().queryForId(id);
			try {
				entry.setPhoneNumber(accounts.decrypt(entry.getPhoneNumber()));
			} catch (Exception e) {
				entry.setPhoneNumber("unknown");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return entry;
	}
	
	/**
	 * Returns accounts with isDefault ones first, each decrypted and given its configuration. An
	 * account that fails to decrypt, or has no configuration row (ex is then null and throws), is
	 * deleted from the database and removed from the list through the iterator, which keeps the
	 * loop valid while the list shrinks.
	 */
	public synchronized List<Account> loadAccounts(Context context)
	{
		try {
			// Counts only accounts that loaded, so the colors handed out stay in sequence over the
			// kept accounts.
			int cnt = 0;
			List<Account> accounts = dbHelper.getAccountDao().queryBuilder().orderBy("isDefault", false).query();
			Iterator<Account> it = accounts.iterator();
			while(it.hasNext()) {
				Account a = it.next();
				a.setContext(context);
				try {
					String us = decrypt(a.getUserName());
					String pass = decrypt(a.getPassword());
					a.setUserName(us);
					a.setPassword(pass);
					AccountConfiguration ex = dbHelper.getAccountExtrasDao().queryForId(a.getId());
					ex.setContext(context);
					a.setConfiguration(ex);
					// A missing color gets the next of four in turn: the third kept account, cnt
					// 2, with index -1 gets 2 % 4 = 2.
					if(a.getColorIndex() < 0) {
						a.setColorIndex(cnt % 4);
					}
					cnt ++;
				} catch (Exception e) {
					deleteAccount(a);
					it.remove();
				}
			}
			return accounts;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Checks the summary table, not the account table, so an account saved but never reported
	 * counts as absent.
	 */
	public synchronized Boolean accountExists(Account account)
	{
		try {
			return dbHelper.getSummaryDao().idExists(account.getId());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
    /**
     * Removes the summary row and then every invoice item stored under the same account id.
     */
    private void deleteAccountRecord(Account account) throws SQLException {
    	dbHelper.getSummaryDao().deleteById(account.getId());
    	deleteAccountEntries(account);
    }
    
    private void deleteAccountEntries(Account account) throws SQLException {
    	DeleteBuilder<InvoiceItem, Integer> deleteBuilder = dbHelper.getSummaryItemDao().deleteBuilder();
    	deleteBuilder.where().eq("accountId", account.getId());
    	deleteBuilder.delete();
    }

    /**
     * Removes, by account id, the account row, its configuration, summary, invoice items, calls
     * and usage of all months, and its stats. The first failing step skips all later ones and the
     * error is only printed.
     */
    public synchronized void deleteAccount(Account a)
    {
    	try {
    		dbHelper.getAccountDao().deleteById(a.getId());
    		dbHelper.getAccountExtrasDao().deleteById(a.getId());
    		deleteAccountRecord(a);
    		deleteAccountEntries(a);
    		DeleteBuilder<DetailedCall, Integer> deleteCalls = dbHelper.getDetailedCallDao().deleteBuilder();
    		deleteCalls.where().eq("accountId", a.getId());
    		deleteCalls.delete();
    		DeleteBuilder<DetailedUsage, Integer> deleteData = dbHelper.getDetailedDataDao().deleteBuilder();
    		deleteData.where().eq("accountId", a.getId());
    		deleteData.delete();
        	dbHelper.getSummaryStatsDao().deleteById(a.getId());
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    }
    
	/**
	 * The snapshot's summary and each invoice item take the account's id. Stored items are
	 * replaced as a whole: all of the account's rows are deleted before the new list is inserted.
	 * Each try block stands alone, so a failed summary write doesn't stop the items.
	 */
	public synchronized void saveReport(Account account, AccountSnapshot result)
	{
		int accId = account.getId();
		result.getAccount().setId(accId);
		try {
			dbHelper.getSummaryDao().createOrUpdate(result.getAccount());
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<InvoiceItem> items = result.getAccount().getInvoiceItems();
		for(int i = 0; i < items.size(); i++)
			items.get(i).setAccountId(accId);
		try {
			DeleteBuilder<InvoiceItem, Integer> deleteSummary = dbHelper.getSummaryItemDao().deleteBuilder();
			deleteSummary.where().eq("accountId", accId);
			deleteSummary.delete();
			for(int i = 0; i < items.size(); i++) {
				InvoiceItem item = items.get(i);
				dbHelper.getSummaryItemDao().createOrUpdate(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Only a snapshot not flagged as refreshed writes stats and detail rows. Calls and usage
        // are replaced for the current month only, and rows of earlier months are kept.
        if(result.isRefreshed() == false) {
    		if(result.getSummaryStats() != null) {
    			try {
    				result.getSummaryStats().accountId = accId;
    				dbHelper.getSummaryStatsDao().createOrUpdate(result.getSummaryStats());
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
			// Every detail row is stamped with the current month key, whatever its own timestamp.
			int monthId = YearMonth.currentYearMonth();
            try {
                DeleteBuilder<DetailedCall, Integer> deleteBuilder = dbHelper.getDetailedCallDao().deleteBuilder();
                deleteBuilder.where().eq("accountId", accId).and().eq("monthId", monthId);
                deleteBuilder.delete();
                for(int i = 0; i < result.getDetailedCalls().size(); i++) {
                	DetailedCall d = result.getDetailedCalls().get(i);
                	d.setMonthId(monthId);
                	d.setAccountId(accId);
                	// The number is encrypted only for the write and set back afterwards, so the
                	// snapshot list keeps plain numbers; a call that fails is skipped and the loop
                	// goes on.
                	try {
                		String num = d.getPhoneNumber();
    					d.setPhoneNumber(encrypt(num));
                		dbHelper.getDetailedCallDao().createOrUpdate(d);
    					d.setPhoneNumber(num);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                }
    		} catch (Exception e) {
    			e.printStackTrace();       		
        	}
            try {
                DeleteBuilder<DetailedUsage, Integer> deleteBuilder = dbHelper.getDetailedDataDao().deleteBuilder();
                deleteBuilder.where().eq("accountId", accId).and().eq("monthId", monthId);
                deleteBuilder.delete();
                for(int i = 0; i < result.getDetailedData().size(); i++) {
                	DetailedUsage d = result.getDetailedData().get(i);
                	d.setMonthId(monthId);
                	d.setAccountId(accId);
            		dbHelper.getDetailedDataDao().createOrUpdate(d);
                }
    		} catch (Exception e) {
    			e.printStackTrace();       		
        	}
        }
		// Sets the last update time on the in-memory configuration only; nothing here persists it.
		account.getConfiguration().setLastUpdate(result.getTimestamp());
    }
    
	/**
	 * Returns null when no summary exists. Usage comes from queryItemsWithFallback with a 50-row
	 * minimum. The account must carry a configuration, since its timestamp is read first.
	 */
	public synchronized AccountSnapshot loadReport(Account account)
	{
		AccountSnapshot result = new AccountSnapshot();
		int currentMonth = YearMonth.currentYearMonth();
		result.setTimestamp(account.getConfiguration().getLastUpdate());
		result.setAccount(loadAccountInfo(account));
		if(result.getAccount() == null)
			return null;
		result.setDetailedData(queryItemsWithFallback(account, currentMonth, 50));
		try {
		        // A missing stats row, or an exception from the three value getters, is caught and
		        // leaves the stats unset on the snapshot.
		        SummaryStats stats = dbHelper.getSummaryStatsDao().queryForId(account.getId());
		        stats.getConsumptionValues();
		        stats.getConversationTimes();
		        stats.getDataValues();
		        result.setSummaryStats(stats);
		} catch (Exception e) {
			e.printStackTrace();       		
    	}	
		return result;
	}
	
	public synchronized List<DetailedCall> getEntries(Account account)
	{
		int currentMonth = YearMonth.currentYearMonth();		
		return queryEntries(account, currentMonth);
	}
	
	/**
	 * Returns the account's calls with monthId at or after the given month, newest first, with
	 * numbers decrypted in place. Any failure, even a single number that fails to decrypt, returns
	 * null for the whole list.
	 */
	private List<DetailedCall> queryEntries(Account account, int currentMonth)
	{
		if(account == null || account.getId() >= 0) {
			try {
				QueryBuilder<DetailedCall, Integer> qb = dbHelper.getDetailedCallDao().queryBuilder();
				qb.where().eq("accountId", account.getId()).and().ge("monthId", currentMonth);
				qb.orderBy("timestamp", false);
				PreparedQuery<DetailedCall> preparedQuery = qb.prepare();

				List<DetailedCall> validList = dbHelper.getDetailedCallDao().query(preparedQuery);
				for(int i = 0; i < validList.size(); i++) {
					DetailedCall data = validList.get(i);
					data.setPhoneNumber(decrypt(data.getPhoneNumber()));
				}
				return validList;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Same filter and order as queryEntries, but returns the raw Android cursor behind the ORMLite
	 * iterator; numbers stay encrypted, and the caller must close the cursor.
	 */
	private Cursor queryEntriesCursor(Account account, int currentMonth)
	{
		if(account == null || account.getId() >= 0) {
			try {
				QueryBuilder<DetailedCall, Integer> qb = dbHelper.getDetailedCallDao().queryBuilder();
				qb.where().eq("accountId", account.getId()).and().ge("monthId", currentMonth);
				qb.orderBy("timestamp", false);
				PreparedQuery preparedQuery = qb.prepare();

				CloseableIterator<DetailedCall> iterator = dbHelper.getDetailedCallDao().iterator(preparedQuery);
				AndroidDatabaseResults results = (AndroidDatabaseResults) iterator
						.getRawResults();
				return results.getRawCursor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
		
	/**
	 * Returns an empty list when the query fails and null when the id is negative.
	 */
	private List<DetailedUsage> queryItems(Account account, int currentMonth)
	{
		if(account == null || account.getId() >= 0) {
			try {
				QueryBuilder<DetailedUsage, Integer> qb = dbHelper.getDetailedDataDao().queryBuilder();
				qb.where().eq("accountId", account.getId()).and().ge("monthId", currentMonth);
				qb.orderBy("timestamp", false);
				PreparedQuery<DetailedUsage> preparedQuery = qb.prepare();

				return dbHelper.getDetailedDataDao().query(preparedQuery);
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<DetailedUsage>();
			}
		}
		return null;
	}
		
	/**
	 * The month argument is replaced by the current month. Because queryItems uses "at or after",
	 * the fallback returns both months: with 12 rows now and minCount 50, the second query also
	 * returns the previous month's rows along with those 12.
	 */
	private List<DetailedUsage> queryItemsWithFallback(Account account, int currentMonth, int minCount)
	{
		if(account == null || account.getId() >= 0) {
			currentMonth = YearMonth.currentYearMonth();
			List<DetailedUsage> validList = queryItems(account, currentMonth);
			Logger.log("la primera vez tengo: " + validList.size() + " month: " + currentMonth);
			if(validList.size() < minCount) {
				int last_month = YearMonth.shiftMonth(currentMonth,  false);
				validList = queryItems(account, last_month);
				Logger.log("la segunda vez tengo: " + validList.size() + " month: " + last_month);
			}
			return validList;
		}
		return null;
	}
		
	/**
	 * If the current month has fewer than 50 calls, the cursor is rebuilt from the previous month
	 * on, and the divider sits after the current month's rows. Example: 20 rows now and 65 in all
	 * gives a divider at 20. With no older rows the count stays 20 and the divider is dropped
	 * (-1). With 50 or more rows the first cursor is kept without a divider.
	 */
	public synchronized MonthCursor getEntryCursor(Account account)
	{
		int currentMonth = YearMonth.currentYearMonth();

		Cursor c = queryEntriesCursor(account, currentMonth);
		int show_month_divider = -1;
		if(c.getCount() < 50) {
			show_month_divider = c.getCount();
			currentMonth = YearMonth.shiftMonth(currentMonth, false);
			// The first cursor is closed before it is replaced, since only the second reaches
			// MonthCursor.
			c.close();
			c = queryEntriesCursor(account, currentMonth);			
		}
		if(show_month_divider == c.getCount())
			show_month_divider = -1;
		return new MonthCursor(c, show_month_divider);
	}

	/**
	 * This and the next three getters reload the summary on each call; a missing row throws on
	 * dereference and, like a failed query, is caught, giving false or 0.
	 */
	public synchronized boolean hasVoiceContract(Account account)
	{
		try {
			AccountSummary summary = dbHelper.getSummaryDao().queryForId(account.getId());
			return summary.hasVoiceContract();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized int getContractedData(Account account)
	{
		try {
			AccountSummary summary = dbHelper.getSummaryDao().queryForId(account.getId());
			return summary.getContractedData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public synchronized float getDataUsed(Account account)
	{
		try {
			AccountSummary summary = dbHelper.getSummaryDao().queryForId(account.getId());
			return summary.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0f;
	}

	public synchronized int getContractedVoice(Account account)
	{
		try {
			AccountSummary summary = dbHelper.getSummaryDao().queryForId(account.getId());
			return summary.getContractedVoice();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Removes calls and usage of months before the current one. Each table has its own try, so a
	 * failure on one still lets the other be cleaned; a null account does nothing.
	 */
	public synchronized void deleteOldEntries(Account account) {
		if(account != null) {
			int currentMonth = YearMonth.currentYearMonth();
			try {
			    	DeleteBuilder<DetailedCall, Integer> deleteBuilder = dbHelper.getDetailedCallDao().deleteBuilder();
			    	deleteBuilder.where().eq("accountId", account.getId()).and().lt("monthId", currentMonth);
			    	deleteBuilder.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}    		
			try {
			    	DeleteBuilder<DetailedUsage, Integer> deleteBuilder = dbHelper.getDetailedDataDao().deleteBuilder();
			    	deleteBuilder.where().eq("accountId", account.getId()).and().lt("monthId", currentMonth);
			    	deleteBuilder.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}    		
		}
    }
}
