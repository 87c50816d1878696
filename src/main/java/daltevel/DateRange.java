/*
 * Holds a span between two millisecond instants and round-trips it through the text form
 * start;end. forSummaryMonth builds the span of the calendar month containing a snapshot's
 * timestamp, from midnight on its first day to one second before the next month begins, using the
 * calendar that DateUtils supplies.
 */
package daltevel;

import java.util.GregorianCalendar;

/**
 * Clase que identifica un rango de fechas con un valor que lo codifica y decodifica.
 */
public class DateRange {
	// Fechas de inicio y fin
	private long startMillis = 0;
	private long endMillis = 0;
	
	/**
	 * Constructor vacío.
	 */
	public DateRange() {
	}
	
	/**
	 * Constructor con todos los parámetros.
	 * @param startMillis tiempo de inicio en milisegundos.
	 * @param endMillis tiempo de fin en milisegundos.
	 */
	public DateRange(long startMillis, long endMillis) {
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}
	
	/**
	 * Obtiene la fecha de inicio bruta.
	 * @return fecha de inicio en milisegundos. 
	 */
	public long getStartMillis() {
		return startMillis;
	}
	
	/**
	 * Obtiene la fecha de fin bruta.
	 * @return fecha de fin en milisegundos. 
	 */
	public long getEndMillis() {
		return endMillis;
	}

	@Override
	public String toString() {
		// Example: start 1000 and end 5000 give "1000;5000", which parse turns back into the same
		// pair of values.
		return startMillis + ";" + endMillis;
	}
	
	/**
	 * Convierte desde una cadena.
	 * @param s cadena que hay que convertir.
	 * @return el objeto DateRange seleccionado, o null si no pudo convertir.
	 */
	public static DateRange parse(String s) {
		// Null, empty, a wrong part count such as "1;2;3" or "5;", and non-numeric parts all yield
		// null instead of an exception.
		DateRange result = null;
		
		if (s != null && s.length() > 0) {
			try {
				String[] items = s.split(";");
				if (items.length == 2) {
					long start = Long.valueOf(items[0]);
					long end = Long.valueOf(items[1]);
					
					result = new DateRange(start, end);
				}
			}
			catch (Exception ignored) {}
		}
		
		return result;
	}

    /**
     * Obtiene el rango de fechas para los datos pertenecientes al mes del SUMMARY.
     * @param snapshot instantánea cuya marca de tiempo determina el mes.
     * @return rango de fechas del mes.
     */
	public static DateRange forSummaryMonth(AccountSnapshot snapshot) {
		GregorianCalendar calendar = DateUtils.getCalendar();
		
		calendar.setTimeInMillis(snapshot.getTimestamp());
		// Clearing the time fields first makes the computed start fall exactly at midnight.
		calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		
		long newStartTime; 
		long newEndTime;
		
		 if (calendar.get(GregorianCalendar.DAY_OF_MONTH) < 1) {
			 // Desde el primer día del mes anterior al último día del mes anterior
			 calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
			 calendar.roll(GregorianCalendar.MONTH, false);
			 newStartTime = calendar.getTimeInMillis();
		 
			 calendar.roll(GregorianCalendar.MONTH, true);
			 newEndTime = calendar.getTimeInMillis() - 1000; // Un segundo antes del inicio del mes siguiente
		 }
		 else {
			 // Desde el primer día del mes actual al último día del mes actual
			 calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
			 newStartTime = calendar.getTimeInMillis();

			 // add carries into the year, so a timestamp in the twelfth month ends one second
			 // before the first day of the following year.
			 calendar.add(GregorianCalendar.MONTH, 1);
			 newEndTime = calendar.getTimeInMillis() - 1000; // Un segundo antes del inicio del mes siguiente
		 }
		
		return new DateRange(newStartTime, newEndTime);
	}
}
