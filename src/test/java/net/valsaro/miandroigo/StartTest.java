/*
 * Robolectric tests of the first run, login and the main screen against a fresh stub server for
 * each test. Every test polls through waitFor, which advances the main looper and sleeps so
 * background work against the server can finish. mainWith stores accounts and accepted terms
 * before building the main screen, skipping the first-run screens. waitFor and login are
 * package-visible and also used by SettingsTest.
 */
package net.valsaro.miandroigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import daltevel.AccountFactory;
import daltevel.AppPreferences;
import daltevel.DateUtils;

import net.valsaro.miandroigo.activities.LoginActivity;
import net.valsaro.miandroigo.activities.MainViewActivity;
import net.valsaro.miandroigo.activities.OptionsActivity;
import net.valsaro.miandroigo.activities.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** First run, login and the main screen's Summary tab, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Started before and stopped after each test, so every test sees fresh server state.
     */
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        System.setProperty("miandroigo.server", server.url());
        // Help overlay already seen: it shows once per process, and TabsTest checks it.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFlag("main_help", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls the condition for up to 30 seconds, failing with "timed out". Each pass moves the main
     * looper on 10 ms and sleeps 10 ms.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills in the line and PIN, presses login and returns once the button is enabled again, after
     * both success and refusal. Callers tell the two apart by isFinishing or by the toast.
     */
    static Activity login(Intent intent, String user, String pin) throws InterruptedException {
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_pass)).setText(pin);
        login.findViewById(R.id.login_action).performClick();
        waitFor(() -> login.findViewById(R.id.login_action).isEnabled());
        return login;
    }

    /** Stored lines as LoginActivity leaves them, terms accepted; the main screen shown once loaded. */
    private ActivityController<MainViewActivity> mainWith(String... users) throws InterruptedException {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setEulaAccepted(true);
        for (String user : users) {
            prefs.addAccount(AccountFactory.createAccount(RuntimeEnvironment.getApplication(), user, server.pin(user)));
        }
        ActivityController<MainViewActivity> main = Robolectric.buildActivity(MainViewActivity.class).setup();
        // Returns once the summary shows a phone number, so the stored line has been loaded.
        waitFor(() -> text(main.get(), R.id.summary_phone).length() > 0);
        return main;
    }

    @Test
    public void firstRunAcceptsTermsAddsTheLineAndShowsItsConsumption() throws Exception {
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        Intent eula = shadowOf(main).getNextStartedActivityForResult().intent;
        // Result code 1 is what marks the terms as accepted.
        shadowOf(main).receiveResult(eula, 1, null);
        assertTrue(AppPreferences.getInstance(main).isEulaAccepted());

        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());
        Activity login = login(first, "600111222", server.pin("600111222"));
        assertTrue(login.isFinishing());
        // A successful login finishes with result code 1, which is passed on to the main activity.
        assertEquals(1, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(first, 1, null);

        // No stored data yet: the first load starts an update, whose result is shown.
        waitFor(() -> text(main, R.id.summary_data).contains("/"));
        assertEquals("600111222", text(main, R.id.summary_phone));
        assertTrue(text(main, R.id.summary_rate).startsWith("Tarifa Basica 5GB"));
        assertTrue(text(main, R.id.summary_voice).contains("/ 100 "));
        // The stored report keeps its update time: the billing-period bar is at today.
        assertEquals(DateUtils.formatDate("dd/MM", System.currentTimeMillis()), text(main, R.id.summary_bill));
        assertFalse(main.isFinishing());
    }

    @Test
    public void declinedTermsCloseTheApp() {
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        Intent eula = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(eula, Activity.RESULT_CANCELED, null);
        // Any result other than acceptance closes the main activity and leaves the terms
        // unaccepted.
        assertTrue(main.isFinishing());
        assertFalse(AppPreferences.getInstance(main).isEulaAccepted());
    }

    @Test
    public void wrongOrEmptyPinIsRefused() throws Exception {
        // An empty PIN is refused before a login attempt, with its own message.
        Activity login = login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "600111222", "");
        assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());

        login = login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "600111222", "0000");
        assertEquals(login.getString(R.string.err_bad_login), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A wrong PIN stores no account and leaves the login screen open.
        assertTrue(AppPreferences.getInstance(login).getAccounts(true).isEmpty());
    }

    @Test
    public void updateButtonUpdatesAndShowsTheTime() throws Exception {
        MainViewActivity main = mainWith("600111222").get();
        String lastUpdate = main.getString(R.string.last_update);
        // Waits until the first update has finished and the label shows its time.
        waitFor(() -> text(main, R.id.st_lastUpdateTime).startsWith(lastUpdate));
        long before = AppPreferences.getInstance(main).getDefaultAccount().getConfiguration().getLastUpdate();
        // One second apart, so the second update's time can be told from the first.
        Thread.sleep(1000);

        main.findViewById(R.id.ab_update_lo).performClick();
        // The label changes to the updating text at once, on the click itself.
        assertEquals(main.getString(R.string.updating), text(main, R.id.st_lastUpdateTime));
        waitFor(() -> text(main, R.id.st_lastUpdateTime).startsWith(lastUpdate));
        long after = AppPreferences.getInstance(main).findAccount("600111222", true).getConfiguration().getLastUpdate();
        assertTrue(after > before);
    }

    @Test
    public void drawerSwitchesAccountAndLeavesTheNextLaunchOpen() throws Exception {
        MainViewActivity main = mainWith("600111222", "622333444").get();
        assertEquals("600111222", text(main, R.id.summary_phone));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView accounts = main.findViewById(R.id.left_drawer_account_list);
        // Flat positions: each line, then its options and bills rows.
        accounts.performItemClick(null, 3, 0);
        waitFor(() -> text(main, R.id.summary_phone).equals("622333444"));
        assertEquals("622333444", main.getSupportActionBar().getSubtitle().toString());

        // Opening the drawer answered the new-menu hint and set no update lock.
        AppPreferences prefs = AppPreferences.getInstance(main);
        assertFalse(prefs.isNmhPending());
        assertFalse(prefs.isUpdateForced());
    }

    @Test
    public void drawerAddsAStoredLineOnceAndItsNewPinServesTheNextUpdate() throws Exception {
        ActivityController<MainViewActivity> controller = mainWith("600111222");
        MainViewActivity main = controller.get();
        String lastUpdate = main.getString(R.string.last_update);
        waitFor(() -> text(main, R.id.st_lastUpdateTime).startsWith(lastUpdate));

        // "Añadir cuenta" with the stored line: it stays listed once.
        main.findViewById(R.id.navigation_add_account).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        Activity login = login(add.intent, "600111222", server.pin("600111222"));
        shadowOf(main).receiveResult(add.intent, shadowOf(login).getResultCode(), null);
        ExpandableListView accounts = main.findViewById(R.id.left_drawer_account_list);
        // Logging in again with a stored line replaces it instead of adding a second copy.
        assertEquals(1, accounts.getExpandableListAdapter().getGroupCount());
        assertEquals(1, AppPreferences.getInstance(main).getAccounts(true).size());

        // The line's options, "Cambiar contraseña", after "He olvidado mi PIN".
        accounts.performItemClick(null, 1, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.extras_changepass).performClick();
        // The main screen is paused while the login and register screens run, then resumed, as it
        // would be when they come back to the front.
        controller.pause();
        Activity change = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        change.findViewById(R.id.login_resetpin).performClick();
        Activity reset = Robolectric.buildActivity(RegisterActivity.class, shadowOf(change).getNextStartedActivity()).setup().get();
        ((EditText) reset.findViewById(R.id.reg_user)).setText("600111222");
        reset.findViewById(R.id.reg_action).performClick();
        waitFor(reset::isFinishing);
        ((EditText) change.findViewById(R.id.login_pass)).setText(server.pin("600111222"));
        change.findViewById(R.id.login_action).performClick();
        waitFor(change::isFinishing);
        controller.resume();

        // The reset ended the line's session: the update logs in again, with the new PIN.
        long before = AppPreferences.getInstance(main).findAccount("600111222", true).getConfiguration().getLastUpdate();
        Thread.sleep(1000);
        main.findViewById(R.id.ab_update_lo).performClick();
        waitFor(() -> text(main, R.id.st_lastUpdateTime).startsWith(lastUpdate));
        long after = AppPreferences.getInstance(main).findAccount("600111222", true).getConfiguration().getLastUpdate();
        assertTrue(after > before);
    }

    @Test
    public void languageChosenInSettingsShowsTheMainScreenInIt() throws Exception {
        MainViewActivity main = mainWith("600111222").get();
        // English first, then Spanish, so each pass checks a real change and the run ends in the
        // default language.
        for (String[] lang : new String[][] {{"en", "Summary", "Current bill"}, {"es", "Resumen", "Factura en curso"}}) {
            shadowOf(main).clickMenuItem(R.id.menu_prefs);
            ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
            OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, settings.intent).setup().get();
            ((ListPreference) options.findPreference("app_language")).setValue(lang[0]);
            // Passes both the code and the intent, since the language change is reported in the
            // extras.
            shadowOf(main).receiveResult(settings.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());

            // The main screen restarts itself in the chosen language.
            assertTrue(main.isFinishing());
            // The restarted screen is built from the intent the finishing one started.
            MainViewActivity restarted = Robolectric.buildActivity(MainViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            waitFor(() -> text(restarted, R.id.summary_phone).length() > 0);
            assertEquals(lang[1], restarted.<ViewPager>findViewById(R.id.pager).getAdapter().getPageTitle(0));
            assertEquals(lang[2], text(restarted, R.id.summary_items_title));
            // The next pass drives the restarted screen.
            main = restarted;
        }
    }
}
