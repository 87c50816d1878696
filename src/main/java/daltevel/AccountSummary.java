/*
 * ORMLite entity for one row of the nSummary table, holding an account's usage snapshot: rate,
 * data and voice usage, balance, contracted allowances, and card and flat-rate flags. Most members
 * are plain getters and setters over persisted columns. The billing period is the exception: it is
 * stored as text and turned into a DateRange on first read. Invoice items are kept only in memory
 * beside the row, not as a column.
 */
package daltevel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "nSummary")
public class AccountSummary {

    /**
     * The key is assigned, not generated, so setId must be called before the row is saved or it is
     * keyed 0.
     */
    @DatabaseField(canBeNull = false, columnName = "_id", id = true, index = true)
    private int id = 0;

    @DatabaseField(canBeNull = false, columnName = "rate")
    private String rate = "";

    @DatabaseField(canBeNull = false, columnName = "rateInfinita")
    private Boolean rateInfinite = false;

    @DatabaseField(canBeNull = false, columnName = "data")
    private Float data = 0f;

    @DatabaseField(canBeNull = false, columnName = "voiceUsage")
    private Integer voiceUsage = 0;

    @DatabaseField(canBeNull = false, columnName = "balance")
    private Float balance = -1f;

    @DatabaseField(canBeNull = false, columnName = "user")
    private String user = "";

    @DatabaseField(canBeNull = false, columnName = "isTarjeta")
    private Boolean hasCard = false;

    @DatabaseField(canBeNull = false, columnName = "isVoiceFlatRate")
    private Boolean voiceFlatRate = false;

    /**
     * Contracted allowances and balance default to -1. hasVoiceContract counts only values above
     * zero, so -1 and 0 both mean no voice contract.
     */
    @DatabaseField(canBeNull = false, columnName = "contractedData")
    private int contractedData = -1;

    @DatabaseField(canBeNull = false, columnName = "contractedVoice")
    private int contractedVoice = -1;

    @DatabaseField(canBeNull = true, columnName = "activatedAt")
    private String activatedAt = null;

    @DatabaseField(canBeNull = true, columnName = "billingPeriod")
    private String billingPeriodText = null;

    /**
     * Parsed form of billingPeriodText and not a column, so after a load it is null until
     * getBillingPeriod fills it.
     */
    private DateRange billingPeriod = null;

    /**
     * Also not a column: the list is neither saved nor loaded with this row, and it starts empty.
     */
    private List<InvoiceItem> invoiceItems = new ArrayList<>();

    public void setId(int id) {
        this.id = id;
    }

    public void setData(Float data) {
        this.data = data;
    }
    public void setRate(String rate) {
        this.rate = rate;
    }

    public Float getData() {
        return this.data;
    }

    /**
     * Data used this month, the total shown under the data sessions.
     */
    public Float getDataInfo() {
        return this.data;
    }

    /**
     * Voice usage this month, as text.
     */
    public String getCallInfo() {
        // A null voiceUsage yields the text "null", since an Integer argument selects
        // String.valueOf(Object).
        return String.valueOf(this.voiceUsage);
    }
    public String getRate() {
        return this.rate;
    }

    public List<InvoiceItem> getInvoiceItems() {
        // Returns the held list itself, so changes made by the caller show up here.
        return this.invoiceItems;
    }
    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return this.user;
    }
    public Float getBalance() {
        return this.balance;
    }

    public void setHasCard(Boolean hasCard) {
        this.hasCard = hasCard;
    }
    public Boolean getHasCard() {
        return this.hasCard;
    }

    public void setInvoiceItems(List<InvoiceItem> items) {
        // Keeps the given reference; a null list makes getInvoiceItems return null.
        this.invoiceItems = items;
    }

    public void setContractedData(int contractedData) {
        this.contractedData = contractedData;
    }
    public int getContractedData() {
        return contractedData;
    }

    public void setContractedVoice(int contractedVoice) {
        this.contractedVoice = contractedVoice;
    }
    public int getContractedVoice() {
        return contractedVoice;
    }

    public void setVoiceFlatRate(Boolean voiceFlatRate) {
        this.voiceFlatRate = voiceFlatRate;
    }
    public Boolean hasCallFlatRate() {
        return voiceFlatRate;
    }
    public Boolean hasVoiceContract() {
        // The default -1 and 0 both give false; for example, 300 gives true.
        return (contractedVoice > 0);
    }

    public String getActivatedAt() {
        return activatedAt;
    }

    public DateRange getBillingPeriod() {
        // Lazy parse: the first call after a load turns the stored text into a DateRange and
        // caches it. With no text it returns null on every call.
        if (billingPeriod == null && billingPeriodText != null)
            billingPeriod = DateRange.parse(billingPeriodText);
        return billingPeriod;
    }

    public void setBillingPeriod(DateRange billingPeriod) {
        this.billingPeriod = billingPeriod;
        // The text column is rewritten from the range so both fields agree. Passing null clears
        // both, and getBillingPeriod then returns null.
        if (this.billingPeriod != null) {
            billingPeriodText = this.billingPeriod.toString();
        } else {
            billingPeriodText = null;
        }
    }

    public Boolean getRateInfinite() {
        return rateInfinite;
    }

    public void setRateInfinite(Boolean rateInfinite) {
        this.rateInfinite = rateInfinite;
    }

    public Integer getVoiceUsage() {
        return voiceUsage;
    }

    public void setVoiceUsage(Integer voiceUsage) {
        this.voiceUsage = voiceUsage;
    }
}
