/*
 * Maps one call or other billed event to an OrmLite row in nDetailedCall, holding a generated _id,
 * the event time in milliseconds, a numeric type, the counterpart number, carrier, rate, length in
 * seconds and price. Rows are tied to an account and a month through the indexed accountId and
 * monthId columns, which new instances fill with -1 and 0 until set. Both ids have setters only,
 * and nothing here exposes the generated row id.
 */
package daltevel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "nDetailedCall")
public class DetailedCall {
	// Constructor
	public DetailedCall() {
		// Required by OrmLite, which creates instances this way before filling their fields from a
		// row.
		;
	}
	
	// Atributos seguros
	@DatabaseField(generatedId = true, index = true, canBeNull = false, columnName = "_id")
	private int rowId = 0; // Identificador de la llamada
	
	@DatabaseField(canBeNull = false, columnName = "timestamp")
	private long timestamp; // Fecha de la llamada
	
	@DatabaseField(canBeNull = false, columnName = "type")
	private int type; // Tipo de llamada
	
	@DatabaseField(canBeNull = false, columnName = "phoneNumber")
	private String phoneNumber = ""; // Número destino de la llamada (o fuente)
	
	// Atributos opcionales
	@DatabaseField(canBeNull = false, columnName = "carrier")
	private String carrier = "";
	
	@DatabaseField(canBeNull = false, columnName = "rate")
	private String rate = ""; // Tarifa aplicada

	/**
	 * Length and price are boxed, so their setters accept null, which the NOT NULL columns would
	 * reject when the row is written.
	 */
	@DatabaseField(canBeNull = false, columnName = "length")
	private Integer length = 0; // En segundos
	
	@DatabaseField(canBeNull = false, columnName = "price")
	private Float price = 0F;
	
	// Datos persistentes
	@DatabaseField(canBeNull = false, index = true, columnName = "monthId")
	private Integer monthId = 0;
	
	@DatabaseField(canBeNull = false, index = true, columnName = "accountId")
	private Integer accountId = -1;

	// Métodos
	
	/**
	 * Modifica el operador.
	 * @param carrier operador del teléfono de destino.
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	
	/**
	 * Modifica el número de teléfono.
	 * @param phoneNumber número de teléfono según la API.
	 */
	public void setPhoneNumber(String phoneNumber) {
		// Every whitespace character is removed, so "12 34 56" is stored as "123456"; a null
		// argument throws NullPointerException instead of being stored.
		this.phoneNumber = phoneNumber.replaceAll("\\s", "");
	}
	
	/**
	 * Modifica la tarifa registrada.
	 * @param rate tarifa aplicada a la llamada, independientemente de si se trata de un evento de tipo llamada o no.
	 */
	public void setRate(String rate) {
		this.rate = rate;
	}
	
	/**
	 * Modifica el tipo de evento registrado.
	 * @param type tipo de evento identificado por un número.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Obtiene el operador de la línea.
	 * @return operador de la línea.
	 */
	public String getCarrier() {
		return carrier;
	}
	
	/**
	 * Establece la marca de tiempo en milisegundos.
	 * @param timestamp marca de tiempo en milisegundos.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Obtiene la marca de tiempo en milisegundos del evento.
	 * @return marca de tiempo en milisegundos del evento.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Obtiene el número de teléfono de la llamada.
	 * @return número de teléfono de la llamada.
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	/**
	 * Obtiene el tipo de evento.
	 * @return tipo de evento.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Establece la duración del evento en segundos.
	 * @param length duración del evento en segundos.
	 */
	public void setLength(Integer length) {
		this.length = length;
	}
	
	/**
	 * Establece el coste aplicado al evento.
	 * @param price coste aplicado al evento.
	 */
	public void setPrice(Float price) {
		this.price = price;
	}
	
	/**
	 * Obtiene la duración del evento en segundos.
	 * @return duración del evento en segundos.
	 */
	public Integer getLength() {
		return length;
	}
	
	/**
	 * Obtiene el precio del evento.
	 * @return precio del evento.
	 */
	public Float getPrice() {
		return price;
	}
	
	/**
	 * Establece el identificador del mes asociado con el evento.
	 * @param monthId identificador del mes asociado con el evento.
	 */
	public void setMonthId(int monthId) {
		// Overwrites the default 0; the column is indexed for lookups by month.
		this.monthId = monthId;
	}

	/**
	 * Establece el identificador de la cuenta asociada con el evento.
	 * @param accountId identificador de la cuenta asociada con el evento.
	 */	
	public void setAccountId(int accountId) {
		// Overwrites the default -1; like monthId, this column is indexed.
		this.accountId = accountId;
	}
}
