/*
 * ORMLite entity for the nDetailedData table: one usage record with timestamp, type, rate, length
 * and price, tied to a month and an account by two indexed columns.
 */
package daltevel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nDetailedData")
public class DetailedUsage {

    /**
     * Generated by the database on insert, so it stays 0 until the row is created.
     */
    @DatabaseField(canBeNull = false, columnName = "_id", generatedId = true)
    private int id = 0;

    @DatabaseField(canBeNull = false, columnName = "timestamp")
    private long timestamp;

    @DatabaseField(canBeNull = false, columnName = "type")
    private String type = "";

    @DatabaseField(canBeNull = false, columnName = "rate")
    private String rate = "";

    @DatabaseField(canBeNull = false, columnName = "length")
    private Float length = 0f;

    @DatabaseField(canBeNull = false, columnName = "price")
    private Float price = 0f;

    @DatabaseField(canBeNull = false, columnName = "monthId", index = true)
    private Integer monthId = 0;

    /**
     * Both ids are indexed for lookups by month and by account; accountId stays -1 until
     * setAccountId is called.
     */
    @DatabaseField(canBeNull = false, columnName = "accountId", index = true)
    private Integer accountId = -1;


    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public long getTimestamp() {
        return this.timestamp;
    }
    public void setLength(Float length) {
        this.length = length;
    }
    public void setPrice(Float price) {
        this.price = price;
    }
    public Float getLength() {
        // Unboxes and re-boxes the stored value, so a null length would throw a
        // NullPointerException here.
        return this.length.floatValue();
    }
    public Float getPrice() {
        return this.price;
    }

    public void setMonthId(int monthId) {
        this.monthId = monthId;
    }
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
