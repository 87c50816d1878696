/*
 * Creates accounts: createAccount stores a new account, then makes its configuration under the id
 * the account holds after saving and stores that too, while createAccountWithId only builds the
 * object.
 */
package daltevel;

import android.content.Context;

public final class AccountFactory {
	public static Account createAccount(final Context context, final String userName, final String password) {
		final Account account = new Account(context, userName, password);
		account.updateDb();

		// The account is saved first because the configuration is keyed by whatever id the account
		// holds after saving.
		final AccountConfiguration configuration = new AccountConfiguration(context, account.getId());
		account.setConfiguration(configuration);
		configuration.save();

		return account;
	}

	public static Account createAccountWithId(final Context context, final int id, final String userName, final String password, Boolean isDefault) {
		return new Account(context, id, userName, password, isDefault);
	}
}
