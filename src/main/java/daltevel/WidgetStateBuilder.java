/*
 * Builds the display state of the smart widgets from an account's stored report. A widget id maps,
 * in the "perfs" preferences under "sw_<id>", to "<userName>::<switched>". buildWidgetState loads
 * that entry and picks one of four layouts from the contracted data and voice. It then fills the
 * usage bars and a fixed number of icon/label slots with costs and amounts, pads the remaining
 * slots with zero-cost entries through fillDefaultSlots, and sets the bill total. Without a saved
 * or known account it returns the placeholder from defaultWidgetState. saveAccount and
 * removeAccount maintain the entry, and updateAllWidgets redraws every smart widget.
 */
package daltevel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.widget.SmartWidgetProvider;

public class WidgetStateBuilder {

    public static class WidgetAccount {
        public Account account = null;
        public boolean switched = false;
    }

    /**
     * kind selects the layout, from 1 to 4. iconIds and labels are parallel arrays with one entry
     * per slot. active is false when an account is configured but no report was found.
     */
    public static class WidgetState {
        public int kind = 0;
        public int percent = 0;
        public int callPercent = 0;
        public String summary;
        public String callSummary;
        public String cost;
        public int[] iconIds = { 0 };
        public String[] labels = { "" };
        public boolean switched = false;
        public boolean active = false;
        public String phoneNumber;
        public int lineType = 0;
    }

    public static WidgetState buildWidgetState(Context ctx, int id) {
        WidgetState state = new WidgetState();
        state.active = false;

        // A missing entry and an unknown user name both produce the placeholder state.
        WidgetAccount wa = loadAccount(ctx, id);
        if (wa == null) {
            state = defaultWidgetState();
        } else {
            Account config = wa.account;
            state.switched = wa.switched;
            if (config == null) {
                state = defaultWidgetState();
            } else {
                state.phoneNumber = config.getUserName();
                state.lineType = config.getColorIndex();
                // With no data or no report in the repository, the state keeps active false and
                // holds only the number, line type and switched flag.
                if (AccountRepository.getInstance(ctx).accountExists(config)) {
                    AccountSnapshot report = AccountRepository.getInstance(ctx).loadReport(config);
                    if (report != null) {
                        state.active = true;
                        SummaryStats summary = report.getSummaryStats();
                        // A report lacking summary figures gets them computed from the
                        // repository's entries and stored back on the report.
                        if (summary == null) {
                            report.setDetailedCalls(AccountRepository.getInstance(ctx).getEntries(config));

                            summary = InvoiceCalculator.computeSummaryStats(report);
                            report.setSummaryStats(summary);
                        }

                        boolean showVoice;
                        boolean showData = false;
                        boolean showCall = false;
                        int totalSlots = 0;

                        // Voice counts as contracted when there are voice minutes or when the rate
                        // is infinite. Data and voice give kind 4 with 1 slot, data alone kind 2
                        // with 3, voice alone kind 3 with 3, and neither gives kind 1 with 5.
                        showVoice = report.getAccount().getContractedVoice() > 0 || InfinityCheck.isInfinite(report.getAccount().getRate());
                        if (report.getAccount().getContractedData() > 0 && showVoice) {
                            state.kind = 4;
                            showCall = true;
                            showData = true;
                            totalSlots = 1;
                        } else if (report.getAccount().getContractedData() > 0) {
                            state.kind = 2;
                            showData = true;
                            totalSlots = 3;
                        } else if (showVoice && summary != null) {
                            state.kind = 3;
                            showCall = true;
                            totalSlots = 3;
                        } else {
                            state.kind = 1;
                            totalSlots = 5;
                        }

                        if (state.kind == 2 || state.kind == 4) {
                            state.summary = SizeFormat.formatFileSize(report.getAccount().getData()) + " / " + SizeFormat.formatStorage((float) report.getAccount().getContractedData());
                            // Reached only when contracted data is positive. E.g. 256 used of 1024
                            // gives 25.
                            state.percent = (int) ((report.getAccount().getData() * 100) / (float) report.getAccount().getContractedData());
                        }

                        if (state.kind == 3 || state.kind == 4) {
                            // An infinite rate is measured as distinct numbers called against 300,
                            // so 150 gives 50. Otherwise flat-rate seconds become whole minutes:
                            // 1830 s with 120 minutes gives "30 / 120" and 25.
                            if (InfinityCheck.isInfinite(report.getAccount().getRate()) && summary != null) {
                                state.callSummary = summary.differentNumbers + " / 300 " + ctx.getString(R.string.call_numbers);
                                state.callPercent = (int) (summary.differentNumbers * 100.0F / 300.0F);
                            } else {
                                int flatMins = (summary.monthCallFlatRateSeconds / 60);

                                int flatRateAllowed = report.getAccount().getContractedVoice();
                                state.callSummary = Integer.toString(flatMins) + " / " + Integer.toString(flatRateAllowed) + " " + ctx.getString(R.string.call_minutes);
                                state.callPercent = (int) ((flatMins * 100 / (float) flatRateAllowed));
                            }
                        }

                        state.iconIds = new int[totalSlots];
                        for (int x = 0; x < totalSlots; x++) {
                            state.iconIds[x] = 0;
                        }
                        state.labels = new String[totalSlots];

                        int usedSlots = 0;

                        ArrayList<Integer> shownCostTypes = new ArrayList<>();

                        // The call-cost and data slots are written without a bounds check, and
                        // each layout that hides a bar has room for them. Kind 1 takes both within
                        // its 5 slots, kind 2 only the call slot, kind 3 only the data slot, and
                        // kind 4 neither.
                        if (!showCall) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_call;

                            state.labels[usedSlots] = EuroFormat.formatEuro(summary.monthCallFreeOtherCost);
                            usedSlots++;
                        }

                        if (!showData) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_data;
                            state.labels[usedSlots] = SizeFormat.formatFileSize(report.getAccount().getData());
                            usedSlots++;
                        }

                        // Later entries are added in this order only while slots remain: the SIM
                        // balance if the account has a card, then SMS, MMS, premium SMS and
                        // premium call costs above zero. Each cost entry is recorded in
                        // shownCostTypes by its code, 4 to 7.
                        if (report.getAccount().getHasCard() && usedSlots < totalSlots) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_sim;
                            state.labels[usedSlots] = EuroFormat.formatEuro(report.getAccount().getBalance());
                            usedSlots++;
                        }

                        if (usedSlots < totalSlots && summary.monthSMSCost > 0) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_sms;
                            state.labels[usedSlots] = EuroFormat.formatEuro(summary.monthSMSCost);
                            shownCostTypes.add(4);
                            usedSlots++;
                        }

                        if (usedSlots < totalSlots && summary.monthMMSCost > 0) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_mms;
                            state.labels[usedSlots] = EuroFormat.formatEuro(summary.monthMMSCost);
                            shownCostTypes.add(5);
                            usedSlots++;
                        }

                        if (usedSlots < totalSlots && summary.monthSMSPremiumCost > 0) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_sms_p;
                            state.labels[usedSlots] = EuroFormat.formatEuro(summary.monthSMSPremiumCost);
                            shownCostTypes.add(6);
                            usedSlots++;
                        }

                        if (usedSlots < totalSlots && summary.monthCallPremiumCost > 0) {
                            state.iconIds[usedSlots] = R.mipmap.ic_type_call_p;
                            state.labels[usedSlots] = EuroFormat.formatEuro(summary.monthCallPremiumCost);
                            shownCostTypes.add(7);
                            usedSlots++;
                        }

                        // E.g. kind 1 with no card and only an SMS cost uses 3 of 5 slots, so
                        // fillDefaultSlots adds MMS and premium SMS at zero.
                        if (usedSlots < totalSlots) {
                            state = fillDefaultSlots(ctx, state, shownCostTypes, usedSlots, totalSlots);
                        }

                        // The cost line is the taxed total from BillingCalculator and does not
                        // depend on the slots.
                        state.cost = (EuroFormat.formatEuro(BillingCalculator.calculateTotal(ctx, report.getAccount())));
                    }
                }
            }
        }

        return state;
    }

    /**
     * Placeholder content with fixed sample values: kind 4, both bars at 50, and a single SMS slot
     * with an empty label.
     */
    public static WidgetState defaultWidgetState() {
        WidgetState state = new WidgetState();
        state.phoneNumber = "600000000";
        state.active = true;
        state.kind = 4;
        state.percent = 50;
        state.callPercent = 50;
        state.cost = "00,00 \u20ac";
        state.callSummary = "";
        state.summary = "";
        state.iconIds = new int[]{ R.mipmap.ic_type_sms };
        state.labels = new String[]{ "" };
        return state;
    }

    // Fills the remaining slots with the SMS/MMS/premium entries not shown yet, at zero cost
    private static WidgetState fillDefaultSlots(Context ctx, WidgetState state, ArrayList<Integer> shownCostTypes, int usedSlots, int totalSlots) {
        int usage = usedSlots;
        // Each pass fills the next slot with the first type code from 4 to 7 not yet in
        // shownCostTypes and records it, so no type appears twice. The layouts above never leave
        // more free slots than unshown types.
        while (usage < totalSlots) {
            if (!shownCostTypes.contains(4)) {
                state.iconIds[usage] = R.mipmap.ic_type_sms;
                state.labels[usage] = EuroFormat.formatEuro(0.0F);
                shownCostTypes.add(4);
            } else if (!shownCostTypes.contains(5)) {
                state.iconIds[usage] = R.mipmap.ic_type_mms;
                state.labels[usage] = EuroFormat.formatEuro(0.0F);
                shownCostTypes.add(5);
            } else if (!shownCostTypes.contains(6)) {
                state.iconIds[usage] = R.mipmap.ic_type_sms_p;
                state.labels[usage] = EuroFormat.formatEuro(0.0F);
                shownCostTypes.add(6);
            } else if (!shownCostTypes.contains(7)) {
                state.iconIds[usage] = R.mipmap.ic_type_call_p;
                state.labels[usage] = EuroFormat.formatEuro(0.0F);
                shownCostTypes.add(7);
            }

            usage++;
        }

        return state;
    }

    public static void saveAccount(Context ctx, int id, Account config, boolean switched) {
        SharedPreferences prefs = ctx.getSharedPreferences("perfs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Stored as "<userName>::<switched>", e.g. "user1::true"; commit writes the change before
        // returning.
        edit.putString("sw_" + id, config.getUserName() + "::" + Boolean.toString(switched));
        edit.commit();
    }

    public static void removeAccount(Context ctx, int id) {
        SharedPreferences prefs = ctx.getSharedPreferences("perfs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("sw_" + id);
        edit.commit();
    }

    private static WidgetAccount loadAccount(Context ctx, int id) {
        WidgetAccount result = new WidgetAccount();
        SharedPreferences prefs = ctx.getSharedPreferences("perfs", Context.MODE_PRIVATE);

        String conf = prefs.getString("sw_" + id, "none");
        Logger.log("Account string for widget " + id + " is eq " + conf);
        if (conf.equals("none")) {
            result = null;
        } else {
            // StringTokenizer treats each ':' as a delimiter and skips empty tokens, so
            // "user1::true" yields "user1" and "true".
            StringTokenizer tok = new StringTokenizer(conf, "::");
            if (tok.hasMoreTokens()) {
                result.account = AppPreferences.getInstance(ctx).findAccount(tok.nextToken(), false);
            } else {
                // Reached only when the value consists solely of ':' characters; the whole string
                // is then looked up.
                result.account = AppPreferences.getInstance(ctx).findAccount(conf, false);
            }

            if (tok.hasMoreTokens()) {
                try {
                    // parseBoolean gives true only for "true", ignoring case. With any other token
                    // switched is false, and it also stays false when the token is missing.
                    result.switched = Boolean.parseBoolean(tok.nextToken());
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public static void updateAllWidgets(Context ctx) {
        Logger.log("Smart Widgets: update");
        AppWidgetManager man = AppWidgetManager.getInstance(ctx);
        // Every placed smart widget id is refreshed through SmartWidgetProvider.updateWidget.
        int[] ids = man.getAppWidgetIds(new ComponentName(ctx, SmartWidgetProvider.class));
        for (int id : ids) {
            SmartWidgetProvider.updateWidget(ctx, man, id, true);
        }
    }
}
