/*
 * Per-account settings row in nAccountConfiguration, keyed by the owning account's id, holding
 * auto-update switches and interval, data and voice warning thresholds with the time of each last
 * warning notification, and the last update time. Every setter except setId and setContext writes
 * the whole row at once through save. save reaches the repository only when id is not negative and
 * needs a context; the ORM's no-argument constructor leaves the context unset, so setContext must
 * come before any setter on a loaded object. getAutoUpdateFrequency may also save, when it
 * converts an old stored value.
 */
package daltevel;

import android.app.AlarmManager;
import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nAccountConfiguration")
public class AccountConfiguration  {
	/**
	 * Intervals in milliseconds: six hours, half a day, a day and two days, at indexes 0 to 3.
	 */
	public static final Long UPDATE_INTERVALS[] = {
		AlarmManager.INTERVAL_HALF_DAY / 2,
		AlarmManager.INTERVAL_HALF_DAY,
		AlarmManager.INTERVAL_DAY,
		AlarmManager.INTERVAL_DAY * 2
	};

	/**
	 * id = true means the key is not generated: it is the account id given to the constructor.
	 */
	@DatabaseField(columnName = "_id", id = true, canBeNull = false, index = true)
	private int id = 0;

	@DatabaseField(columnName = "autoUpdate", canBeNull = false)
	private boolean autoUpdate = false;
	
	@DatabaseField(columnName = "autoUpdateWifi", canBeNull = false)
	private boolean autoUpdateWifi = false;

	/**
	 * Defaults to one day, in milliseconds.
	 */
	@DatabaseField(columnName = "autoUpdateFrequency", canBeNull = false)
	private long autoUpdateFrequency = AlarmManager.INTERVAL_DAY;

	@DatabaseField(columnName = "dataWarn", canBeNull = false)
	private boolean dataWarn = false;

	@DatabaseField(columnName = "dataWarnAmount", canBeNull = false)
	private int dataWarnAmount = 100;

	@DatabaseField(columnName = "dataWarnNotifLastUpdate", canBeNull = false)
	private long dataWarnNotifLastUpdate = 0;

	@DatabaseField(columnName = "lastUpdate", canBeNull = false)
	private long lastUpdate = 0;

	@DatabaseField(columnName = "voiceWarn", canBeNull = false)
	private boolean voiceWarn = false;

	@DatabaseField(columnName = "voiceWarnAmount", canBeNull = false)
	private int voiceWarnAmount = 0;

	@DatabaseField(columnName = "voiceWarnNotifLastUpdate", canBeNull = false)
	private long voiceWarnNotifLastUpdate = 0;

	private Context context;

	AccountConfiguration() {
		// Empty constructor for ORM
	}

	public AccountConfiguration(final Context context, final int id) {				
		this.id = id;
		// A new configuration counts its creation time as the last update.
		lastUpdate = System.currentTimeMillis();
		
		this.context = context;		
	}

	/**
	 * The check is kept at 50 because real intervals are many milliseconds, so they never fall
	 * below it.
	 */
	public long getAutoUpdateFrequency() {
		// Small values are legacy indexes into UPDATE_INTERVALS
		if (autoUpdateFrequency < 50) {
			// A stored 2 becomes UPDATE_INTERVALS[2], one day in milliseconds, and is saved so the
			// conversion happens only once.
			autoUpdateFrequency = UPDATE_INTERVALS[(int) autoUpdateFrequency];
			save();
		}

		return autoUpdateFrequency;
	}

	public Boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdateFrequency(final long autoUpdateFrequency) {
		this.autoUpdateFrequency = autoUpdateFrequency;
		save();
	}

	public void setAutoUpdate(final boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
		save();
	}

	public void setDataWarn(final Boolean state) {
		dataWarn = state;
		save();
	}

	public Boolean isDataWarn() {
		return dataWarn;
	}

	public void setDataWarnAmount(final int threshold) {
		dataWarnAmount = threshold;
		save();
	}

	public int getDataWarnAmount() {
		return dataWarnAmount;
	}

	public void setDataWarnNotifLastUpdate(final long value) {
		dataWarnNotifLastUpdate = value;
		save();
	}

	public long getDataWarnNotifLastUpdate() {
		return dataWarnNotifLastUpdate;
	}

	public void setVoiceWarn(final Boolean state) {
		voiceWarn = state;
		save();
	}

	public Boolean isVoiceWarn() {
		return voiceWarn;
	}

	public void setVoiceWarnAmount(final int threshold) {
		voiceWarnAmount = threshold;
		save();
	}

	public int getVoiceWarnAmount() {
		return voiceWarnAmount;
	}

	public void setVoiceWarnNotifLastUpdate(final long value) {
		voiceWarnNotifLastUpdate = value;
		save();
	}

	public long getVoiceWarnNotifLastUpdate() {
		return voiceWarnNotifLastUpdate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastUpdate(final long value) {
		lastUpdate = value;
		save();
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	void save() {
		// A negative id keeps the settings in memory only.
		if (id >= 0) {
			AccountRepository.getInstance(context).saveSettings(this);
		}
	}

    public Boolean isAutoUpdateWifi() {
        return autoUpdateWifi;
    }

    public void setAutoUpdateWifi(boolean autoUpdateWifi) {
        this.autoUpdateWifi = autoUpdateWifi;
        save();
    }
}
