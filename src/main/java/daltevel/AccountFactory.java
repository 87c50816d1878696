package daltevel;

import android.content.Context;

public final class AccountFactory {
	/**
	 * Saves the account first so its id can serve as the configuration id, then saves the
	 * configuration.
	 */
	public static Account2 createAccount(final Context context, final String userName, final String password) {
		final Account2 account = new Account2(context, userName, password);
		account.updateDb();

		final AccountConfiguration configuration = new AccountConfiguration(context, account.getId());
		account.setConfiguration(configuration);
		configuration.save();

		return account;
	}

	/**
	 * Only builds the object; nothing is written and no configuration is attached.
	 */
	public static Account2 createAccountWithId(final Context context, final int id, final String userName, final String password, Boolean isDefault) {
		return new Account2(context, id, userName, password, isDefault);
	}
}
