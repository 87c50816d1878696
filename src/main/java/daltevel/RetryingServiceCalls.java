/*
 * Wraps billing server calls in a retry loop of up to three attempts. A ResponseException from any
 * attempt but the last leads to a two-second pause, clearing the account's session id and a fresh
 * login before the next try; on the third failure that exception is rethrown. Login errors,
 * UnauthorizedException and ServerErrorException, are not caught and end the loop at once.
 * fullUpdate goes through ServiceProvider, while billing elements and PDF downloads call
 * YoigoClient.getInstance directly.
 */
package daltevel;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;

import net.valsaro.miandroigo.dataformats.MonthBillingElement;

public class RetryingServiceCalls {

    public static AccountSnapshot fullUpdate(Context context, Account account) throws UnauthorizedException, ServerErrorException, ResponseException {
        BillingApi api = ServiceProvider.getBillingApi(context);
        int tries = 3;
        // Post-decrement: the test sees 3, 2, 1, so tries is 2, 1, 0 inside the body, and the
        // third failure hits tries <= 0 and rethrows.
        while (tries-- > 0) {
            try {
                AccountSnapshot snapshot = api.fetchData(account);
                // Stamps the snapshot with the local time at which it was fetched.
                snapshot.setTimestamp(System.currentTimeMillis());
                return snapshot;
            } catch (ResponseException ex) {
                if (tries <= 0) {
                    throw ex;
                }

                // Failed attempt... try again with new session? Wait a little and retry
                waitBeforeRetry();
                // The session id is cleared before login, so the next attempt does not carry the
                // old one.
                account.setSessionId(null);

                login(context, account);
            }
        }
        throw new ResponseException("doFullUpdate: no more retries.");
    }
    public static boolean login(Context context, Account account) throws UnauthorizedException, ServerErrorException {
        BillingApi api = ServiceProvider.getBillingApi(context);
        return api.login(account);
    }
    public static String authenticate(Context context, String user, String password, String token, String captcha) throws UnauthorizedException, ServerErrorException {
        BillingApi api = ServiceProvider.getBillingApi(context);
        return api.authenticate(user, password, token, captcha);
    }

    public static List<MonthBillingElement> fetchBillingElements(Context context, Account account) throws UnauthorizedException, ServerErrorException, ResponseException {
        YoigoClient client = YoigoClient.getInstance();
        int tries = 3;
        while (tries-- > 0) {
            try {
                return client.getBillingElements(account);
            } catch (ResponseException ex) {
                if (tries <= 0) {
                    throw ex;
                }

                // Failed attempt... try again with new session? Wait a little and retry
                waitBeforeRetry();
                account.setSessionId(null);

                login(context, account);
            }
        }
        throw new ResponseException("doBillingUpdate: no more retries.");
    }
    public static boolean downloadPdf(Context context, Account account, Uri uri, File file) throws UnauthorizedException, ServerErrorException, DiskWriteException, ResponseException {
        YoigoClient client = YoigoClient.getInstance();
        int tries = 3;
        while (tries-- > 0) {
            try {
                client.downloadBillingPdf(account, uri, file);
                // Success is reported only by returning true; every failure ends in an exception.
                return true;
            } catch (ResponseException ex) {
                if (tries <= 0) {
                    throw ex;
                }

                // Failed attempt... try again with new session? Wait a little and retry
                waitBeforeRetry();
                account.setSessionId(null);
                login(context, account);
            }
        }
        throw new ResponseException("downloadPdf: no more retries.");
    }

    private static void waitBeforeRetry() {
        try {
            // An interrupt ends the pause early and is ignored, so the retry still goes ahead.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {

        }
    }
}
