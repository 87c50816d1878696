/*
 * On creation the screen finds the account from the "user" extra and wires the list, status bar
 * and edit callback. It then starts BillingUpdateTask, whose callbacks fill the adapter or show an
 * error. Taps go through openBill. A missing PDF is fetched by PdfDownloadTask, and onPdfSuccess
 * reloads the list and opens the remembered month. The status bar reflects both tasks, and
 * pendingBill links a tap to the download it started.
 */
package net.valsaro.miandroigo.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import daltevel.Account;
import daltevel.AppPreferences;
import daltevel.BillingEditCallback;
import daltevel.BillingUpdateTask;
import daltevel.ErrorMessages;
import daltevel.HelpOverlayDialog;
import daltevel.MonthBillingAdapter;
import daltevel.NoPdfReaderDialog;
import daltevel.PdfDownloadTask;
import daltevel.SyncStatusController;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.dataformats.MonthBillingElement;

/**
 * Bills of one account: the server's months merged with the PDFs on the device, newest first. A
 * tap downloads a month's PDF when needed and opens it; a long press starts the edit mode.
 */
public class BillingActivity extends AppCompatActivity implements BillingUpdateTask.BillingCallback, PdfDownloadTask.PdfCallback {

    public static void startBilling(Context context, String user, String url) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private Account account;
    private ListView listView;
    private View emptyView;
    private MonthBillingAdapter adapter;
    private BillingEditCallback editCallback;
    private SyncStatusController statusBar;
    // The month whose PDF is being downloaded, opened when the download ends.
    private MonthBillingElement pendingBill = null;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.billing_view);
        setTitle(R.string.ba_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Looked up once and passed to both tasks.
        account = AppPreferences.getInstance(this).findAccount(getIntent().getStringExtra("user"), false);

        listView = (ListView) findViewById(R.id.ba_list);
        emptyView = findViewById(R.id.ba_empty);
        statusBar = new SyncStatusController(this, (LinearLayout) findViewById(R.id.ly_status),
                (TextView) findViewById(R.id.st_lastUpdateTime), findViewById(R.id.st_loadingImg));

        // Starts empty. Only task results fill it.
        adapter = new MonthBillingAdapter(this, R.layout.billingactivity_row, new ArrayList<MonthBillingElement>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openBill(adapter.getItem(position)));
        editCallback = new BillingEditCallback(this, listView, adapter);

        // Runs on every creation, so a recreated activity fetches the bills again.
        new BillingUpdateTask(this, this).execute(account);
        HelpOverlayDialog.showIfNeeded(this, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes, returning to whatever opened this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A bill on the device opens at once; any other is downloaded first.
     */
    private void openBill(MonthBillingElement bill) {
        if (bill.getActive()) {
            viewPdf(bill);
        } else {
            // Remembered so onPdfSuccess can find this month in the refreshed list. A second tap
            // before the download ends overwrites it, so only the latest month opens.
            pendingBill = bill;
            new PdfDownloadTask(this, this).execute(account, bill);
        }
    }

    private void viewPdf(MonthBillingElement bill) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(bill.getUri(), "application/pdf");
        // Lets the chosen viewer read the bill's uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            new NoPdfReaderDialog(this).show();
        }
    }

    public void startEditMode(BillingEditCallback callback) {
        ActionMode mode = startSupportActionMode(callback);
        // The started mode goes to the callback. stopEditing in onSupportActionModeFinished is its
        // counterpart.
        callback.startEditing(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Runs whenever a support action mode ends, so editing stops however the mode was closed.
        editCallback.stopEditing(mode);
    }

    public void setEmptyViewVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        listView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showBills(List<MonthBillingElement> bills) {
        // Rows are replaced, not merged, so months missing from the new result disappear.
        adapter.clear();
        adapter.addAll(bills);
        setEmptyViewVisible(bills.isEmpty());
    }

    private void showError(Exception e) {
        String message = ErrorMessages.errorMessage(this, e);
        // A null message from ErrorMessages falls back to the generic update-failed text.
        Toast.makeText(this, message != null ? message : getString(R.string.err_update_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingStart() {
        statusBar.startUpdating();
    }

    @Override
    public void onError(Account account, Exception e) {
        statusBar.setUpdating(false);
        // Previously loaded rows stay. The empty view shows only if nothing was loaded before.
        setEmptyViewVisible(adapter.isEmpty());
        showError(e);
    }

    @Override
    public void onSuccess(Account account, List<MonthBillingElement> billingRecords) {
        statusBar.setLastUpdate(System.currentTimeMillis());
        showBills(billingRecords);
    }

    @Override
    public void onPdfStart() {
        statusBar.showDownloading();
    }

    @Override
    public void onPdfError(Account account, Exception e) {
        statusBar.setUpdating(false);
        // Cleared so a later download's success cannot open this month.
        pendingBill = null;
        showError(e);
    }

    @Override
    public void onPdfSuccess(Account account, List<MonthBillingElement> billingRecords) {
        statusBar.setUpdating(false);
        showBills(billingRecords);
        // indexOf matches by MonthBillingElement equality. If the tapped month is row 2 of the new
        // list, index is 2 and that fresh row is opened rather than the old tapped object. With no
        // match or no pending bill, -1 opens nothing.
        int index = pendingBill != null ? billingRecords.indexOf(pendingBill) : -1;
        pendingBill = null;
        if (index >= 0) {
            viewPdf(billingRecords.get(index));
        }
    }
}
