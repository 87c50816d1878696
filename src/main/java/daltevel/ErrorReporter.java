/*
 * Builds two kinds of report and sends each one to a fixed report service as POST parameters:
 * problem reports from users, and reports of failed HTTP exchanges. Both kinds start in newReport,
 * which adds the type, the device and the app's version code. Each then adds its own fields and
 * ends in post, which executes the request, turns any non-OK status into an IOException and closes
 * the request in every case. Google account names are read through AccountManager only when a user
 * report asks to be contacted.
 */
package daltevel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.valsaro.miandroigo.utils.AppUtils;

/**
 * Sends problem reports (from ReportDialog) and failed-update payloads to the report service, as
 * form fields of one POST request.
 */
public class ErrorReporter {

    /**
     * Every report goes to this one endpoint, whatever its type.
     */
    private static final String REPORT_URL = "https://api.vendor.example/miandroigov2/public/report/v1";

    /**
     * Names of the Google accounts on the device; empty when there are none or they can't be read.
     */
    public static List<String> getGoogleAccounts(Context context) {
        List<String> names = new ArrayList<>();
        // Any exception here, such as a SecurityException, is only logged, so the report still
        // goes out without a contact.
        try {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                names.add(account.name);
            }
        } catch (Exception e) {
            Logger.log("ErrorReporter: accounts not readable: " + e.getMessage());
        }
        return names;
    }

    /**
     * A user's report: the comment, the optional ticket and, when contact is true, the first
     * Google account as the address to answer to.
     */
    public static void sendReport(Context context, String device, AccountSummary summary, String ticket, String comment, Boolean contact) throws IOException, ServerErrorException {
        HttpResponse request = newReport(context, "report", device);
        // The ticket is optional and is left out when null. The comment is always added as given.
        if (ticket != null) {
            request.addPostParam("ticket", ticket);
        }
        request.addPostParam("comment", comment);
        // The tariff fields are added only when a summary is given. Concatenating with "" turns
        // each value into text, and a null becomes "null".
        if (summary != null) {
            request.addPostParam("rate", "" + summary.getRate());
            request.addPostParam("contractedData", "" + summary.getContractedData());
            request.addPostParam("contractedVoice", "" + summary.getContractedVoice());
        }
        // Boolean.TRUE.equals treats a null contact as false, where unboxing would throw.
        if (Boolean.TRUE.equals(contact)) {
            List<String> accounts = getGoogleAccounts(context);
            // Only the first account is sent, and nothing is sent when the device has none.
            if (accounts.size() > 0) {
                request.addPostParam("contact", accounts.get(0));
            }
        }
        post(request);
    }

    public static void reportException(Context context, HttpVersionException ex) throws IOException, ServerErrorException {
        // Both overloads send the same report. Each exception type supplies the exchange it kept
        // through its own getResponse.
        post(newExceptionReport(context, ex, ex.getResponse()));
    }

    public static void reportException(Context context, ResponseException ex) throws IOException, ServerErrorException {
        post(newExceptionReport(context, ex, ex.getResponse()));
    }

    private static HttpResponse newExceptionReport(Context context, Exception ex, HttpRequest response) {
        // The device is described as maker, model and release, e.g. "Maker Model (7.0)".
        HttpResponse request = newReport(context, "exception", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")");
        request.addPostParam("exception", ex.getClass().getSimpleName());
        // The "" prefix turns a null message into the text "null", so a null is never passed on.
        request.addPostParam("message", "" + ex.getMessage());
        // The request that failed, as far as it was kept
        if (response != null) {
            request.addPostParam("method", response.getMethod());
            request.addPostParam("url", response.getUrl());
            // The status and the body are turned into text the same way, so a null body is sent as
            // "null".
            request.addPostParam("status", "" + response.getStatusCode());
            request.addPostParam("body", "" + response.getBodyText());
        }
        return request;
    }

    private static HttpResponse newReport(Context context, String type, String device) {
        HttpResponse request = HttpRequestFactory.createPostRequest(REPORT_URL);
        request.addPostParam("type", type);
        request.addPostParam("device", device);
        request.addPostParam("version", "" + AppUtils.getVersionCode(context));
        return request;
    }

    private static void post(HttpResponse request) throws IOException, ServerErrorException {
        try {
            request.execute();
            // Any non-OK status counts as a failure; a 500, for example, raises
            // IOException("report not accepted: 500"). The finally block still closes the request.
            if (!request.isStatusOk()) {
                throw new IOException("report not accepted: " + request.getStatusCode());
            }
        } finally {
            request.close();
        }
    }
}
