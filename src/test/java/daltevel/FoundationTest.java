/*
 * Tests storage and lookup helpers directly, with no server: accounts kept in the encrypted
 * database, the upgrade of a version 1 database, listing of bill files already on disk, contact
 * lookup through a stub contacts provider, and a report saved and loaded again. Accounts come from
 * AccountFactory and, through the add helper, are stored in AppPreferences on the Robolectric
 * application context.
 */
package daltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valsaro.miandroigo.dataformats.MonthBillingElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns the created object so tests can compare it with the copy loaded back from storage.
	 */
	private Account add(String user, String pin) {
		Account account = AccountFactory.createAccount(context, user, pin);
		AppPreferences.getInstance(context).addAccount(account);
		return account;
	}

	@Test
	public void accountsRoundTripThroughTheEncryptedStore() {
		AppPreferences prefs = AppPreferences.getInstance(context);
		assertEquals(1, AppPreferences.versionCode);
		Account first = add("600111222", "1234");
		add("622333444", "4321");

		// No string column of the first row in nAccount may hold the plain user name or PIN, so
		// both have to be stored encoded; only that one row is checked.
		Cursor stored = new DatabaseHelper(context).getReadableDatabase().rawQuery("SELECT * FROM nAccount", null);
		assertTrue(stored.moveToFirst());
		for (int i = 0; i < stored.getColumnCount(); i++)
			if (stored.getType(i) == Cursor.FIELD_TYPE_STRING)
				assertFalse(Arrays.asList("600111222", "1234").contains(stored.getString(i)));
		stored.close();

		// The loaded account must come back with its decoded PIN, the same id as the one created,
		// and a configuration.
		Account loaded = prefs.findAccount("600111222", true);
		assertNotNull(loaded);
		assertEquals("1234", loaded.getPassword());
		assertEquals(first.getId(), loaded.getId());
		assertNotNull(loaded.getConfiguration());

		// The first account added is the default until setDefaultAccount picks another.
		assertEquals("600111222", prefs.getDefaultAccount().getUserName());
		prefs.setDefaultAccount(prefs.findAccount("622333444", false));
		assertEquals("622333444", prefs.getDefaultAccount().getUserName());

		prefs.removeAccount(prefs.findAccount("600111222", false));
		assertNull(prefs.findAccount("600111222", true));
		assertEquals(1, prefs.getAccounts(true).size());
	}

	@Test
	public void anInstallAtSchemaVersionOneIsUpgradedAndStoresAccounts() {
		// An empty database file marked as version 1 exists before any helper opens it, so the
		// first add must upgrade it and still store and read back the PIN.
		File file = context.getDatabasePath("miandroigo.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.setVersion(1);
		old.close();

		add("600111222", "1234");
		assertEquals("1234", AppPreferences.getInstance(context).findAccount("600111222", true).getPassword());
	}

	@Test
	public void aBillDownloadedUnderAUserNameWithCapitalsAndUnderscoresIsListedAsLocal() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The account is never added to the preferences; the bill comes only from an empty file
		// named with BillNames, and loadCachedBills must parse the user name with capitals and
		// underscores back into one active bill for 2025/3.
		Account account = AccountFactory.createAccount(context, "Ana_Lopez", "1234");
		assertTrue(new File(BillFiles.getStorageDirectory(context), BillNames.buildFileName("Ana_Lopez", 2025, 3)).createNewFile());

		List<MonthBillingElement> bills = BillFiles.loadCachedBills(context, account);
		assertEquals(1, bills.size());
		assertTrue(bills.get(0).getActive());
		assertEquals(2025, bills.get(0).getYear());
		assertEquals(3, bills.get(0).getMonth());
	}

	@Test
	public void legacyLookupKeepsTheFilterMatchThatThePhoneLookupMisses() {
		// The stub provider returns a row only for paths under /data/phones/filter/ and an empty
		// cursor for every other query, so the name can only come from the filter query, and
		// lookupMode must then be 1.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor rows = new MatrixCursor(projection);
				if (uri.getPath().startsWith("/data/phones/filter/"))
					rows.addRow(new Object[] {1, "Ana", 7, 0, "600111222"});
				return rows;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		assertEquals("Ana", LegacyContactQuery.lookup(context, "600111222").name);
		assertEquals(1, ContactLookup.lookupMode);
	}

	@Test
	public void reportRoundTripsThroughSaveAndLoad() {
		Account account = add("600111222", "1234");
		AccountSnapshot snapshot = new AccountSnapshot();
		AccountSummary summary = new AccountSummary();
		summary.setUser("600111222");
		summary.setRate("Tarifa Basica 5GB");
		summary.setData(1500f);
		summary.setContractedData(5120);
		summary.setContractedVoice(100);
		summary.setVoiceUsage(42);
		// Two invoice items of 10 and 0.3 must still sum to 10.3 after loading, and the single
		// data session of 250 must keep its length, both within 0.001.
		summary.setInvoiceItems(new ArrayList<>(Arrays.asList(new InvoiceItem("Cuota mensual", 10f), new InvoiceItem("SMS", 0.3f))));
		snapshot.setAccount(summary);
		DetailedUsage session = new DetailedUsage();
		session.setTimestamp(System.currentTimeMillis());
		session.setLength(250f);
		session.setPrice(0f);
		snapshot.setDetailedData(new ArrayList<>(Arrays.asList(session)));
		snapshot.setDetailedCalls(new ArrayList<DetailedCall>());
		snapshot.setTimestamp(System.currentTimeMillis());
		AccountRepository.getInstance(context).saveReport(account, snapshot);

		AccountSnapshot loaded = AccountRepository.getInstance(context).loadReport(account);
		AccountSummary back = loaded.getAccount();
		assertEquals("Tarifa Basica 5GB", back.getRate());
		assertEquals(1500f, back.getData(), 0.001f);
		assertEquals(5120, back.getContractedData());
		assertEquals(42, (int) back.getVoiceUsage());
		List<InvoiceItem> items = back.getInvoiceItems();
		assertEquals(2, items.size());
		assertEquals(10.3f, items.get(0).getPrice() + items.get(1).getPrice(), 0.001f);
		assertEquals(1, loaded.getDetailedData().size());
		assertEquals(250f, loaded.getDetailedData().get(0).getLength(), 0.001f);
	}
}
