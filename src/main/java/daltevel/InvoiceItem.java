/*
 * ORMLite entity for the nInvoiceItem table: one labelled invoice line with its price, linked to
 * an account through an indexed accountId.
 */
package daltevel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nInvoiceItem")
public class InvoiceItem {

    @DatabaseField(canBeNull = false, columnName = "_id", generatedId = true)
    private int id = 0;

    @DatabaseField(canBeNull = false, columnName = "item")
    private String item = "";

    @DatabaseField(canBeNull = false, columnName = "price")
    private float price = 0f;

    @DatabaseField(canBeNull = false, columnName = "accountId", index = true)
    private int accountId = -1;

    /**
     * No-argument constructor that ORMLite uses when it builds rows from query results.
     */
    public InvoiceItem() {
    }

    /**
     * The item argument is stored as the item label.
     */
    public InvoiceItem(String item, float price) {
        this.item = item;
        this.price = price;
    }

    public String getItem() {
        return this.item;
    }

    public float getPrice() {
        return this.price;
    }

    /**
     * accountId stays -1 until this is called, so set it before saving.
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
