package daltevel;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads an account's stored report and its call cursor off the main thread. Nothing loads until
 * reload names the account.
 */
public class SummaryLoader extends AsyncTaskLoader<SummaryLoader.SummaryResult> {

    private Account account;

    public SummaryLoader(Context context) {
        super(context);
    }

    public void reload(Account account) {
        this.account = account;
        // Loads now when started, or as soon as the loader starts.
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public SummaryResult loadInBackground() {
        SummaryResult result = new SummaryResult();
        result.account = account;
        AccountRepository repository = AccountRepository.getInstance(getContext());
        try {
            // No stored report means the account was never updated.
            result.summary = repository.loadReport(account);
            result.accountMissing = result.summary == null;
            if (!result.accountMissing) {
                result.stats = repository.getEntryCursor(account);
            }
            result.success = true;
        } catch (Exception e) {
            Logger.log("SummaryLoader: " + e);
        }
        return result;
    }

    public static class SummaryResult {
        public Account account;
        public boolean accountMissing;
        public AccountSnapshot summary;
        public MonthCursor stats;
        public boolean success;
    }
}
