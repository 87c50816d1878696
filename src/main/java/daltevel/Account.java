/*
 * Holds one login account as an ORMLite row in table nAccount, with the id, color index, default
 * flag, user name and password stored, and the session id, Android context and configuration kept
 * only in memory. updateDb writes the account through AccountRepository using the held context, so
 * a context has to be given by a constructor or setContext before saving. Labels show the user
 * name, or for the default account the result of PhoneMasker.maskNumber marked with asterisks.
 */
package daltevel;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nAccount")
public class Account {
	/**
	 * Starts at 0; with generatedId the database assigns the id when the row is created.
	 */
	@DatabaseField(columnName = "_id", generatedId = true, canBeNull = false, index = true)
	private int id = 0;

	@DatabaseField(columnName = "colorIndex", canBeNull = false, defaultValue = "-1")
	private int colorIndex = -1;

	@DatabaseField(columnName = "isDefault", canBeNull = false)
	private Boolean isDefault = false;

	@DatabaseField(columnName = "userName", canBeNull = false)
	private String userName;

	@DatabaseField(columnName = "password", canBeNull = false)
	private String password;

	private String sessionId;

	private Context context;

	private AccountConfiguration configuration;

	Account() {
		// Empty constructor for ORM
	}

	/**
	 * Takes an id already known, for rebuilding an account that exists, and writes nothing.
	 */
	Account(final Context context, final int id, final String userName, final String password, final Boolean isDefault) {
		this.id = id;
		this.userName = userName;
		this.password = password;
		this.isDefault = isDefault;
		this.context = context;
	}

	Account(final Context context, final String userName, final String password) {
		this.userName = userName;
		this.password = password;
		this.isDefault = false;
		this.context = context;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Unboxes the Boolean field, so after setDefault(null) this throws NullPointerException.
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(Boolean state) {
		isDefault = state;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setUserName(final String value) {
		userName = value;
	}

	public void setPassword(final String value) {
		password = value;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	/**
	 * Goes through the repository with the held context; an account loaded by the ORM has no
	 * context until setContext is called.
	 */
	public void updateDb() {
        Logger.log("ACCOUNT: updateDB id=" + id + " user=" + userName);

		AccountRepository.getInstance(context).saveAccount(this);
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		return getLabel(false);
	}

	/**
	 * For user "ab": getLabel(false) gives "ab", and getLabel(true) on the default account gives
	 * "* " + masked + " *".
	 */
	public String getLabel(final boolean showDefault) {
		if (showDefault && isDefault) {
			return "* " + PhoneMasker.maskNumber(context, this) + " *";
		} else {
			return userName;
		}
	}

	/**
	 * Ignores no flag: a default account always gets the masked text with a single trailing " *",
	 * others the plain user name.
	 */
	public String getDefaultLabel() {
		if (isDefault) {
			return PhoneMasker.maskNumber(context, this) + " *";
		} else {
			return userName;
		}
	}

	public AccountConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(AccountConfiguration configuration) {
		this.configuration = configuration;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
}
