/*
 * Drives BillingActivity through Robolectric against a ReplacementServer, opening it through open
 * for one stored account and waiting until the loading image is hidden before inspecting the list.
 * The tests check the months the server lists, a bill downloaded, opened and deleted in edit mode,
 * and an account with no bills shown through its empty view. Rows are read by building views
 * straight from the adapter, and buttons are found by their label. The server is started in open
 * rather than setUp so that a test can first point stubserver.data at its own data file; tearDown
 * stops it and clears both properties.
 */
package net.valsaro.miandroigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.YearMonth;
import java.time.ZoneId;

import daltevel.AccountFactory;
import daltevel.AppPreferences;
import daltevel.EuroFormat;
import daltevel.MonthBillingAdapter;

import net.valsaro.miandroigo.activities.BillingActivity;
import net.valsaro.miandroigo.dataformats.MonthBillingElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BillsTest {
    /**
     * Set only by open, so tearDown can stop it only in tests that call open.
     */
    private ReplacementServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted so a downloaded PDF can be written under the external
        // files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bills help overlay is shown once; mark it seen so it stays out of the way.
        AppPreferences.getInstance(context).setFlag("bills_help", true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("miandroigo.server");
        System.clearProperty("stubserver.data");
    }

    /**
     * The order matters: the server and its property must exist before the activity starts its
     * first request, and the account must be stored first because the intent carries only the user
     * name; the method returns only once the loading image is no longer visible.
     */
    private BillingActivity open(String user, String pin) throws Exception {
        server = ReplacementServer.start();
        System.setProperty("miandroigo.server", server.url());
        AppPreferences.getInstance(context).addAccount(AccountFactory.createAccount(context, user, pin));
        Intent intent = new Intent(context, BillingActivity.class).putExtra("user", user);
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        StartTest.waitFor(() -> activity.findViewById(R.id.st_loadingImg).getVisibility() != View.VISIBLE);
        return activity;
    }

    private static MonthBillingAdapter adapter(BillingActivity activity) {
        return (MonthBillingAdapter) ((ListView) activity.findViewById(R.id.ba_list)).getAdapter();
    }

    /**
     * Builds a new row from the adapter with no view to reuse, so the text reflects the adapter's
     * current data, not what is on screen.
     */
    private static String rowText(BillingActivity activity, int position, int id) {
        ListView list = (ListView) activity.findViewById(R.id.ba_list);
        return ((TextView) adapter(activity).getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first and returns the first TextView whose text matches exactly, or null if
     * none does.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listShowsTheServersMonthsNewestFirstWithTheirAmounts() throws Exception {
        BillingActivity activity = open("600111222", "1234");

        // Months are worked out in the Europe/Madrid zone; position i holds the month i + 1 months
        // back, so in May the rows are April and then March.
        YearMonth now = YearMonth.now(ZoneId.of("Europe/Madrid"));
        MonthBillingAdapter bills = adapter(activity);
        assertEquals(2, bills.getCount());
        for (int i = 0; i < 2; i++) {
            MonthBillingElement bill = bills.getItem(i);
            assertEquals(now.minusMonths(i + 1).getYear(), bill.getYear());
            assertEquals(now.minusMonths(i + 1).getMonthValue(), bill.getMonth());
            assertFalse(bill.getActive());
            // Every bill holds at least the line's monthly fee of 15.00.
            assertTrue(bill.getAmount() >= 15.0f);
            // Each row's subtext shows the amount as formatted by EuroFormat.formatEuro.
            assertEquals(EuroFormat.formatEuro(bill.getAmount()), rowText(activity, i, R.id.bill_subtext));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ba_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ba_empty).getVisibility());
    }

    @Test
    public void aBillIsDownloadedOpenedAndDeletedInEditMode() throws Exception {
        BillingActivity activity = open("622333444", "4321");
        ListView list = (ListView) activity.findViewById(R.id.ba_list);
        // This line has one bill, so its PDF is looked up under the user_year_month name built
        // with a four-digit year and a two-digit month.
        assertEquals(1, adapter(activity).getCount());
        YearMonth last = YearMonth.now(ZoneId.of("Europe/Madrid")).minusMonths(1);
        File pdf = new File(context.getExternalFilesDir(null), String.format("622333444_%04d_%02d.pdf", last.getYear(), last.getMonthValue()));

        // Clicking a bill that is not yet on disk downloads it; once the item is active, the file
        // must start with "%PDF" and the activity must have started ACTION_VIEW for a PDF with a
        // content URI equal to the item's URI.
        list.performItemClick(null, 0, 0);
        StartTest.waitFor(() -> adapter(activity).getItem(0).getActive());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(adapter(activity).getItem(0).getUri(), view.getData());
        assertTrue(rowText(activity, 0, R.id.bill_subtext).contains(activity.getString(R.string.ba_item_downloaded)));

        // Without a PDF viewer the bill is not opened and the no-reader dialog says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks turned on and no viewer installed, the same click shows the
        // no-reader dialog instead.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.nop_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // A long click enters edit mode with row 0 selected; the selection is cleared and set
        // again, then the delete control, found by its label, is clicked, and idling runs the
        // deletion so the file, the row and the list are gone and the empty view shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter(activity).isSelected(0));
        adapter(activity).setSelected(0, false);
        assertTrue(adapter(activity).getSelectedItems().isEmpty());
        adapter(activity).setSelected(0, true);
        assertTrue(findByText(activity.getWindow().getDecorView(), activity.getString(R.string.ba_edit_del)).performClick());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pdf.exists());
        assertEquals(0, adapter(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ba_empty).getVisibility());
    }

    @Test
    public void anAccountWithoutBillsShowsTheEmptyView() throws Exception {
        // A temporary data file holds a single line entry for the account opened below, and the
        // property is set before open starts the server.
        File data = File.createTempFile("lines", ".txt");
        Files.write(data.toPath(), "line 655000111 1111 10.00 100 0 no Tarifa\n0 1 09:00 call 611000001 60\n".getBytes());
        System.setProperty("stubserver.data", data.getPath());
        BillingActivity activity = open("655000111", "1111");

        assertEquals(0, adapter(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ba_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ba_list).getVisibility());
    }
}
