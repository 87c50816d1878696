/*
 * Reads and writes app settings in two SharedPreferences stores. The private "perfs" file holds
 * the encryption seeds, flags, the password record and update markers; the default store holds
 * user settings such as tax rate, language, autoboot and alarm time. Seeds are made on first use,
 * cached in fields and stored in encrypted form. The account list loaded through AccountRepository
 * is cached here, and so is the choice of default account.
 */
package daltevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;
import java.util.List;

import net.valsaro.miandroigo.MiAndroigoApplication;
import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.device.DeviceProperties;
import net.valsaro.miandroigo.utils.AppUtils;

public class AppPreferences {

	/**
	 * Static and overwritten by every construction with the current version code.
	 */
	public static int versionCode = 0;
	
	/**
	 * An empty string means not loaded yet; getSeedText fills it once.
	 */
	private String seedText = "";
	/**
	 * Null means not loaded, or that the stored value failed to decrypt, in which case the next
	 * call tries again.
	 */
	private byte[] seedBytes = null;
	SharedPreferences prefs = null;
	SharedPreferences defaultPrefs = null;
	/**
	 * Null until getAccounts first loads it; addAccount and removeAccount change this cache.
	 */
	List<Account> accounts;
	Context context;
	/**
	 * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in int
	 * arithmetic.
	 */
	private final long weekMillis = 7 * 24 * 60 * 60 * 1000;
	private String keyPrefix = "MIABFG4";
	/**
	 * The version code compared against the "rd" marker by isUpdateForced.
	 */
	private int buildId = -1;

	public AppPreferences(Context context)
	{
		this.context = context;
		this.buildId = AppUtils.getVersionCode(context);
		versionCode = AppUtils.getVersionCode(context);
	}
	
	public static AppPreferences getInstance(Context context)
	{
		return MiAndroigoApplication.from(context).getAppPreferences();
	}
	
	// key used to protect the stored "seed2" value
	private static final byte[] seedKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * The "none" default marks a first run, so a new key is generated and stored; otherwise the
	 * stored hex is decrypted with seedKey.
	 */
	public byte[] getSeedBytes()
	{
		if(seedBytes != null)
			return seedBytes;
		SharedPreferences prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		String n = prefs.getString("seed2", "none");
		if(n.equals("none"))
			seedBytes = generateSeedBytes(prefs);
		else {
			try {
				seedBytes = AesHexCipher.decryptToBytes(seedKey, n);
			} catch (Exception e) {
			}
		}
		return seedBytes;
	}
	
	/**
	 * Same pattern as getSeedBytes but for the "seed1" text; a failed decryption falls back to the
	 * fixed text instead of leaving the field empty.
	 */
	public String getSeedText()
	{
		if(seedText.length() > 0)
			return seedText;
		SharedPreferences prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		String n = prefs.getString("seed1", "none");
		if(n.equals("none"))
			seedText = generateSeedText(prefs);
		else {
			try {
				seedText = CryptoUtil.decrypt(keyPrefix + "7567676389", n);
			} catch (Exception e) {
				seedText = "MIABFG";
			}
		}
		return seedText;
	}
	
	/**
	 * Builds the seed from the device identifier plus a suffix, or the suffix alone if the
	 * identifier can't be read. The seed is returned even when storing it fails.
	 */
	private String generateSeedText(SharedPreferences prefs)
	{
		String seed = "MIABFG";
		try {
			String deviceId = DeviceProperties.getDeviceIdentifier(context);
			seed =  deviceId +  "MIABFG";
		} catch (Exception e) {
		}
	    SharedPreferences.Editor editor = prefs.edit();
	    try {
	    	String s = CryptoUtil.encrypt(keyPrefix + "7567676389", seed);
	    	editor.putString("seed1", s);
	    	editor.commit();
	    } catch (Exception ex) {
	    }
	    return seed;
	}
	
	/**
	 * Derives a 16-byte key as the MD5 digest of the device identifier plus a suffix, or random
	 * bytes if that fails. If the encrypted write fails, the key lives only in this instance's
	 * cache.
	 */
	private byte[] generateSeedBytes(SharedPreferences prefs)
	{
		byte[] key = null;
		try {
			String deviceId = DeviceProperties.getDeviceIdentifier(context);
			key =  AesHexCipher.md5Digest(deviceId +  "MIABFG2");
		} catch (Exception e) {
			// if anything fails use a random value
			key = new byte[16];
			try {
				SecureRandom.getInstance("SHA1PRNG").nextBytes(key);
			} catch (Exception e1) {
				new SecureRandom().nextBytes(key);
			}
		}
	    SharedPreferences.Editor editor = prefs.edit();
	    try {
	    	String s = AesHexCipher.encryptBytesToHex(seedKey, key);
	    	editor.putString("seed2", s);
	    	editor.commit();
	    } catch (Exception ex) {
	    }
	    return key;
	}
	
	public boolean isEulaAccepted()
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		return prefs.getBoolean("eula_ok4", false);
	}
	
	public void setEulaAccepted(Boolean eula_ok)
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("eula_ok4", eula_ok);		
		editor.commit();
	}
	
	/**
	 * Defaults to true, so the item stays pending until clearUhPending writes false.
	 */
	public boolean isUhPending()
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		return prefs.getBoolean("uh", true);
	}
	
	public void clearUhPending(boolean eula_ok)
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("uh", false);		
		editor.commit();
	}
	
	public boolean isNmhPending()
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		return prefs.getBoolean("nmh", true);
	}
	
	public void clearNmhPending(boolean eula_ok)
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("nmh", false);		
		editor.commit();
	}
	
	/**
	 * May return null, since loadAccounts returns null when the query fails.
	 */
	public List<Account> getAccounts(boolean forceReload) {
		if(accounts == null || forceReload)
			accounts = AccountRepository.getInstance(context).loadAccounts(context);
		return accounts;
	}
	
	/**
	 * Compares with the decrypted user names held by the loaded accounts.
	 */
	public Account findAccount(String userName, boolean updateNow)
	{
		List<Account> accounts = getAccounts(updateNow);
		for(int i = 0; i < accounts.size(); i++) {
			if(accounts.get(i).getUserName().equals(userName))
				return accounts.get(i);
		}
		return null;
	}
	
	/**
	 * Reloads the list from the database first, so an account already saved there isn't added
	 * twice; only the in-memory list is changed here.
	 */
	public void addAccount(Account acc) {
		Account b = findAccount(acc.getUserName(), true);
		if(b == null) {
			accounts.add(acc);
		}
	}
	
    /**
     * Deletes from the database and then from the cached list, which must already have been
     * loaded.
     */
    public void removeAccount(Account acc) {
	AccountRepository.getInstance(context).deleteAccount(acc);
		accounts.remove(acc);
    }
    
	private void ensureDefaultPrefs()
	{
		if(defaultPrefs == null && context != null)
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private void ensureAppPrefs() 
	{
		if(prefs == null)
			prefs = context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
	}
	
	/**
	 * The rate is stored as a string defaulting to "21", and 18 is read as 21. A value stored as a
	 * boolean makes getString throw: true is rewritten as "21" and false as "7". A non-numeric
	 * string also makes getBoolean throw, so "0" is written and 0 returned.
	 */
	public int getVatRate() {
		ensureDefaultPrefs();
		int vatRate = 0;
		try {
			vatRate =Integer.valueOf(defaultPrefs.getString("show_vat", "21"));
			if(vatRate == 18)
				vatRate = 21;
		} catch (Exception ex) {
			try {
				boolean b = defaultPrefs.getBoolean("show_vat", false);
				if(b) {
					SharedPreferences.Editor editor = defaultPrefs.edit();
			        editor.putString("show_vat", "21");
			        editor.commit();
			        vatRate = 21;
				} else {
					SharedPreferences.Editor editor = defaultPrefs.edit();
			        editor.putString("show_vat", "7");
			        editor.commit();
			        vatRate = 7;
				}
			} catch (Exception ex2) {
				SharedPreferences.Editor editor = defaultPrefs.edit();
		        editor.putString("show_vat", "0");
		        editor.commit();
			}			
		}
		return vatRate;
	}
	
	/**
	 * Takes the tax_names entry at the index where tax_values matches the rate and returns the
	 * text between the first "(" and the last space, e.g. "x (ABC 21%)" gives "ABC". Otherwise it
	 * returns the fixed default.
	 */
	public String getVatName()
	{
		ensureDefaultPrefs();
		String[] tax_values = context.getResources().getStringArray(R.array.tax_values);
		String[] tax_names = context.getResources().getStringArray(R.array.tax_names);
		String vat = Integer.toString(getVatRate());
		for(int i = 0; i < tax_values.length; i++) {
			if(tax_values[i].equals(vat)) {
				String s = tax_names[i];
				int start = s.indexOf("(");
				int end = s.lastIndexOf(" ");
				if(start > 0 && end > 0)
					return s.substring(start + 1, end);
				else
					break;
			}
		}
		return "IVA";
	}
	
	
	public String getAppLanguage() {
		ensureDefaultPrefs();
		return defaultPrefs.getString("app_language", "auto");
	}
		
	public Boolean hasAccount(String userName) {
		List<Account> accounts = getAccounts(false);
		for(int i = 0; i < accounts.size(); i++) {
			if(accounts.get(i).getUserName().equals(userName))
				return true;
		}
		return false;
	}
	
	/**
	 * If no account is flagged, the first one is made default and persisted; a failed write is
	 * ignored and the account is still returned. Returns null for an empty list.
	 */
	public Account getDefaultAccount()
	{
		List<Account> accounts = getAccounts(false);
	    for(int i = 0; i < accounts.size(); i++) {
	    	if(accounts.get(i).isDefault())
	    		return accounts.get(i);
	    }
	    if(accounts.size() > 0) {
			try {
	    		accounts.get(0).setDefault(true);
	    		accounts.get(0).updateDb();
			} catch (DiskWriteException e) {
			}
	    	return accounts.get(0);
	    }
	    return null;
	}
	
	/**
	 * Only the account with the matching user name ends up flagged; every account is written back
	 * on its own, and failed writes are ignored.
	 */
	public void setDefaultAccount(Account account) {
		List<Account> accounts = getAccounts(false);
	    for(int i = 0; i < accounts.size(); i++) {
	    	if(accounts.get(i).getUserName().equals(account.getUserName())) {
				try {
					accounts.get(i).setDefault(true);
					accounts.get(i).updateDb();
				} catch (DiskWriteException e) {
				}
	    	} else {
				try {
					accounts.get(i).setDefault(false);
					accounts.get(i).updateDb();
				} catch (DiskWriteException e) {
				}
	    	}
	    }
	}
	
	public boolean isAutoBootEnabled() {
		ensureDefaultPrefs();
		return defaultPrefs.getBoolean("pref_autoboot", true);
	}
	
	public long getAlarmTime() {
		ensureDefaultPrefs();
		return defaultPrefs.getLong("lalarm", 0);	
	}

	public void setAlarmTime(long alarmTime) {
		ensureDefaultPrefs();
		SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putLong("lalarm", alarmTime);
        editor.commit();
	}

	/**
	 * The "pvnt" value starts with "1:" when a password is set and is "0:0" otherwise.
	 */
	public boolean hasPassword() {
		ensureAppPrefs();
		String v = prefs.getString("pvnt", "0:0");
		return v.startsWith("1");
	}
	
	/**
	 * With no password any key passes. Otherwise the text after "1:" is decrypted to
	 * "time:_:md5:_:time", and the part between the two separators must equal the MD5 hex of the
	 * key; any error returns false.
	 */
	public boolean checkPassword(String key) {
		ensureAppPrefs();
		if(hasPassword() == false)
			return true;
		String v = prefs.getString("pvnt", "0:0");
		try {
			String vv = CryptoUtil.decrypt("zHSUwMOIhaKRa2oaTU2ZekfAVgvtwCi", v.substring(2));
			Logger.log("Almacenado contraseña");
			int p1 = vv.indexOf(":_:");
			int p2 = vv.lastIndexOf(":_:");
			if(p1 > 0 && p2 > 0) {
				String keyMd5 = vv.substring(p1 + 3, p2);
				if(keyMd5.equals(CryptoUtil.md5Hex(key)))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * For time 1000 the stored text is "1000:_:<md5>:_:1000", encrypted and prefixed "1:". A null
	 * or empty key resets it to "0:0", and a failed encryption leaves the old value.
	 */
	public void setPassword(String key) {
		ensureAppPrefs();
		String v = "0:0";
		if(key != null && key.length() > 0) {
			String pm = CryptoUtil.md5Hex(key);
			long time = System.currentTimeMillis();
			v = "" + time + ":_:" + pm + ":_:" + time;
			SharedPreferences.Editor editor = prefs.edit();
			try {
				String n = CryptoUtil.encrypt("zHSUwMOIhaKRa2oaTU2ZekfAVgvtwCi", v);
				editor.putString("pvnt", "1:" + n);
				editor.commit();
			} catch (Exception e) {
			}
		} else {
			SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("pvnt","0:0");
		    editor.commit();
		}
	}
	
	/**
	 * The marker holds only for the build that set it, so a new version code clears it without any
	 * write.
	 */
	public boolean isUpdateForced() {
		ensureAppPrefs();
		int i = prefs.getInt("rd", 0);
		return (buildId == i);
	}

	public void setUpdateForced(boolean forced) {
		ensureAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if(forced)
		    editor.putInt("rd", buildId);
		else
			editor.putInt("rd", 0);
		editor.commit();
	}
	
	/**
	 * Reads any boolean in the private file, false when absent.
	 */
	public boolean getFlag(String key) {
		ensureAppPrefs();
		return prefs.getBoolean(key, false);
	}

	public void setFlag(String key, boolean flag) {
		ensureAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(key, flag);
	    editor.commit();
	}	
	
	/**
	 * Zero when no check time was ever stored.
	 */
	public long getUpdateCheckTime() {
		ensureAppPrefs();
		return prefs.getLong("ucv", 0);
	}

	public void setUpdateCheckTime(long time) {
		ensureAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("ucv", time);
	    editor.commit();
	}
}
