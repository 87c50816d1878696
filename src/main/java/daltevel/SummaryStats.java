/*
 * Stores one account's aggregated month statistics as an OrmLite row in summarystats, keyed by the
 * account id itself rather than a generated id, so the table holds at most one row per account.
 * The three per-day series are persisted as strings and parsed on demand into arrays through
 * InvoiceCalculator.DataParser, and the parsed arrays are kept in fields that are not mapped to
 * columns. The setters replace only those cached arrays, so saving the object writes whatever the
 * string fields hold, not the arrays.
 */
package daltevel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Every mapped column is non-null and starts at zero, false or an empty string, so a new instance
 * can be saved before any value is filled in.
 */
@DatabaseTable(tableName = "summarystats")
public class SummaryStats {
	// Constructor
	public SummaryStats() {
		// OrmLite needs this no-argument constructor to build instances when reading rows.
		;
	}
	
	// Identificador de la cuenta
	@DatabaseField(id = true, index = true, canBeNull = false, columnName = "accountId")
	public int accountId;
	
	// Datos resumen
	@DatabaseField(canBeNull = false, columnName = "isTarjeta")
	public boolean isTarjeta = false;
	
	@DatabaseField(canBeNull = false, columnName = "balance")
	public float balance = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthBilling")
	public float monthBilling = 0;
	
	/**
	 * Taxed and untaxed billing are separate columns, and nothing in this class derives one from
	 * the other.
	 */
	@DatabaseField(canBeNull = false, columnName = "monthBillingNoTax")
	public float monthBillingNoTax = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthData")
	public float monthData = 0;
	
	// Datos de consumo: tiempo de gratis cero
	@DatabaseField(canBeNull = false, columnName = "ceroRateDaySeconds")
	public int ceroRateDaySeconds = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthCallFreeOtherSeconds")
	public int monthCallFreeOtherSeconds = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthCallFlatRateSeconds")
	public int monthCallFlatRateSeconds = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthCallPremiumSeconds")
	public int monthCallPremiumSeconds = 0;
	
	// Tiempos de conversación
	@DatabaseField(canBeNull = false, columnName = "monthCallTotalSeconds")
	public int monthCallTotalSeconds = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNCallTotal")
	public int monthNCallTotal = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNCallFlatRate")
	public int monthNCallFlatRate = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNCallPremium")
	public int monthNCallPremium = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNCallFreeOther")
	public int monthNCallFreeOther = 0;
	
	// Costes
	@DatabaseField(canBeNull = false, columnName = "monthCallFreeOtherCost")
	public float monthCallFreeOtherCost = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthCallFlatRateCost")
	public float monthCallFlatRateCost = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthCallPremiumCost")
	public float monthCallPremiumCost = 0;
	
	@DatabaseField(canBeNull = false, columnName = "differentNumbers")
	public int differentNumbers = 0;

	@DatabaseField(canBeNull = false, columnName = "monthNSMSPremium")
	public int monthNSMSPremium = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthSMSPremiumCost")
	public float monthSMSPremiumCost = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNSMS")
	public int monthNSMS = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthSMSCost")
	public float monthSMSCost = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNMMS")
	public int monthNMMS = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthMMSCost")
	public float monthMMSCost = 0;
	
	/**
	 * Stored totals are independent columns and are not recomputed here from the per-category
	 * counts and costs.
	 */
	@DatabaseField(canBeNull = false, columnName = "monthTotalCost")
	public float monthTotalCost = 0;
	
	@DatabaseField(canBeNull = false, columnName = "monthNTotal")
	public int monthNTotal = 0;
	
	// Contactos
	@DatabaseField(canBeNull = false, columnName = "mostContactedContacts")
	public String mostContactedContacts = ""; // Contactos con mayor tiempo en llamadas realizadas
	
	@DatabaseField(canBeNull = false, columnName = "mostFreqContacts")
	public String mostFreqContacts = ""; // Contactos con más cantidad de llamadas
	
	// Información para gráficos
	@DatabaseField(canBeNull = false, columnName = "conversationTimeByDay")
	public String conversationTimeByDay = "";
	
	@DatabaseField(canBeNull = false, columnName = "consumptionByDay")
	public String consumptionByDay = "";
	
	@DatabaseField(canBeNull = false, columnName = "dataByDay")
	public String dataByDay = "";
	
	// Datos por día
	private int[] conversationTimes = null;
	/**
	 * Null in these caches means the matching string has not been parsed yet.
	 */
	private float[] consumptionValues = null;
	private float[] dataValues = null;
	
	/**
	 * conversationTimeByDay y sus accesores mediante estos métodos.
	 */
	
	public int[] getConversationTimes() {
		// Parses only on the first call; later changes to conversationTimeByDay are not seen,
		// because the cached array is returned from then on.
		if (conversationTimes == null) {
			conversationTimes = InvoiceCalculator.DataParser.parseIntArray(conversationTimeByDay);
		}
		return conversationTimes;
	}
	
	public void setConversationTimes(int[] data) {
		// Replaces the cache only, leaving conversationTimeByDay as it was; passing null makes the
		// next get parse the string again.
		conversationTimes = data;
	}
	
	/**
	 * consumptionByDay y sus accesores mediante estos métodos.
	 */
	
	public float[] getConsumptionValues() {
		// Same lazy parse as getConversationTimes, producing floats from consumptionByDay.
		if (consumptionValues == null) {
			consumptionValues = InvoiceCalculator.DataParser.parseFloatArray(consumptionByDay);
		}
		return consumptionValues;
	}
	
	public void setConsumptionValues(float[] data) {
		consumptionValues = data;
	}
	
	/**
	 * dataByDay y sus accesores mediante estos métodos.
	 */
	
	public float[] getDataValues() {
		// Same caching rule for dataByDay: parsed once, then the cached floats are returned until
		// a setter replaces them.
		if (dataValues == null) {
			dataValues = InvoiceCalculator.DataParser.parseFloatArray(dataByDay);
		}
		return dataValues;
	}
	
	public void setDataValues(float[] data) {
		dataValues = data;
	}
}
