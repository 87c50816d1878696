/*
 * Turns an AccountSnapshot into one month's SummaryStats, with one pass over its calls and one
 * over its data sessions. Each entry is placed by its day of month, read in the time zone of
 * DateUtils.getCalendar. It adds to the totals, to counters for each kind of entry and to daily
 * arrays of 31 slots. Calls also feed a tally for each number, which picks the number talked to
 * longest and the one called most. The daily arrays are stored as comma-separated text by
 * DataParser, whose parse methods read them back.
 */
package daltevel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a month's SummaryStats from a snapshot: the account's balance and bill, and the counts,
 * seconds and costs of its calls, messages and data, in total, by kind and by day of the month.
 */
public class InvoiceCalculator {

    public static SummaryStats computeSummaryStats(AccountSnapshot snapshot) {
        SummaryStats stats = new SummaryStats();
        AccountSummary summary = snapshot.getAccount();
        // The match ignores case: any rate name containing "cero" turns on the count of free
        // seconds below.
        boolean ceroRate = false;
        if (summary != null) {
            ceroRate = summary.getRate().toLowerCase().contains("cero");
            stats.isTarjeta = summary.getHasCard();
            stats.balance = summary.getBalance();
            // Bill items without tax; the "Total" line closes the list and is the month's bill
            for (InvoiceItem item : summary.getInvoiceItems()) {
                // Any item whose name contains "total", ignoring case, sets monthBilling, and the
                // last such item wins. Every other item is added to monthBillingNoTax.
                if (item.getItem().toLowerCase().contains("total")) {
                    stats.monthBilling = item.getPrice();
                } else {
                    stats.monthBillingNoTax += item.getPrice();
                }
            }
        }

        // There is one slot per day of the month at index day-1, so 31 slots cover the longest
        // month.
        int[] conversation = new int[31];
        float[] consumption = new float[31];
        float[] data = new float[31];
        // number -> {calls, seconds}
        Map<String, int[]> contacts = new HashMap<>();
        GregorianCalendar calendar = DateUtils.getCalendar();

        if (snapshot.getDetailedCalls() != null) {
            for (DetailedCall call : snapshot.getDetailedCalls()) {
                // The one calendar is reused for every entry. Only its time is reset, and its time
                // zone stays the same.
                calendar.setTimeInMillis(call.getTimestamp());
                int day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                float price = call.getPrice();
                int seconds = call.getLength();
                // Every entry in the call list counts towards the overall number and cost,
                // whatever its type, messages included.
                stats.monthNTotal++;
                stats.monthTotalCost += price;
                consumption[day] += price;
                int type = call.getType();
                // Odd type codes are voice calls. 257 and 513 have their own counters, and any
                // other odd code goes to the free/other group; type 1, for example, lands there.
                if ((type & 1) == 1) {
                    stats.monthNCallTotal++;
                    stats.monthCallTotalSeconds += seconds;
                    conversation[day] += seconds;
                    if (type == 257) {
                        stats.monthNCallFlatRate++;
                        stats.monthCallFlatRateSeconds += seconds;
                        stats.monthCallFlatRateCost += price;
                    } else if (type == 513) {
                        stats.monthNCallPremium++;
                        stats.monthCallPremiumSeconds += seconds;
                        stats.monthCallPremiumCost += price;
                    } else {
                        stats.monthNCallFreeOther++;
                        stats.monthCallFreeOtherSeconds += seconds;
                        stats.monthCallFreeOtherCost += price;
                    }
                    // On a "cero" tariff, the seconds talked at no cost
                    if (ceroRate && price == 0) {
                        stats.ceroRateDaySeconds += seconds;
                    }
                    // Calls with an empty number still count in the totals, but not in the tally
                    // by number or in differentNumbers.
                    if (call.getPhoneNumber().length() > 0) {
                        int[] contact = contacts.get(call.getPhoneNumber());
                        if (contact == null) {
                            contact = new int[2];
                            contacts.put(call.getPhoneNumber(), contact);
                        }
                        contact[0]++;
                        contact[1] += seconds;
                    }
                } else if (type == 2) {
                    stats.monthNSMS++;
                    stats.monthSMSCost += price;
                } else if (type == 514) {
                    stats.monthNSMSPremium++;
                    stats.monthSMSPremiumCost += price;
                } else if (type == 4) {
                    stats.monthNMMS++;
                    stats.monthMMSCost += price;
                }
            }
        }

        if (snapshot.getDetailedData() != null) {
            for (DetailedUsage usage : snapshot.getDetailedData()) {
                calendar.setTimeInMillis(usage.getTimestamp());
                int day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                // Data sessions add their length to monthData, and their price to the same total
                // cost and daily consumption that calls use.
                stats.monthData += usage.getLength();
                stats.monthTotalCost += usage.getPrice();
                data[day] += usage.getLength();
                consumption[day] += usage.getPrice();
            }
        }

        // Contacts as "number:calls:seconds", by talk time and by number of calls
        String longest = null;
        String frequent = null;
        for (Map.Entry<String, int[]> contact : contacts.entrySet()) {
            // Because the test is a strict >, a tie keeps the number seen first, and HashMap order
            // decides which number that is.
            if (longest == null || contact.getValue()[1] > contacts.get(longest)[1]) {
                longest = contact.getKey();
            }
            if (frequent == null || contact.getValue()[0] > contacts.get(frequent)[0]) {
                frequent = contact.getKey();
            }
        }
        stats.differentNumbers = contacts.size();
        // longest and frequent are set together, so both strings are filled only when at least one
        // call with a number exists. For example, "123:3:240" means 3 calls lasting 240 seconds in
        // all.
        if (longest != null) {
            stats.mostContactedContacts = longest + ":" + contacts.get(longest)[0] + ":" + contacts.get(longest)[1];
            stats.mostFreqContacts = frequent + ":" + contacts.get(frequent)[0] + ":" + contacts.get(frequent)[1];
        }

        // There are always 31 values, even in shorter months, and the days past the month's end
        // stay 0.
        stats.conversationTimeByDay = DataParser.format(conversation);
        stats.consumptionByDay = DataParser.format(consumption);
        stats.dataByDay = DataParser.format(data);
        return stats;
    }

    /**
     * The per-day series as stored in SummaryStats: values separated by commas, one per day.
     */
    public static class DataParser {

        /**
         * For example, {5,0,12} becomes "5,0,12", with no trailing comma.
         */
        static String format(int[] values) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                builder.append(i > 0 ? "," : "").append(values[i]);
            }
            return builder.toString();
        }

        static String format(float[] values) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                builder.append(i > 0 ? "," : "").append(values[i]);
            }
            return builder.toString();
        }

        public static int[] parseIntArray(String text) {
            // An empty string gives an empty array. "".split(",") would give one empty part, and
            // Integer.parseInt would throw on it.
            String[] parts = text.length() > 0 ? text.split(",") : new String[0];
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i]);
            }
            return values;
        }

        /**
         * This works like parseIntArray. Floats written by format, e.g. "1.5,0.0", are read back
         * unchanged.
         */
        public static float[] parseFloatArray(String text) {
            String[] parts = text.length() > 0 ? text.split(",") : new String[0];
            float[] values = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i]);
            }
            return values;
        }
    }
}
