/*
 * Builds the two title/value pairs and usage percentages shown by the info widgets. Each widget id
 * maps, in the "perfs" preferences under "<id>_account", to a string naming an account prefix and
 * two display modes. buildInfo reads that string through loadAccount, resolves the account, loads
 * its stored report, computes summary figures if the report lacks them, and fills each slot
 * according to its mode. saveAccount and removeAccount maintain the entry, and updateAllWidgets
 * redraws every info widget.
 */
package daltevel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.widget.InfoWidgetProvider;

public class WidgetInfoHelper {

    private Context context;
    /**
     * Shared through getInstance. A later context replaces the stored one only while the stored
     * one is null.
     */
    private static WidgetInfoHelper instance = null;

    /**
     * A widget's saved selection. toString stores it as "<prefix>_<mode>:<altMode>" and parse
     * reads it back.
     */
    public static class AccountRef {

        public String prefix = null;
        public int mode = -1;
        public int altMode = -1;

        @Override
        public String toString() {
            return prefix + "_" + mode + ":" + altMode;
        }

        public static AccountRef parse(String str) {
            AccountRef ref = new AccountRef();

            // Splits at the first '_' and the first ':'. "abc_3:1" gives prefix "abc", mode 3 and
            // altMode 1. A missing separator, non-numeric modes or a prefix containing '_' (in
            // "a_b_3:1", "b_3" fails to parse) throw here, and parse then returns null.
            int p1 = str.indexOf("_");
            int p2 = str.indexOf(":");

            try {
                ref.prefix = str.substring(0, p1);
                ref.mode = Integer.parseInt(str.substring(p1 + 1, p2));
                ref.altMode = Integer.parseInt(str.substring(p2 + 1));
            } catch (Exception e) {
                Logger.log("FAIL MIERDER " + e);
                ref = null;
            }

            return ref;
        }
    }

    public static class WidgetInfo {

        /**
         * Values handed to the widget. A null string or a -1 number means that field was not
         * filled.
         */
        public String phoneNumber = null;
        public String firstTitle = null;
        public String firstValue = null;
        public String secondTitle = null;
        public String secondValue = null;
        public int firstPercent = -1;
        public int secondPercent = -1;
        public int lineType = -1;
    }

    public WidgetInfoHelper(Context ctx) {
        context = ctx;
    }

    public static WidgetInfoHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new WidgetInfoHelper(ctx);
        }

        if (instance.context == null && ctx != null) {
            instance.context = ctx;
        }

        return instance;
    }

    public WidgetInfo buildInfo(int id) {
        WidgetInfo result = new WidgetInfo();

        // With no saved or parsable selection, the result keeps all of its empty defaults.
        AccountRef ref = loadAccount(id);
        if (ref != null) {
            // data and voice are always moved to the second position
            if (ref.mode == 3) {
                // E.g. mode 3 with altMode 1 becomes mode 1 with altMode 3, so the first slot
                // shows the other figure.
                ref.mode = ref.altMode;
                ref.altMode = 3;
            } else if (ref.mode == 7) {
                ref.mode = ref.altMode;
                ref.altMode = 7;
            }

            Account cfg = AppPreferences.getInstance(context).findAccount(ref.prefix, false);
            if (cfg == null) {
                // The account was deleted: the widget shows its placeholders.
                return result;
            }
            result.phoneNumber = cfg.getUserName();
            result.lineType = cfg.getColorIndex();

            // When the repository has no data or no report for the account, only phoneNumber and
            // lineType are set.
            if (AccountRepository.getInstance(context).accountExists(cfg)) {
                AccountSnapshot report = AccountRepository.getInstance(context).loadReport(cfg);
                if (report != null) {
                    SummaryStats summary = report.getSummaryStats();
                    // A report saved without summary figures gets them computed from the
                    // repository's entries. The figures are stored back on the report object, so
                    // later reads of that same object skip the work.
                    if (summary == null) {
                        report.setDetailedCalls(AccountRepository.getInstance(context).getEntries(cfg));

                        summary = InvoiceCalculator.computeSummaryStats(report);
                        report.setSummaryStats(summary);
                    }

                    Resources resources = context.getResources();
                    for (int i = 0; i < 2; i++) {
                        String title = "";
                        String value = "";

                        // Slot 0 uses mode and slot 1 uses altMode. Modes 2 and 6 share a title,
                        // but 2 shows the taxed total from BillingCalculator and 6 the summary's
                        // untaxed month figure. Unknown modes leave both strings empty.
                        int slotMode = i == 0 ? ref.mode : ref.altMode;

                        if (slotMode == 1) {
                            title = resources.getString(R.string.wgo_show_balance_wg_title);
                            value = EuroFormat.formatEuro(summary.balance);
                        } else if (slotMode == 2) {
                            title = resources.getString(R.string.wgo_show_billing_wg_title);
                            value = EuroFormat.formatEuro(BillingCalculator.calculateTotal(context, report.getAccount()));
                        } else if (slotMode == 6) {
                            title = resources.getString(R.string.wgo_show_billing_wg_title);
                            value = EuroFormat.formatEuro(summary.monthBillingNoTax);
                        } else if (slotMode == 5) {
                            title = resources.getString(R.string.wgo_show_ceromins_wg_title);
                            value = TimeFormat.formatDuration(summary.ceroRateDaySeconds);
                        } else if (slotMode == 3) {
                            title = resources.getString(R.string.wgo_show_data_wg_title);
                            value = SizeFormat.formatFileSize(summary.monthData);

                            // the data percentage always goes in firstPercent
                            if (report.getAccount().getContractedData() > 0) {
                                // Skipped when no data is contracted, which keeps the divisor
                                // non-zero. E.g. 512 used of 1024 gives 50.
                                result.firstPercent = (int) ((report.getAccount().getData() * 100) / (float) report.getAccount().getContractedData());
                            }
                        } else if (slotMode == 7) {
                            title = resources.getString(R.string.wgo_show_voice_wg_title);
                            value = TimeFormat.formatDuration(summary.monthCallFlatRateSeconds);

                            // the voice percentage always goes in secondPercent
                            if (report.getAccount().getContractedVoice() > 0) {
                                // Seconds are cut to whole minutes first. 1830 s becomes 30 min,
                                // and with 120 contracted minutes gives 3000 / 120 = 25.
                                result.secondPercent = (int) ((summary.monthCallFlatRateSeconds / 60) * 100 / (float) report.getAccount().getContractedVoice());
                            }
                        } else if (slotMode == 4) {
                            title = resources.getString(R.string.wgo_show_monthmins_wg_title);
                            value = TimeFormat.formatDuration(summary.monthCallTotalSeconds);
                        }

                        if (i == 0) {
                            result.firstTitle = title;
                            result.firstValue = value;
                        } else {
                            result.secondTitle = title;
                            result.secondValue = value;
                        }
                    }
                }
            }
        }
        return result;
    }

    private AccountRef loadAccount(int id) {
        AccountRef result = null;
        SharedPreferences prefs = this.context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
        // A missing key reads as "none". Both "none" and an unparsable value yield null.
        String ref = prefs.getString(id + "_account", "none");

        if (ref.equals("none")) {
            result = null;
        } else {
            result = AccountRef.parse(ref);
        }

        return result;
    }

    public void removeAccount(int id) {
        SharedPreferences prefs = this.context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(id + "_account");
        // commit writes the change before returning.
        edit.commit();
    }

    public void saveAccount(int id, AccountRef ref) {
        SharedPreferences prefs = this.context.getSharedPreferences("perfs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(id + "_account", ref.toString());
        edit.commit();
    }

    public void updateAllWidgets() {
        Logger.log("Widgets: update");
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        int[] ids = man.getAppWidgetIds(new ComponentName(context, InfoWidgetProvider.class));
        for (int id : ids) {
            InfoWidgetProvider.updateWidget(context, man, id, true);
        }
    }
}
