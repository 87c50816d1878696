package net.valsaro.miandroigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import daltevel.AccountFactory;
import daltevel.AppPreferences;
import daltevel.HeaderSection;
import daltevel.PromoSection;
import daltevel.SizeFormat;
import daltevel.TabsAdapter;
import daltevel.TimeFormat;

import net.valsaro.miandroigo.activities.MainViewActivity;
import net.valsaro.miandroigo.fragments.CallDetailsFragment;
import net.valsaro.miandroigo.fragments.DataDetailsFragment;
import net.valsaro.miandroigo.views.GradientTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;

/** The main screen's Calls, Stats and Data tabs, its help and tips, and the update offer, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private ReplacementServer server;
    /**
     * The app-wide preferences from AppPreferences.getInstance; tests read back flags the screen
     * wrote here, such as main_help and the forced-update flag.
     */
    private AppPreferences prefs;

    @Before
    public void storedLine() throws Exception {
        server = ReplacementServer.start();
        // The property carries the started server's address, so it has to follow start(); it is
        // set before any test builds a screen.
        System.setProperty("miandroigo.server", server.url());
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setEulaAccepted(true);
        // The PIN comes from server.pin for the same line, so the stored account uses whatever the
        // server gives for 600111222.
        prefs.addAccount(AccountFactory.createAccount(RuntimeEnvironment.getApplication(), "600111222", server.pin("600111222")));
    }

    @After
    public void stopServer() {
        // The overlay remembers in a static that it is up; tapping it away resets that.
        Dialog help = helpOverlay();
        // Null when no overlay is showing, as in tests that never load the main screen or that
        // already tapped it away.
        if (help != null) {
            help.findViewById(R.id.help_container).performClick();
        }
        server.stop();
    }

    /**
     * Scans the support fragment manager's current fragments and returns the first of the given
     * type, or null while the ViewPager has not yet created that page; the waits in loaded() and
     * tabsShowTheLinesRecords poll on this.
     */
    private static <T> T fragment(MainViewActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Throws if the row has no view with that id (findViewById gives null) or if that view is not
     * a TextView, which fails the calling test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row of a tab's list, as the list draws it. */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // A list without an adapter yields an empty list instead of throwing, so the waits can
        // call this before loading ends.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as the convertView makes the adapter build a new row for each index, so
            // no row is recycled into another.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The shown alert dialog with this title, if any. */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The isShowing check skips dismissed dialogs that the shadow list still holds;
            // String.valueOf turns a missing title into "null", which simply fails to match
            // instead of throwing.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static Dialog helpOverlay() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The help overlay is told apart by its content rather than a title: any showing
            // dialog that contains help_container.
            if (d.isShowing() && d.findViewById(R.id.help_container) != null) {
                return d;
            }
        }
        return null;
    }

    private MainViewActivity loaded() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible.
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Returns only once the calls list has at least one row, so the account's records are on
        // screen before any test reads them.
        StartTest.waitFor(() -> fragment(main, CallDetailsFragment.class) != null
                && rows(fragment(main, CallDetailsFragment.class).getListView()).size() > 0);
        return main;
    }

    private void marketApp() {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market";
        market.activityInfo.name = "market.Details";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.valsaro.miandroigo")), market);
    }

    @Test
    public void tabsShowTheLinesRecords() throws Exception {
        MainViewActivity main = loaded();
        ViewPager pager = main.findViewById(R.id.pager);

        // Calls: the 125 s call to 611000001 and an SMS of this month.
        boolean call = false, sms = false;
        for (View row : rows(fragment(main, CallDetailsFragment.class).getListView())) {
            // The flags are ORed over every row, so row order does not matter; 02:05 is the 125 s
            // call, since 2 × 60 + 5 = 125.
            call |= text(row, R.id.call_phone).equals("611000001") && text(row, R.id.call_type).equals("02:05");
            sms |= text(row, R.id.call_type).equals("SMS");
        }
        assertTrue(call);
        assertTrue(sms);

        // Data: the 180.5 MB session, and the month's total in the footer.
        pager.setCurrentItem(3, false);
        StartTest.waitFor(() -> fragment(main, DataDetailsFragment.class) != null
                && rows(fragment(main, DataDetailsFragment.class).getListView()).size() > 0);
        boolean session = false;
        for (View row : rows(fragment(main, DataDetailsFragment.class).getListView())) {
            // The expected text comes from the same SizeFormat call, so the test does not depend
            // on the exact unit formatting.
            session |= text(row, R.id.data_length).equals(SizeFormat.formatFileSize(180.5f));
        }
        assertTrue(session);
        assertEquals(main.getString(R.string.data_consumption) + " " + SizeFormat.formatFileSize(1560.75f),
                text(fragment(main, DataDetailsFragment.class).getView(), R.id.data_footer));

        // Stats: the data-per-day chart draws its one line, and 611000001 is the most contacted (3 calls, 5325 s).
        pager.setCurrentItem(2, false);
        // Page 2 is the Stats tab; the wait below needs its adapter to hold items.
        RecyclerView recycler = main.findViewById(R.id.stats_recycler_view);
        StartTest.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        PromoSection.GraphViewHolder chart = null;
        HeaderSection.ContactViewHolder contact = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder, created and bound directly, so the check does not
            // depend on which items the RecyclerView has laid out; only the first chart holder and
            // the first contact holder are kept.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder instanceof PromoSection.GraphViewHolder && chart == null) {
                chart = (PromoSection.GraphViewHolder) holder;
            } else if (holder instanceof HeaderSection.ContactViewHolder && contact == null) {
                contact = (HeaderSection.ContactViewHolder) holder;
            }
        }
        // If no holder of a type was found, its variable is still null and the test fails here
        // with an exception.
        assertEquals(main.getString(R.string.stats_data_per_day), chart.titleText.getText().toString());
        List<Integer> lines = new ArrayList<>();
        // The chart is measured and laid out at 600 × 300 first, because LineChart.onDraw returns
        // without drawing when its plot area has no width or height.
        chart.chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.chart.layout(0, 0, 600, 300);
        // This Canvas records the colour of each stroked path and skips drawing paths; a data
        // set's filled area uses FILL style and is not counted, so the list holds one entry per
        // drawn line.
        chart.chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint.getStyle() == Paint.Style.STROKE) {
                    lines.add(paint.getColor());
                }
            }
        });
        // Exactly one line is drawn, in color_yoigo_modern_2.
        assertEquals(List.of(main.getResources().getColor(R.color.color_yoigo_modern_2)), lines);
        assertEquals(main.getString(R.string.stats_most_contacted_contact), contact.titleText.getText().toString());
        assertEquals("611000001", contact.phoneText.getText().toString());
        assertEquals("3", contact.countText.getText().toString());
        // 5325 s is 1 h 28 min 45 s, formatted here with the app's own TimeFormat.
        assertEquals(TimeFormat.formatDuration(5325), contact.timeText.getText().toString());
    }

    @Test
    public void aRecreatedScreensTabsAreTheShownFragments() throws Exception {
        ActivityController<MainViewActivity> controller = Robolectric.buildActivity(MainViewActivity.class).setup();
        // recreate() destroys the activity and builds a new one whose fragment manager restores
        // the old fragments; the check is that the adapter hands back fragments that are added,
        // not new unattached instances.
        controller.recreate();
        TabsAdapter tabs = (TabsAdapter) ((ViewPager) controller.get().findViewById(R.id.pager)).getAdapter();
        assertTrue(tabs.getStatsFragment().isAdded() && tabs.getSummaryFragment().isAdded());
    }

    @Test
    public void gradientTextFromALayoutMeasuresToTheTextItIsGiven() {
        GradientTextView title = new GradientTextView(RuntimeEnvironment.getApplication(), null);
        title.setText("600111222");
        // A MeasureSpec of 0 is UNSPECIFIED with size 0 on both axes, so any width can only come
        // from the text.
        title.measure(0, 0);
        assertTrue(title.getMeasuredWidth() > 0);
    }

    @Test
    public void firstLoadShowsTheHelpThenTheMenuHintUntilTheDrawerOpens() throws Exception {
        MainViewActivity main = loaded();
        Dialog help = helpOverlay();
        // Tapping the container dismisses the overlay and records the main_help flag, both checked
        // next.
        help.findViewById(R.id.help_container).performClick();
        assertFalse(help.isShowing());
        assertTrue(prefs.getFlag("main_help"));
        // On the first load the menu hint follows the help; it is found by its title, and its text
        // is read from the dialog's window.
        AlertDialog menuHint = dialogTitled(main.getString(R.string.dyk_title));
        assertEquals(main.getString(R.string.dyk_newmenuhint), text(menuHint.getWindow().getDecorView(), R.id.dyk_text));
        menuHint.dismiss();

        // Once the drawer has been opened, the next screen gives the update hint, and only once.
        prefs.clearNmhPending(true);
        // Clears Robolectric's record of shown dialogs, so dialogTitled and helpOverlay only see
        // the next screen's dialogs.
        ShadowDialog.reset();
        // A second activity; main still points at the first one and is used only for its strings.
        loaded();
        AlertDialog updateHint = dialogTitled(main.getString(R.string.dyk_title));
        assertEquals(main.getString(R.string.dyk_updateHint), text(updateHint.getWindow().getDecorView(), R.id.dyk_text));
        // The help stays hidden now that main_help is set.
        assertNull(helpOverlay());
        ShadowDialog.reset();
        // A third load shows no hint at all.
        loaded();
        assertNull(dialogTitled(main.getString(R.string.dyk_title)));
    }

    @Test
    public void newerVersionIsOfferedInTheMarket() throws Exception {
        // Versions 2 and 1 lead to an offer that is not forced;
        // forcedUpdateClosesTheAppOnAnyDismissal uses 3 and 2 and expects a forced one.
        server.setVersions(2, 1);
        marketApp();
        MainViewActivity main = loaded();
        // The offer shows only after the version check, so the test waits for it.
        StartTest.waitFor(() -> dialogTitled(main.getString(R.string.diag_upd_title)) != null);
        AlertDialog offer = dialogTitled(main.getString(R.string.diag_upd_title));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started first, so intents are skipped until the first
        // VIEW one; if none comes, started becomes null and the test fails.
        while (!Intent.ACTION_VIEW.equals(started.getAction())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("market://details?id=net.valsaro.miandroigo", started.getDataString());
        assertFalse(offer.isShowing());
        assertFalse(main.isFinishing());
        // The offer was optional: it closed without finishing the screen and without storing a
        // forced update.
        assertFalse(prefs.isUpdateForced());
    }

    @Test
    public void forcedUpdateClosesTheAppOnAnyDismissal() throws Exception {
        server.setVersions(3, 2);
        marketApp();
        MainViewActivity main = loaded();
        StartTest.waitFor(() -> dialogTitled(main.getString(R.string.diag_upd_title)) != null);
        // The negative button is pressed, yet the screen is expected to finish.
        dialogTitled(main.getString(R.string.diag_upd_title)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(prefs.isUpdateForced());
    }

    @Test
    public void withoutAMarketAppNoOfferShows() throws Exception {
        server.setVersions(3, 2);
        // Taken before loading, so the wait below can tell that a new update check has been
        // recorded.
        long before = System.currentTimeMillis();
        MainViewActivity main = loaded();
        StartTest.waitFor(() -> prefs.getUpdateCheckTime() > before);
        // Runs whatever the check posted, so any dialog it would show is on screen before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogTitled(main.getString(R.string.diag_upd_title)));
        assertFalse(main.isFinishing());
    }
}
