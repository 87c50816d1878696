/*
 * Opens the SQLite file miandroigo.db through OrmLite at schema version 14, creates every mapped
 * table on a fresh install, and carries older installs forward in onUpgrade. An upgrade enters a
 * switch at the stored version and falls through each later step in order, stopping once the step
 * just applied matches the target version. One step reads accounts from the older hand-written
 * account and accountExtras tables through loadAccounts and loadAccountExtras, encrypts their
 * credentials again and saves them through the cached DAOs. Each DAO getter creates its DAO on
 * first request and keeps it in a field for later calls.
 */
package daltevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private Dao<Account, Integer> accountDao = null;
	private Dao<AccountConfiguration, Integer> accountExtrasDao = null;
	private Dao<AccountSummary, Integer> summaryDao = null;
	private Dao<InvoiceItem, Integer> summaryItemDao = null;
	private Dao<DetailedCall, Integer> detailedCallDao = null;
	private Dao<DetailedUsage, Integer> detailedDataDao = null;
	private Dao<SummaryStats, Integer> summaryStatsDao = null;
	
	// Contexto actual
	private Context context = null;
	
	/**
	 * Passing 14 here makes the framework call onUpgrade on installs with a lower stored version,
	 * so a new schema step needs both a higher number and a matching case in onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		super(context, "miandroigo.db", null, 14);
		this.context = context;
	}
	
	/**
	 * Runs only when the database file does not exist yet, so a fresh install gets the final
	 * OrmLite tables directly and none of the onUpgrade steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Account.class);
			TableUtils.createTableIfNotExists(connectionSource, AccountConfiguration.class);
			TableUtils.createTableIfNotExists(connectionSource, AccountSummary.class);
			TableUtils.createTableIfNotExists(connectionSource, InvoiceItem.class);
			TableUtils.createTableIfNotExists(connectionSource, DetailedCall.class);
			TableUtils.createTableIfNotExists(connectionSource, DetailedUsage.class);
			TableUtils.createTableIfNotExists(connectionSource, SummaryStats.class);
		} catch (SQLException e) {
			// Printing is the only handling: creation stops at the table that failed, the tables
			// after it are not attempted, and no error reaches the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * The switch starts at the case equal to oldVersion and falls through, and each step ends with
	 * a check that breaks when newVersion equals the version that step produced. For example,
	 * oldVersion 7 with newVersion 14 runs cases 7 to 13 in turn, while oldVersion 7 with
	 * newVersion 8 runs only case 7.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.log("ONUPGRADE: " + oldVersion + "->" + newVersion);
		switch (oldVersion) {
			case 1:
				// Upgrading from version 1 drops these tables and recreates them empty, so any
				// rows they held are lost at this step.
				database.execSQL("DROP TABLE IF EXISTS account");
				database.execSQL("DROP TABLE IF EXISTS summary");
				database.execSQL("DROP TABLE IF EXISTS summaryitem");
				database.execSQL("DROP TABLE IF EXISTS detailedcall");
				database.execSQL("DROP TABLE IF EXISTS detaileddata");
				
				database.execSQL("CREATE TABLE account (accId integer primary key autoincrement, accUsername text, accPassword text, accRememberPassword boolean, accIsDefault boolean, accLastUpdate text, accAux1 text, accAux2 text);");
				database.execSQL("CREATE TABLE summary (sumId integer primary key autoincrement, sumAccId integer, sumRate text, sumData float, sumBalance float, sumUserStr text, sumIsTarjeta boolean, sumAux1 text, sumAux2 text);");
				database.execSQL("CREATE TABLE summaryitem (sumiId integer primary key autoincrement, sumiSumId integer, sumiItem text, sumiPrice float, sumiAux1 text, sumiAux2 text);");
				database.execSQL("CREATE TABLE detailedcall (dcallId integer primary key autoincrement, dcallAccId integer, dcallTimestamp integer, dcallPhoneNumber text, dcallType text, dcallCarrier text, dcallRate text, dcallLength integer, dcallPrice float, dcallAux1 text, dcallAux2 text);");
				database.execSQL("CREATE TABLE detaileddata (ddataId integer primary key autoincrement, ddataAccId integer, ddataTimestamp integer, ddataType text, ddataRate text, ddataLength integer, ddataPrice float, ddataAux1 text, ddataAux2 text);");
									
                // Every step closes with this check: break when the target is the next version,
                // otherwise fall into the next case.
                if (newVersion == 2) {
                    break;
                }
			case 2:
				// Rows are tied to accounts only by accExtraAccId, and the table has no primary
				// key, so the update and lookups below filter on that column.
				database.execSQL("CREATE TABLE accountExtras (accExtraAccId integer, accExtraUpdate integer, accExtraFreq integer, accExtraWarn integer, accExtraWarnAmount integer, accExtraWarnNotif integer, accExtraLastUpdate integer);");
				
				if (newVersion == 3) {
                    break;
                }
			case 3:
				Cursor cursor = database.query("accountExtras", null, null, null, null, null, null);
				try {
					while (cursor.moveToNext()) {
						int accountId = cursor.getInt(cursor.getColumnIndex("accExtraAccId"));
						// Each stored frequency is raised by one, so a row holding 2 is written
						// back as 3.
						int freq = cursor.getInt(cursor.getColumnIndex("accExtraFreq")) + 1;
				
						ContentValues values = new ContentValues();
						values.put("accExtraFreq", freq);
						database.update("accountExtras", values, "accExtraAccId=" + accountId, null);
					}
				} finally {
					cursor.close();
				}
				
				if (newVersion == 4) {
                    break;
                }
				
			case 4:
				// Se añade un almacenamiento de si hay que actualizar cuando se detecte una wi-fi
				database.execSQL("ALTER TABLE accountExtras ADD COLUMN accExtraUpdateWifi integer NOT NULL DEFAULT 0;");
				
				if (newVersion == 5) {
                    break;
                }
			
			case 5:
				// A NOT NULL column added to existing rows needs a default, so every existing
				// summary row receives -1 here.
				database.execSQL("ALTER TABLE summary ADD COLUMN sumContractedData integer NOT NULL DEFAULT -1;");
				
				if (newVersion == 6) {
                    break;
                }
				
			case 6:
				// As with sumContractedData, existing rows receive -1 for contracted voice and 0
				// for the flat-rate flag.
				database.execSQL("ALTER TABLE summary ADD COLUMN sumContractedVoice integer NOT NULL DEFAULT -1;");
				database.execSQL("ALTER TABLE summary ADD COLUMN sumIsVoiceFlatRate integer NOT NULL DEFAULT 0;");
				
				// Configuración para consumos en las llamadas
				database.execSQL("ALTER TABLE accountExtras ADD COLUMN accExtraVoiceWarn integer NOT NULL DEFAULT 0;");
				// Existing accounts get 0 in all three voice columns, which loadAccountExtras
				// turns into voice warnings being disabled.
				database.execSQL("ALTER TABLE accountExtras ADD COLUMN accExtraWarnVoiceAmount integer NOT NULL DEFAULT 0;");
				database.execSQL("ALTER TABLE accountExtras ADD COLUMN accExtraWarnVoiceLastNotif integer NOT NULL DEFAULT 0;");
				
				if (newVersion == 7) {
                    break;
                }
			case 7:
				// Nueva tabla de estadísticas de usuario
				try {
					// The if-not-exists form leaves an existing summarystats table untouched, and
					// any SQLException is swallowed so the remaining steps still run.
					TableUtils.createTableIfNotExists(connectionSource, SummaryStats.class);
				}
				catch (SQLException ex) {
					// Ignorar
				}
				
				if (newVersion == 8) {
                    break;
                }
				
			case 8:
				// Se prueba a crear las tablas de Ormlite
				try {
					// The OrmLite tables are created before the import because the account rows
					// read next are saved into them, and the old account table must still exist
					// here since loadAccounts queries it.
					TableUtils.createTableIfNotExists(connectionSource, Account.class);
					TableUtils.createTableIfNotExists(connectionSource, AccountConfiguration.class);
					TableUtils.createTableIfNotExists(connectionSource, AccountSummary.class);
					TableUtils.createTableIfNotExists(connectionSource, InvoiceItem.class);
					TableUtils.createTableIfNotExists(connectionSource, DetailedCall.class);
					TableUtils.createTableIfNotExists(connectionSource, DetailedUsage.class);
					
					// Obtener cuentas existentes para migrar al formato ORMLite
					byte[] seedBytes = AppPreferences.getInstance(context).getSeedBytes();
					// Accounts whose stored credentials fail to decrypt are skipped by
					// loadAccounts, so they are not carried into the new tables.
					ArrayList<Account> oldAccounts = loadAccounts(context, database);
					Dao<Account, Integer> accountDao = getAccountDao();
					Dao<AccountConfiguration, Integer> accountExtrasDao = getAccountExtrasDao();
					for (int i=0; i<oldAccounts.size(); i++) {
						Account account = oldAccounts.get(i);
						Logger.log("DATABASEMANAGER: Found old account to import: " + account.getUserName());
						
						account.setId(0); // Reset ID
						
						// Convertir datos de usuario y contraseña al formato estándar
						account.setUserName(AesHexCipher.encryptToHex(seedBytes, account.getUserName()));
						// Credentials that loadAccounts decrypted with CryptoUtil and the text
						// seed are encrypted again with AesHexCipher and the seed bytes before
						// storage.
						account.setPassword(AesHexCipher.encryptToHex(seedBytes, account.getPassword()));
						// The configuration below takes its id from account.getId() read after
						// this save, so the account must be saved first.
						accountDao.createOrUpdate(account);
						
						// Parámetros extra
						AccountConfiguration accountExtras = account.getConfiguration();
						accountExtras.setId(account.getId());
						accountExtrasDao.createOrUpdate(accountExtras);
					}
					
					// Posteriormente, borrar las tablas de la anterior versión
					database.execSQL("DROP TABLE IF EXISTS account;");
					database.execSQL("DROP TABLE IF EXISTS summary;");
					database.execSQL("DROP TABLE IF EXISTS summaryitem;");
					database.execSQL("DROP TABLE IF EXISTS detailedcall;");
					database.execSQL("DROP TABLE IF EXISTS detaileddata;");
					database.execSQL("DROP TABLE IF EXISTS accountExtras;");
				} catch (Exception ex) {
					// Ignorar
				}
				
				if (newVersion == 9) {
					break;
				}
			case 9:
				// Añadir el índice de color a las cuentas existentes
				if (oldVersion >= 9) {
					try {
						// Any error from either statement is printed and the upgrade continues
						// with the next step.
						database.execSQL("ALTER TABLE nAccount ADD `colorIndex` INTEGER DEFAULT -1;");
						database.execSQL("UPDATE nAccount SET colorIndex=-1;");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (newVersion == 10) {
					break;
				}
			case 10:
				try {
					// Dropping with errors ignored and then recreating leaves both tables empty,
					// so stored usage details and stats are discarded and have to be rebuilt from
					// new data.
					TableUtils.dropTable(connectionSource, DetailedUsage.class, true);
					TableUtils.createTableIfNotExists(connectionSource, DetailedUsage.class);

					TableUtils.dropTable(connectionSource, SummaryStats.class, true);
					TableUtils.createTableIfNotExists(connectionSource, SummaryStats.class);
				}
				catch (Exception ignored) {}

				if (newVersion == 11) {
					break;
				}
			case 11:
				// Regenerar la tabla de estadísticas
				try {
					TableUtils.dropTable(connectionSource, SummaryStats.class, true);
					TableUtils.createTableIfNotExists(connectionSource, SummaryStats.class);
				}
				catch (Exception ignored) {}

				if (newVersion == 12) {
					break;
				}
			case 12:
				// Añadir nuevos campos en nSummary
				try {
                    // These columns have no default, so existing nSummary rows hold NULL in both.
                    database.execSQL("ALTER TABLE nSummary ADD `activatedAt` VARCHAR;");
                    database.execSQL("ALTER TABLE nSummary ADD `billingPeriod` VARCHAR;");
				}
				catch (Exception ignored) {}

				if (newVersion == 13) {
					break;
				}
            case 13:
                // Se añaden campos de uso de voz y de tarifa infinita
                try {
                    // Both new columns default to 0 for existing rows; this is the last step, so
                    // the switch ends here without a version check.
                    database.execSQL("ALTER TABLE nSummary ADD `voiceUsage` integer NOT NULL DEFAULT 0;");
                    database.execSQL("ALTER TABLE nSummary ADD `rateInfinita` integer NOT NULL DEFAULT 0;");
                }
                catch (Exception ignored) {}
		}
	}
	
	/**
	 * Creates the DAO through the helper's getDao on the first call and returns the cached one
	 * afterwards; the getters below follow the same pattern for their own entity classes.
	 */
	public Dao<Account, Integer> getAccountDao() throws SQLException {
		if (accountDao == null) {
			accountDao = getDao(Account.class);
		}
		
		return accountDao;
	}
	
	public Dao<AccountConfiguration, Integer> getAccountExtrasDao() throws SQLException {
		if (accountExtrasDao == null) {
			accountExtrasDao = getDao(AccountConfiguration.class);
		}
		
		return accountExtrasDao;
	}
	
	public Dao<AccountSummary, Integer> getSummaryDao() throws SQLException {
		if (summaryDao == null) {
			summaryDao = getDao(AccountSummary.class);
		}
		
		return summaryDao;
	}
	
	public Dao<InvoiceItem, Integer> getSummaryItemDao() throws SQLException {
		if (summaryItemDao == null) {
			summaryItemDao = getDao(InvoiceItem.class);
		}
		
		return summaryItemDao;
	}
	
	public Dao<DetailedCall, Integer> getDetailedCallDao() throws SQLException {
		if (detailedCallDao == null) {
			detailedCallDao = getDao(DetailedCall.class);
		}
		
		return detailedCallDao;
	}
	
	public Dao<DetailedUsage, Integer> getDetailedDataDao() throws SQLException {
		if (detailedDataDao == null) {
			detailedDataDao = getDao(DetailedUsage.class);
		}
		
		return detailedDataDao;
	}
	
	public Dao<SummaryStats, Integer> getSummaryStatsDao() throws SQLException {
		if (summaryStatsDao == null) {
			summaryStatsDao = getDao(SummaryStats.class);
		}
		
		return summaryStatsDao;
	}
	
	/**
	 * Reads every row of the old account table and turns each into an Account through
	 * AccountFactory, keeping the old accId and attaching settings from loadAccountExtras. If
	 * decrypting either credential throws, that row is skipped, so the list can be shorter than
	 * the table and is empty when the table has no rows.
	 */
	public synchronized ArrayList<Account> loadAccounts(Context context, SQLiteDatabase database) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		Cursor cursor = database.query("account", null, null, null, null, null, null);
		String seed = AppPreferences.getInstance(context).getSeedText();
		
		try {
			while (cursor.moveToNext()) {
				int accId = cursor.getInt(cursor.getColumnIndex("accId"));
				String userName = "";
				String password = "";
				
				try {
					userName = CryptoUtil.decrypt(seed, cursor.getString(cursor.getColumnIndex("accUsername")));
					password = CryptoUtil.decrypt(seed, cursor.getString(cursor.getColumnIndex("accPassword")));
				} catch (Exception ex) {
					continue; // No se pudieron descifrar los datos; se omite la cuenta
				}
				
				// Any positive stored value marks the default account; 0 or a negative value does
				// not.
				boolean isDefault = cursor.getInt(cursor.getColumnIndex("accIsDefault")) > 0;
				
				Account account = AccountFactory.createAccountWithId(context, accId, userName, password, isDefault);
				AccountConfiguration extras = loadAccountExtras(database, accId);
				
				account.setConfiguration(extras);
				accounts.add(account);
			}
		} finally {
			cursor.close();
		}
		
		return accounts;
	}
	
	/**
	 * Copies the first accountExtras row matching the account into a new AccountConfiguration;
	 * with no match it returns a new configuration holding that class's own defaults, so the
	 * result is never null.
	 */
	private AccountConfiguration loadAccountExtras(SQLiteDatabase database, int accId) {
		Cursor extras = database.query("accountExtras", null, "accExtraAccId=" + accId, null, null, null, null);
		try {
			if (extras.moveToNext()) {
				AccountConfiguration extra = new AccountConfiguration(context, accId);
				// Integer flags become booleans by the > 0 test, so any positive value enables the
				// option.
				extra.setAutoUpdate(extras.getInt(extras.getColumnIndex("accExtraUpdate")) > 0);
				extra.setAutoUpdateWifi(extras.getInt(extras.getColumnIndex("accExtraUpdateWifi")) > 0);
				extra.setAutoUpdateFrequency(extras.getLong(extras.getColumnIndex("accExtraFreq")));
				extra.setDataWarn(extras.getInt(extras.getColumnIndex("accExtraWarn")) > 0);
				extra.setDataWarnAmount(extras.getInt(extras.getColumnIndex("accExtraWarnAmount")));
				extra.setDataWarnNotifLastUpdate(extras.getLong(extras.getColumnIndex("accExtraWarnNotif")));
				extra.setVoiceWarn(extras.getInt(extras.getColumnIndex("accExtraVoiceWarn")) > 0);
				extra.setVoiceWarnAmount(extras.getInt(extras.getColumnIndex("accExtraWarnVoiceAmount")));
				extra.setVoiceWarnNotifLastUpdate(extras.getLong(extras.getColumnIndex("accExtraWarnVoiceLastNotif")));
				extra.setLastUpdate(extras.getLong(extras.getColumnIndex("accExtraLastUpdate")));
				
				return extra;
			} else {
				return new AccountConfiguration(context, accId); // accExtras por defecto
			}
		} finally {
			extras.close();
		}
	}
}
