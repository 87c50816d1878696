/*
 * Adds up an account's invoice item prices and applies VAT only to the items treated as taxable,
 * at the percentage read from app preferences.
 */
package daltevel;

import android.content.Context;

public class BillingCalculator {

    public static float calculateTotal(Context ctx, AccountSummary asum) {
        float total = 0;
        float totalTaxable = 0;

        for (int i = 0; i < asum.getInvoiceItems().size(); i++) {
            InvoiceItem item = asum.getInvoiceItems().get(i);

            // Names containing "total" are skipped, and names with either other substring are
            // added untaxed. E.g. a taxable 10, a 5 matching "pago a plazos del m" and VAT 21 give
            // 15 + 2.1 = 17.1.
            if (item.getItem().toLowerCase().contains("financiaci") || item.getItem().toLowerCase().contains("total") || item.getItem().toLowerCase().contains("pago a plazos del m")) {
                if (!item.getItem().toLowerCase().contains("total")) {
                    total += item.getPrice();
                }
            } else {
                totalTaxable += item.getPrice();
                total += item.getPrice();
            }
        }

        float totalTax = AppPreferences.getInstance(ctx).getVatRate() / 100.0F * totalTaxable;
        return total + totalTax;
    }
}
