/*
 * Runs the app's background jobs end to end against a ReplacementServer that each test starts
 * fresh and whose URL reaches the app through the miandroigo.server system property. Every task
 * goes through the run helper, which runs doInBackground on the calling thread and then drains the
 * main looper, so results and listener callbacks exist before any assertion. Listeners and
 * callbacks append their outcomes to the shared events list in the order they fire, and tests read
 * that list by position. Several tests first add line USER through addAccount, which logs in with
 * request code 101, and then update, list bills, download a PDF or send a report for that stored
 * account.
 */
package daltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valsaro.miandroigo.dataformats.MonthBillingElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ReplacementServer;

/**
 * The backend jobs as the app runs them (its AsyncTasks, RetryingServiceCalls, YoigoClient) against
 * the replacement server, line 600111222 of its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The line and PIN the replacement server accepts; logging in with any other PIN, such as
     * "0000", is expected to end in UnauthorizedException.
     */
    private static final String USER = "600111222";
    private static final String PIN = "1234";

    /**
     * Each test gets its own server, created in startServer and stopped in stopServer.
     */
    private ReplacementServer server;
    private Context context;
    /**
     * Listeners append to this list in call order, and tests read it by index, so each position
     * assumes exactly one entry per finished task.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        // Sends the app's requests to this test's server; stopServer clears the property again so
        // no later test sees a stopped server's URL.
        System.setProperty("miandroigo.server", server.url());
        context = RuntimeEnvironment.getApplication();
        // execute() runs doInBackground at once; onPostExecute waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is reported as mounted so that code writing under getExternalFilesDir, such as
        // the PDF download, finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        System.clearProperty("miandroigo.server");
        server.stop();
    }

    /**
     * Because the executor runs the task inline, get() returns straight away with the
     * doInBackground result; idling the main looper afterwards makes onPostExecute and the
     * callbacks it triggers fire before the caller asserts anything.
     */
    @SafeVarargs
    private static <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        Object result = task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Request code 101 stores the line as an account, while 102 only checks the credentials: the
     * first test shows that a successful 102 login leaves getAccounts(true) empty.
     */
    private AccountTask.AccountResult login(int requestCode, String user, String pin) throws Exception {
        return (AccountTask.AccountResult) BackendTest.<Object>run(new AccountTask(context, requestCode, null), user, pin);
    }

    /**
     * Fails the test at once if the login reports an error, then returns the stored account read
     * back from AppPreferences, which later steps change in place.
     */
    private Account addAccount() throws Exception {
        assertNull(login(101, USER, PIN).error);
        return AppPreferences.getInstance(context).findAccount(USER, true);
    }

    @Test
    public void loginAddsTheLineOnlyWithItsPin() throws Exception {
        // Wrong PINs fail under both request codes, and a correct 102 login must still store
        // nothing; only the 101 login afterwards adds the line, reporting a count of 1 and the
        // line as its name.
        assertTrue(login(101, USER, "0000").error instanceof UnauthorizedException);
        assertTrue(login(102, USER, "0000").error instanceof UnauthorizedException);
        assertNull(login(102, USER, PIN).error);
        assertTrue(AppPreferences.getInstance(context).getAccounts(true).isEmpty());

        AccountTask.AccountResult added = login(101, USER, PIN);
        assertNull(added.error);
        assertEquals(1, added.count);
        assertEquals(USER, added.name);
        assertEquals(USER, AppPreferences.getInstance(context).getAccounts(true).get(0).getUserName());
    }

    @Test
    public void updateLogsInAgainOn401AndStoresTheMonth() throws Exception {
        Account account = addAccount();
        // A stale session id makes the first request fail, so the task has to log in again;
        // afterwards the session id must be set and differ from "expired".
        account.setSessionId("expired");
        // The listener records start and complete as strings and a failure as its exception, so a
        // clean run leaves exactly ["start", "complete"].
        DownloadTracker.from(context).register(new AccountUpdateTask.AccountUpdateListener() {
            public void start(Account a, Object tag) {
                events.add("start");
            }

            public void complete(Account a, AccountSnapshot snapshot, Object tag) {
                events.add("complete");
            }

            public void fail(Account a, Exception cause, Object tag) {
                events.add(cause);
            }
        });

        AccountSnapshot snapshot = (AccountSnapshot) run(new AccountUpdateTask(context, account));
        assertEquals(Arrays.asList("start", "complete"), events);
        assertNotNull(account.getSessionId());
        assertFalse("expired".equals(account.getSessionId()));

        // what the server sent, as stored and read back
        AccountSnapshot stored = AccountRepository.getInstance(context).loadReport(account);
        AccountSummary summary = stored.getAccount();
        assertEquals("Tarifa Basica 5GB", summary.getRate());
        assertEquals(5120, summary.getContractedData());
        assertEquals(100, summary.getContractedVoice());
        List<InvoiceItem> items = summary.getInvoiceItems();
        // The last invoice item is the total, and it must equal the sum of all other items within
        // one cent and be at least 15.
        InvoiceItem total = items.get(items.size() - 1);
        assertEquals("Total", total.getItem());
        float sum = 0;
        for (InvoiceItem item : items.subList(0, items.size() - 1)) {
            sum += item.getPrice();
        }
        assertEquals(sum, total.getPrice(), 0.01);
        assertTrue(total.getPrice() >= 15);

        List<DetailedCall> calls = AccountRepository.getInstance(context).getEntries(account);
        assertEquals(snapshot.getDetailedCalls().size(), calls.size());
        int minutes = 0;
        int seconds = 0;
        List<String> numbers = new ArrayList<>();
        for (DetailedCall call : calls) {
            // Only calls whose type has bit 1 set count as voice; each one rounds up to whole
            // minutes, so 61 s gives (61 + 59) / 60 = 2, and the sum must match getVoiceUsage,
            // while seconds keeps the raw lengths for the stats.
            if ((call.getType() & 1) == 1) {
                minutes += (call.getLength() + 59) / 60;
                seconds += call.getLength();
            }
            // Each entry is "number type"; 257 has bit 1 set and is counted, while 2 and 514 are
            // not, and the " 514" entry has an empty phone number.
            numbers.add(call.getPhoneNumber() + " " + call.getType());
        }
        assertTrue(numbers.contains("611000001 257"));
        assertTrue(numbers.contains("611000001 2"));
        assertTrue(numbers.contains(" 514"));
        assertEquals(minutes, (int) summary.getVoiceUsage());

        // data charges are merged per day: the 8th's two sessions make one entry
        float mb = 0;
        List<Long> days = new ArrayList<>();
        // Each timestamp may occur only once, leaving three entries, and the summed lengths must
        // match the summary's data within 0.02.
        for (DetailedUsage usage : snapshot.getDetailedData()) {
            mb += usage.getLength();
            assertFalse(days.contains(usage.getTimestamp()));
            days.add(usage.getTimestamp());
        }
        assertEquals(3, days.size());
        assertEquals(mb, summary.getData(), 0.02);

        // The stored stats must agree with the calls and sessions: the month's call seconds, the
        // per-day conversation times added up, the month's data, and exactly one premium SMS.
        SummaryStats stats = stored.getSummaryStats();
        assertEquals(seconds, stats.monthCallTotalSeconds);
        int perDay = 0;
        for (int day : stats.getConversationTimes()) {
            perDay += day;
        }
        assertEquals(seconds, perDay);
        assertEquals(mb, stats.monthData, 0.01);
        assertEquals(1, stats.monthNSMSPremium);

        // a PIN that no longer logs in ends the 401 retries with the login's error
        account.setSessionId(null);
        // With no session and a PIN the server rejects, the update has to log in and fail, so its
        // last event is the UnauthorizedException passed to fail.
        account.setPassword("0000");
        run(new AccountUpdateTask(context, account));
        assertTrue(events.get(events.size() - 1) instanceof UnauthorizedException);
    }

    @Test
    public void billListAndPdfDownload() throws Exception {
        Account account = addAccount();
        // One class serves both tasks, and errors and successes both append to events, so an error
        // in place of a bill list makes the cast of events.get(0) fail.
        class Callback implements BillingUpdateTask.BillingCallback, PdfDownloadTask.PdfCallback {
            public void onBillingStart() {
            }

            public void onPdfStart() {
            }

            public void onError(Account a, Exception e) {
                events.add(e);
            }

            public void onPdfError(Account a, Exception e) {
                events.add(e);
            }

            public void onSuccess(Account a, List<MonthBillingElement> bills) {
                events.add(bills);
            }

            public void onPdfSuccess(Account a, List<MonthBillingElement> bills) {
                events.add(bills);
            }
        }

        BackendTest.<Object>run(new BillingUpdateTask(context, new Callback()), account);
        List<MonthBillingElement> bills = (List<MonthBillingElement>) events.get(0);
        assertEquals(2, bills.size());
        MonthBillingElement last = bills.get(0);
        // Bills come newest first, compared as year * 12 + month: March 2025 gives 24303, which is
        // greater than February's 24302.
        assertTrue(last.getYear() * 12 + last.getMonth() > bills.get(1).getYear() * 12 + bills.get(1).getMonth());
        assertFalse(last.getActive());
        assertTrue(last.getAmount() >= 15);

        BackendTest.<Object>run(new PdfDownloadTask(context, new Callback()), account, last);
        // The file is named by BillNames under the external files directory; ISO-8859-1 turns each
        // byte into one char, so the "%PDF" check reads the raw header.
        File pdf = new File(context.getExternalFilesDir(null), BillNames.buildFileName(USER, last.getYear(), last.getMonth()));
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // After the download, onPdfSuccess reports the list again with the downloaded bill, the
        // first one, now active and the other still inactive.
        bills = (List<MonthBillingElement>) events.get(1);
        assertEquals(2, bills.size());
        assertTrue(bills.get(0).getActive());
        assertFalse(bills.get(1).getActive());
    }

    @Test
    public void aReportThatCannotBeSentIsNoSuccess() throws Exception {
        addAccount();
        // With the server stopped the report cannot be delivered, and sendDeviceInfo must then
        // return false.
        server.stop();
        assertFalse(new DeviceInfoTask(context).sendDeviceInfo(null, "La pestaña de datos sale vacía", "false"));
    }

    @Test
    public void aMovedAnswerIsARedirect() throws Exception {
        // A bare server on port 0 (the system picks a free port) answers every path with 301, a
        // Location header and no body (length -1); the response must report a redirect and expose
        // that Location.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "/login");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        moved.start();
        HttpResponse r = HttpRequestFactory.createGetRequest("http://127.0.0.1:" + moved.getAddress().getPort() + "/bill");
        r.execute();
        moved.stop(0);
        assertTrue(r.isRedirect());
        assertEquals("/login", r.getLocation());
    }

    /**
     * Request code 201 registers a number and 202 resets its PIN; a failed result carries code 1
     * for an already registered number and 2 for an unknown one.
     */
    private RegisterTask.RegisterResult register(int requestCode, String number) throws Exception {
        return (RegisterTask.RegisterResult) BackendTest.<Object>run(new RegisterTask(context, requestCode, null), number);
    }

    @Test
    public void registerAndResetSendANewPin() throws Exception {
        String number = "699000111";
        assertTrue(register(201, number).success);
        // server.pin reads back the PIN the server issued, so the login checks that the
        // registration really created working credentials.
        String pin = server.pin(number);
        assertNull(login(102, number, pin).error);

        RegisterTask.RegisterResult again = register(201, number);
        assertFalse(again.success);
        assertEquals(1, again.code);

        assertTrue(register(202, number).success);
        assertNull(login(102, number, server.pin(number)).error);
        RegisterTask.RegisterResult unknown = register(202, "699000999");
        assertFalse(unknown.success);
        assertEquals(2, unknown.code);
    }

    @Test
    public void versionCheckReportsUpdatesAndForcedOnes() throws Exception {
        // A check right after a run is not due again, so each later run first resets the check
        // time to 0; the results go to events in order, and a forced update is also saved in the
        // preferences.
        AppPreferences prefs = AppPreferences.getInstance(context);
        server.setVersions(1, 1);
        run(new CheckAppUpdateTask(events::add), context);
        CheckAppUpdateTask.UpdateResult current = (CheckAppUpdateTask.UpdateResult) events.get(0);
        assertFalse(current.updateAvailable);
        assertFalse(CheckAppUpdateTask.isCheckDue(context));

        server.setVersions(2, 1);
        prefs.setUpdateCheckTime(0);
        run(new CheckAppUpdateTask(events::add), context);
        CheckAppUpdateTask.UpdateResult newer = (CheckAppUpdateTask.UpdateResult) events.get(1);
        assertTrue(newer.updateAvailable);
        assertFalse(newer.forceUpdate);
        assertFalse(prefs.isUpdateForced());

        server.setVersions(3, 2);
        prefs.setUpdateCheckTime(0);
        run(new CheckAppUpdateTask(events::add), context);
        assertTrue(((CheckAppUpdateTask.UpdateResult) events.get(2)).forceUpdate);
        assertTrue(prefs.isUpdateForced());
    }
}
