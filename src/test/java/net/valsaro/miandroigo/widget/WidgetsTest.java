/*
 * Exercises home-screen widgets, scheduled updates and the data-usage notification under
 * Robolectric against a local ReplacementServer. setUp starts the server, points the app at it,
 * makes AsyncTask work run inline, clears the WidgetInfoHelper singleton and creates the account
 * for USER with PIN 1234; tearDown clears the property and stops the server. Most tests call
 * update() first so the account has server data. They then create widgets through
 * ShadowAppWidgetManager and read the views those widgets show, calling idle() so onPostExecute
 * and other posted work have run before each assertion.
 */
package net.valsaro.miandroigo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import daltevel.Account;
import daltevel.AccountConfiguration;
import daltevel.AccountFactory;
import daltevel.AccountRepository;
import daltevel.AccountUpdateTask;
import daltevel.AppPreferences;
import daltevel.CacheRefreshTask;
import daltevel.WidgetInfoHelper;
import daltevel.WidgetStateBuilder;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.MainViewActivity;
import net.valsaro.miandroigo.services.UpdateJobService;
import net.valsaro.miandroigo.services.UpdateService;
import net.valsaro.miandroigo.widget.activities.InfoWidgetConfigurationActivity;
import net.valsaro.miandroigo.widget.activities.SmartWidgetConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/**
 * Widgets, background updates and usage warnings for line 600111222 of the replacement server
 * (5120 MB and 100 minutes a month; about 1560 MB used this month).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The line number serves both as the account's name and as the "account" extra that widget
     * taps and notifications carry.
     */
    private static final String USER = "600111222";

    private ReplacementServer server;
    private Application app;
    /**
     * Shadow of the app's widget manager: it creates widgets and returns the view each one
     * currently shows.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        // Cleared again in tearDown, so no later test inherits this server's address.
        System.setProperty("miandroigo.server", server.url());
        // execute() runs doInBackground at once; onPostExecute waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a new process: the helper keeps the first context it is given
        ReflectionHelpers.setStaticField(WidgetInfoHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Only the account is created here; tests that need its server data call update() first.
        AccountFactory.createAccount(app, USER, "1234");
    }

    @After
    public void tearDown() {
        System.clearProperty("miandroigo.server");
        server.stop();
    }

    private Account account() {
        return AppPreferences.getInstance(app).findAccount(USER, true);
    }

    private void update() {
        // Both halves of the task have run when this returns: doInBackground inside execute(), and
        // onPostExecute in idle().
        new AccountUpdateTask(app, account()).execute();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressDone(Activity activity) {
        // Lets the configuration screen finish its posted setup before its button is looked for.
        idle();
        ArrayList<View> found = new ArrayList<>();
        // Finds views by the text of wgo_done and clicks the first; an empty result throws and
        // fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.wgo_done), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The activity must report RESULT_OK, which tells the launcher that the widget was
        // configured.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static Intent configure(int widgetId) {
        // EXTRA_APPWIDGET_ID names the widget that a configuration activity sets up.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    @Test
    public void infoWidgetShowsTheTwoChosenValues() {
        update();
        int id = widgets.createWidget(InfoWidgetProvider.class, R.layout.widget_layout_nobar);
        // Before configuration the widget's title is ???.
        assertEquals("???", text(widgets.getViewFor(id), R.id.widget_title));

        Activity config = Robolectric.buildActivity(InfoWidgetConfigurationActivity.class, configure(id)).setup().get();
        idle();
        config.findViewById(R.id.wgo_data).performClick();
        config.findViewById(R.id.wgo_monthmins).performClick();
        // only two values fit
        assertFalse(config.findViewById(R.id.wgo_billing).isEnabled());
        pressDone(config);

        View widget = widgets.getViewFor(id);
        assertEquals(USER, text(widget, R.id.widget_title));
        // Minutes land in the first slot and data in the second, though data was chosen first.
        assertEquals(app.getString(R.string.wgo_show_monthmins_wg_title), text(widget, R.id.widget_data1_type));
        assertEquals(app.getString(R.string.wgo_show_data_wg_title), text(widget, R.id.widget_data2_type));
        assertTrue(text(widget, R.id.widget_data2).endsWith(" MB"));
        // The bar reads 30, in line with about 1560 of 5120 MB used (30.5%).
        assertEquals(30, ((ProgressBar) widget.findViewById(R.id.widget_data_bar)).getProgress());
    }

    @Test
    public void smartWidgetShowsTheLineAndItsTapOpensThatAccount() {
        update();
        int id = widgets.createWidget(SmartWidgetProvider.class, R.layout.swidget_nodata);
        pressDone(Robolectric.buildActivity(SmartWidgetConfigActivity.class, configure(id)).setup().get());

        View widget = widgets.getViewFor(id);
        assertEquals(USER, text(widget, R.id.sw_account_text));
        assertTrue(text(widget, R.id.sw_total_text).endsWith("\u20ac"));
        // 5.00 GB is the 5120 MB allowance divided by 1024.
        assertTrue(text(widget, R.id.sw_data_text).endsWith(" / 5.00 GB"));
        assertTrue(text(widget, R.id.sw_voice_text).endsWith(" / 100 " + app.getString(R.string.call_minutes)));

        // Clicking the root fires the widget's click intent, which the shadow application records
        // as a started activity.
        widget.findViewById(R.id.sm_root).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(USER, tap.getStringExtra("account"));
    }

    @Test
    public void widgetsDrawnTogetherKeepTheirOwnTapAndSurviveADeletedAccount() throws Exception {
        AccountFactory.createAccount(app, "622333444", "4321");
        // Two smart widgets and one info widget, all redrawn by the single updateAllWidgets call
        // below.
        int[] ids = widgets.createWidgets(SmartWidgetProvider.class, R.layout.swidget_nodata, 2);
        int info = widgets.createWidget(InfoWidgetProvider.class, R.layout.widget_layout_nobar);
        // Each smart widget is bound to a different line; the info widget is bound to 622333444
        // through a reference string.
        WidgetStateBuilder.saveAccount(app, ids[0], account(), false);
        WidgetStateBuilder.saveAccount(app, ids[1], AppPreferences.getInstance(app).findAccount("622333444", false), false);
        WidgetInfoHelper.getInstance(app).saveAccount(info, WidgetInfoHelper.AccountRef.parse("622333444_1:2"));
        CacheRefreshTask.updateAllWidgets(app);

        Intent tap = null;
        // Each widget's tap must carry its own line; after the loop, tap holds the second widget's
        // intent.
        for (int i = 0; i < 2; i++) {
            widgets.getViewFor(ids[i]).findViewById(R.id.sm_root).performClick();
            tap = shadowOf(app).getNextStartedActivity();
            assertEquals(i == 0 ? USER : "622333444", tap.getStringExtra("account"));
        }
        // the second line's tap opens the main screen on it, not on the default line
        AppPreferences.getInstance(app).setEulaAccepted(true);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, tap).setup().get();
        // Polls up to 200 times, 50 ms apart (about 10 s), for the summary to show a phone number,
        // running main-looper work on each pass.
        for (int i = 0; i < 200 && text(main.getWindow().getDecorView(), R.id.summary_phone).isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("622333444", text(main.getWindow().getDecorView(), R.id.summary_phone));
        main.finish();

        // Deletes the second line and redraws, so the widgets bound to it must fall back rather
        // than fail.
        AppPreferences.getInstance(app).removeAccount(AppPreferences.getInstance(app).findAccount("622333444", false));
        CacheRefreshTask.updateAllWidgets(app);
        // The info widget goes back to ???.
        assertEquals("???", text(widgets.getViewFor(info), R.id.widget_title));
        // The second smart widget shows 600000000 in place of the deleted line.
        assertEquals("600000000", text(widgets.getViewFor(ids[1]), R.id.sw_account_text));
    }

    @Test
    public void scheduledJobUpdatesDueAccountsAndFinishes() {
        AccountConfiguration settings = account().getConfiguration();
        settings.setAutoUpdate(true);
        // A last update at time 0 makes the account due for the job.
        settings.setLastUpdate(0);

        UpdateJobService.scheduleUpdate(app);
        // The job is scheduled under id 1.
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1));

        UpdateJobService job = Robolectric.setupService(UpdateJobService.class);
        // true means the job carries on in the background; it counts as finished only after idle()
        // runs the posted work.
        assertTrue(job.onStartJob(null));
        idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        // The updated account is still present in the repository.
        assertTrue(AccountRepository.getInstance(app).accountExists(account()));
        // just updated: the next run has nothing to do
        assertFalse(job.onStartJob(null));
    }

    @Test
    public void dataWarningShowsOncePastItsLevel() {
        AccountConfiguration settings = account().getConfiguration();
        settings.setDataWarn(true);
        // 2000 MB is above the roughly 1560 MB used, so no warning yet.
        settings.setDataWarnAmount(2000);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        runUpdateService();
        assertEquals(0, notifications.size());

        // 1000 MB is below the usage, and the last-notification time is reset so a warning is
        // allowed.
        settings.setDataWarnAmount(1000);
        settings.setDataWarnNotifLastUpdate(0);
        runUpdateService();
        assertEquals(1, notifications.size());
        Notification warning = notifications.getAllNotifications().get(0);
        // The notification's intent carries the line and the notification's own id, and that id
        // must match a posted notification.
        Intent open = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(USER, open.getStringExtra("account"));
        assertNotNull(notifications.getNotification(open.getIntExtra("notification", -1)));

        // once a month
        app.getSystemService(NotificationManager.class).cancelAll();
        // Running again after the cancel posts nothing, because this month's warning was already
        // given.
        runUpdateService();
        assertEquals(0, notifications.size());
    }

    private void runUpdateService() {
        // Starts the service with the updateaccount action and the line in the "account" extra.
        Intent intent = new Intent(app, UpdateService.class)
                .setAction("net.valsaro.miandroigo.updateservice.updateaccount").putExtra("account", USER);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent);
        // startCommand(0, 1) passes no flags and start id 1.
        service.create().startCommand(0, 1);
        idle();
        // the service stops once its update is done
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroyed so that the next run builds a new service instance.
        service.destroy();
    }
}
