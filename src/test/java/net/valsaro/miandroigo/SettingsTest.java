/*
 * Robolectric tests for the settings screen, the accounts screen, the per-account extras dialog,
 * the password prompts and report sending. Each test builds activities directly, drives
 * preferences, context menu items and dialogs by hand, then checks result intents, toasts and what
 * AppPreferences and the database hold afterwards. The helpers below create stored accounts, fire
 * preference click listeners, fetch the newest dialog, press its positive button and flush the
 * looper, and fake context menu items that carry a list position. Tests that need the network
 * start a ReplacementServer and point the app at it through the "miandroigo.server" system
 * property, which is cleared again in finally.
 */
package net.valsaro.miandroigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import daltevel.Account;
import daltevel.AccountConfiguration;
import daltevel.AccountFactory;
import daltevel.AppPreferences;
import daltevel.DatabaseHelper;
import daltevel.ExtrasOptionsDialog;
import daltevel.HttpVersionException;
import daltevel.PasswordAskDialog;
import daltevel.PayloadSendTask;
import daltevel.PhoneMasker;
import daltevel.YearMonth;
import net.valsaro.miandroigo.activities.LoginActivity;
import net.valsaro.miandroigo.activities.ManageAccountsActivity;
import net.valsaro.miandroigo.activities.OptionsActivity;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application; AppPreferences and DatabaseHelper are both opened on it, so the
     * tests and the screens share the same stored accounts and database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The language preference calls Locale.setDefault for the whole JVM (checked in
        // settingsChangesComeBackAsResultExtras), so the default is put back after every test.
        Locale.setDefault(locale);
    }

    /**
     * Creates an account with the fixed PIN "1234" and stores it, so any screen built afterwards
     * lists it. The same object is returned so callers can read its database id.
     */
    private Account account(String user) {
        Account account = AccountFactory.createAccount(context, user, "1234");
        AppPreferences.getInstance(context).addAccount(account);
        return account;
    }

    /**
     * Calls the preference's listener directly instead of clicking a view; if the preference has
     * no listener, the call throws a NullPointerException.
     */
    private static void click(Preference pref) {
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    /**
     * Returns the newest dialog shown anywhere in the process, so each call must come after the
     * show it means to inspect.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses the dialog's positive button; the dialog delivers the click through the main looper. */
    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A menu item whose getMenuInfo reports a list position, as a long press on a ListView row
     * would. The target view is null and the row id is 0, so the position is the only data it
     * carries.
     */
    private static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void settingsChangesComeBackAsResultExtras() {
        // A plain Activity hosts launch(), so the shadow records the startActivityForResult call
        // instead of running it.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        OptionsActivity.launch(main);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5001, started.requestCode);
        // The options screen is built from the recorded intent, the way Android would start it.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, started.intent).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(options);

        // Writing and committing the preference fires the screen's change listener. The stored
        // string "7" is read back by AppPreferences as the int 7 and turned into the summary text.
        prefs.edit().putString("show_vat", "7").commit();
        assertEquals(7, AppPreferences.getInstance(context).getVatRate());
        assertEquals("Canarias (IGIC 7%)", options.findPreference("show_vat").getSummary().toString());
        Intent result = shadowOf(options).getResultIntent();
        assertTrue(result.getBooleanExtra("showvatChanged", false));
        // Only the flag for the setting that changed is put in the result.
        assertFalse(result.hasExtra("langChanged") || result.hasExtra("accountsChanged") || result.hasExtra("privacyChanged"));

        // Choosing a language changes Locale's default at once, which is why restoreLocale runs
        // after each test.
        prefs.edit().putString("app_language", "en").commit();
        assertEquals("en", Locale.getDefault().getLanguage());
        click(options.findPreference("showAccounts"));
        assertEquals(ManageAccountsActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        result = shadowOf(options).getResultIntent();
        // Flags add up in one result intent: the language flag set earlier is still there after
        // the accounts screen opens.
        assertTrue(result.getBooleanExtra("langChanged", false) && result.getBooleanExtra("accountsChanged", false));
        // The result code stays RESULT_CANCELED, so a caller has to read the extras rather than
        // the code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());

        // The upgrade preference starts an activity on a store URL for the app's package.
        click(options.findPreference("updatePRO"));
        assertEquals("market://details?id=net.valsaro.miandroigo", shadowOf(options).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountsScreenAddsDeletesAndMakesDefault() {
        account("600000001");
        account("600000002");
        ManageAccountsActivity screen = Robolectric.buildActivity(ManageAccountsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.accounts_list);
        // One row per stored account, in the order they were added.
        assertEquals(2, list.getAdapter().getCount());

        // Menu id 3 on row 1 makes the second account the default; the adapter wraps the default's
        // number in asterisks.
        screen.onContextItemSelected(contextItem(3, 1));
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("* 600000002 *", row.getText().toString());

        // Menu id 2 on row 0 deletes the first account, leaving 1 row.
        screen.onContextItemSelected(contextItem(2, 0));
        assertEquals(1, list.getAdapter().getCount());

        // The add-account menu starts LoginActivity for a result. The test stores the third
        // account itself instead of logging in, then returns result code 1 so the screen reloads:
        // 1 + 1 = 2 rows.
        shadowOf(screen).clickMenuItem(R.id.menu_add_account);
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        account("600000003");
        shadowOf(screen).receiveResult(login.intent, 1, null);
        // Looked up again after the result, so the count is taken from the view present after the
        // reload.
        list = screen.findViewById(R.id.accounts_list);
        assertEquals(2, list.getAdapter().getCount());

        AppPreferences prefs = AppPreferences.getInstance(context);
        // The deleted account is gone, and the default chosen earlier survives both the deletion
        // and the addition.
        assertNull(prefs.findAccount("600000001", true));
        assertEquals("600000002", prefs.getDefaultAccount().getUserName());
    }

    @Test
    public void rowsKeepTheirLinesAfterAPinChange() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        System.setProperty("miandroigo.server", server.url());
        try {
            for (String user : new String[] {"600111222", "622333444"}) {
                // Each account uses the PIN the stub server holds for it, so later logins succeed.
                AppPreferences.getInstance(context).addAccount(AccountFactory.createAccount(context, user, server.pin(user)));
            }
            ManageAccountsActivity screen = Robolectric.buildActivity(ManageAccountsActivity.class).setup().get();
            // Row 1 is made the default first; menu id 5 on the same row then starts a login for
            // that line, which StartTest.login completes with the server's PIN.
            screen.onContextItemSelected(contextItem(3, 1));
            screen.onContextItemSelected(contextItem(5, 1));
            assertTrue(StartTest.login(shadowOf(screen).getNextStartedActivity(), "622333444", server.pin("622333444")).isFinishing());

            // Row 0 still shows the first line: "Borrar" deletes that one.
            screen.onContextItemSelected(contextItem(2, 0));
            AppPreferences prefs = AppPreferences.getInstance(context);
            // The deletion hit the first line: row 0 kept showing it after the second line's
            // login.
            assertNull(prefs.findAccount("600111222", true));
            assertEquals("622333444", prefs.getDefaultAccount().getUserName());
        } finally {
            System.clearProperty("miandroigo.server");
            server.stop();
        }
    }

    @Test
    public void optionsSavedAndReadBack() {
        account("600000001");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Account acc = AppPreferences.getInstance(context).findAccount("600000001", true);
        // A one-element array, so the lambda can hand the callback's SaveResult back to the test.
        final ExtrasOptionsDialog.SaveResult[] saved = new ExtrasOptionsDialog.SaveResult[1];
        new ExtrasOptionsDialog(host, acc, (a, r) -> saved[0] = r).show();
        AlertDialog d = dialog();
        ((CheckBox) d.findViewById(R.id.extras_update)).performClick();
        ((CheckBox) d.findViewById(R.id.extras_wifiupdate)).performClick();
        ((CheckBox) d.findViewById(R.id.extras_warn)).performClick();
        ((SeekBar) d.findViewById(R.id.extras_freq)).setProgress(0);
        // Progress 0 is the first entry of UPDATE_INTERVALS, and the label follows the bar as it
        // moves.
        assertEquals("4 veces al día", ((TextView) d.findViewById(R.id.extras_freq_text)).getText().toString());
        // Colour swatch 3 is stored as index 2, as checked below.
        d.findViewById(R.id.extras_color_3).performClick();
        // The positive button saves and calls the callback with the result.
        press(d);
        assertTrue(saved[0].changed);
        // The column is read straight from nAccountConfiguration by account id, so the check
        // proves the value reached the database and not only the Account object.
        assertEquals((long) AccountConfiguration.UPDATE_INTERVALS[0], DatabaseUtils.longForQuery(new DatabaseHelper(context).getReadableDatabase(),
                "SELECT autoUpdateFrequency FROM nAccountConfiguration WHERE _id = ?", new String[] {"" + acc.getId()}));

        // Loaded again from AppPreferences, so the values come from storage rather than from the
        // object the dialog edited.
        Account back = AppPreferences.getInstance(context).findAccount("600000001", true);
        AccountConfiguration conf = back.getConfiguration();
        // One click on each box left all three checked, so they started unchecked on a new
        // account.
        assertTrue(conf.isAutoUpdate() && conf.isAutoUpdateWifi() && conf.isDataWarn());
        assertEquals((long) AccountConfiguration.UPDATE_INTERVALS[0], conf.getAutoUpdateFrequency());
        assertEquals(2, back.getColorIndex());

        // A null callback is allowed when only showing. The reopened dialog starts from the saved
        // configuration.
        new ExtrasOptionsDialog(host, back, null).show();
        assertTrue(((CheckBox) dialog().findViewById(R.id.extras_update)).isChecked());
        assertEquals("4 veces al día", ((TextView) dialog().findViewById(R.id.extras_freq_text)).getText().toString());
    }

    /**
     * Inserts one call row and one data row for the given account and month. The same
     * ContentValues is reused: the call-only columns are removed and type becomes a string before
     * the data insert.
     */
    private static void addEntries(SQLiteDatabase db, int accountId, int monthId) {
        ContentValues call = new ContentValues();
        call.put("timestamp", 0L);
        call.put("type", 1);
        call.put("phoneNumber", "x");
        call.put("carrier", "");
        call.put("rate", "");
        call.put("length", 60);
        call.put("price", 0.1f);
        call.put("monthId", monthId);
        call.put("accountId", accountId);
        db.insert("nDetailedCall", null, call);
        call.remove("phoneNumber");
        call.remove("carrier");
        call.put("type", "data");
        db.insert("nDetailedData", null, call);
    }

    /**
     * Counts one account's rows in a table, whatever their month.
     */
    private static long count(SQLiteDatabase db, String table, int accountId) {
        return DatabaseUtils.queryNumEntries(db, table, "accountId = ?", new String[] {"" + accountId});
    }

    @Test
    public void deleteOldHistoryKeepsTheOtherAccountsEntries() {
        Account one = account("600000001");
        Account two = account("600000002");
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        int now = YearMonth.currentYearMonth();
        // old and now are different months, so each account ends up with two rows per table, one
        // in each month.
        int old = YearMonth.shiftMonth(now, false);
        for (Account a : new Account[] {one, two}) {
            addEntries(db, a.getId(), old);
            addEntries(db, a.getId(), now);
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ExtrasOptionsDialog(host, one, null).show();
        dialog().findViewById(R.id.extras_deletehist).performClick();
        // The delete-history button disables itself once used.
        assertFalse(dialog().findViewById(R.id.extras_deletehist).isEnabled());

        // Only account one's old month is removed: its rows go from 2 to 1 per table, while
        // account two keeps 2.
        assertEquals(1, count(db, "nDetailedCall", one.getId()));
        assertEquals(1, count(db, "nDetailedData", one.getId()));
        assertEquals(2, count(db, "nDetailedCall", two.getId()));
        assertEquals(2, count(db, "nDetailedData", two.getId()));
    }

    @Test
    public void privacyWithPasswordMasksTheNumberAndRefusesAWrongPassword() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        SwitchPreference privacy = (SwitchPreference) options.findPreference("acc_number_privacy");
        // Switching privacy on fires the change listener, which shows the set-password dialog once
        // the looper runs.
        privacy.setChecked(true);
        ShadowLooper.idleMainLooper();
        AlertDialog setup = dialog();
        ((EditText) setup.findViewById(R.id.diag_pass_set_p1)).setText("secreto");
        ((EditText) setup.findViewById(R.id.diag_pass_set_p2)).setText("secret0");
        // The two fields differ, so a toast refuses them, the dialog stays open and no password is
        // stored.
        press(setup);
        assertEquals("Las contraseñas no coinciden o son demasiado cortas", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isShowing() && !AppPreferences.getInstance(context).hasPassword());
        ((EditText) setup.findViewById(R.id.diag_pass_set_p2)).setText("secreto");
        press(setup);
        assertTrue(privacy.isChecked());
        assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("privacyChanged", false));
        // With privacy on, all but the last four digits are masked: "600000001" becomes
        // "*****0001".
        assertEquals("*****0001", PhoneMasker.maskNumber(context, "600000001"));

        // Switching privacy off asks for the stored password first.
        privacy.setChecked(false);
        AlertDialog ask = dialog();
        // An empty entry and a wrong one are refused alike: the dialog stays, the switch stays on
        // and the password is kept.
        for (String wrong : new String[] {"", "otra"}) {
            ((EditText) ask.findViewById(R.id.diag_pass_ask_p1)).setText(wrong);
            press(ask);
            assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
            assertTrue(ask.isShowing() && privacy.isChecked());
            assertTrue(AppPreferences.getInstance(context).hasPassword());
        }
        ((EditText) ask.findViewById(R.id.diag_pass_ask_p1)).setText("secreto");
        // The right password turns the switch off, removes the password and stops the masking.
        press(ask);
        assertFalse(privacy.isChecked() || AppPreferences.getInstance(context).hasPassword());
        assertEquals("600000001", PhoneMasker.maskNumber(context, "600000001"));
    }

    @Test
    public void cancellingThePasswordPromptReportsOneCancel() {
        // An array, so the anonymous callback can count into it.
        final int[] cancels = {0};
        new PasswordAskDialog(Robolectric.buildActivity(Activity.class).setup().get(), new PasswordAskDialog.PasswordCallback() {
            public void onAccepted() {
            }

            public void onCancelled() {
                cancels[0]++;
            }
        }).show();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog().isShowing());
        // Exactly one cancel is reported, so a single press does not fire the callback twice.
        assertEquals(1, cancels[0]);
    }

    /**
     * Polls the stub server's reports file up to 100 times, 100 ms apart (about 10 seconds),
     * running the main looper each time so the app's callbacks run. It returns the last content
     * read even if the text never appears, and callers pass that content as the assertion message.
     */
    private static String waitFor(ReplacementServer server, String text) throws Exception {
        String reports = "";
        for (int i = 0; i < 100 && !reports.contains(text); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            reports = Files.exists(server.reports()) ? new String(Files.readAllBytes(server.reports()), "UTF-8") : "";
        }
        return reports;
    }

    @Test
    public void reportsReachTheStub() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        System.setProperty("miandroigo.server", server.url());
        try {
            // Stale reports are deleted first, so waitFor cannot match text from an earlier run.
            Files.deleteIfExists(server.reports());
            account("600000001");
            // A device account is added so the report can carry a contact address.
            shadowOf(AccountManager.get(context)).addAccount(new android.accounts.Account("yo@example.com", "com.google"));
            OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
            click(options.findPreference("showReporting"));
            AlertDialog report = dialog();
            ((EditText) report.findViewById(R.id.report_text)).setText("corto");
            press(report);
            assertEquals("Escribe un comentario de más de 5 caracteres", ShadowToast.getTextOfLatestToast());

            click(options.findPreference("showReporting"));
            report = dialog();
            ((EditText) report.findViewById(R.id.report_text)).setText("La pestaña de datos sale vacía");
            ((EditText) report.findViewById(R.id.report_ticket)).setText("T-42");
            ((CheckBox) report.findViewById(R.id.report_accs)).setChecked(true);
            press(report);
            // Waits for the contact line, then checks the comment and ticket of the same report.
            String reports = waitFor(server, "contact: yo@example.com");
            assertTrue(reports, reports.contains("comment: La pestaña de datos sale vacía"));
            assertTrue(reports, reports.contains("ticket: T-42") && reports.contains("contact: yo@example.com"));

            // PayloadSendTask sends an exception report: the exception's message and class name
            // reach the server.
            new PayloadSendTask(context, new HttpVersionException("parseBills")).execute();
            reports = waitFor(server, "message: parseBills");
            assertTrue(reports, reports.contains("exception: HttpVersionException"));
        } finally {
            System.clearProperty("miandroigo.server");
            server.stop();
        }
    }
}
