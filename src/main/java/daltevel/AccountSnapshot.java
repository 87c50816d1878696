/*
 * Groups everything shown for one account and month: its AccountSummary, SummaryStats, detailed
 * call and usage lists, a timestamp and a refreshed flag. It performs no checks or copying; fields
 * start as null, 0 or false, and each getter returns exactly the object last set. The timestamp is
 * what DateRange.forSummaryMonth reads to choose the month.
 */
package daltevel;

import java.util.List;

/**
 * Clase que agrupa la información de una cuenta para un mes.
 */
public class AccountSnapshot {
	// Información sobre la cuenta actual y el mes
	AccountSummary account;
	
	// Información de la tabla summarystats
	SummaryStats summaryStats;
	
	// Lista de llamadas y conexiones detalladas
	List<DetailedCall> detailedCalls;
	/**
	 * These fields are package-visible, so code in this package can read or replace them without
	 * going through the setters.
	 */
	List<DetailedUsage> detailedData;
	
	// Información del contenido
	long timestamp = 0;
	boolean refreshed = false;
	
	public AccountSnapshot() {
		
	}
	
	/**
	 * Establece el informe resumen de invoice.
	 * @param ss informe resumen de invoice.
	 */
	public void setSummaryStats(SummaryStats ss) {
		summaryStats = ss;
	}
	
	/**
	 * Obtiene las estadísticas para el invoice.
	 * @return estadísticas del informe de invoice.
	 */
	public SummaryStats getSummaryStats() {
		return summaryStats;
	}
	
	/**
	 * Establece los detalles de las llamadas.
	 * @param calls lista de detalles de las llamadas.
	 */
	public void setDetailedCalls(List<DetailedCall> calls) {
		// The list is kept by reference, so later changes the caller makes to it show through
		// getDetailedCalls.
		detailedCalls = calls;
	}
	
	/**
	 * Establece los detalles del consumo.
	 * @param data detalles del uso de la red.
	 */
	public void setDetailedData(List<DetailedUsage> data) {
		detailedData = data;
	}
	
	/**
	 * Establece la cuenta principal.
	 * @param summary cuenta principal a establecer.
	 */
	public void setAccount(AccountSummary summary) {
		account = summary;
	}
	
	/**
	 * Devuelve los detalles de las llamadas.
	 * @return lista con los detalles de las llamadas.
	 */
	public List<DetailedCall> getDetailedCalls() {
		return detailedCalls;
	}
	
	/**
	 * Devuelve los detalles del consumo.
	 * @return lista con los detalles del consumo.
	 */
	public List<DetailedUsage> getDetailedData() {
		return detailedData;
	}
	
	/**
	 * Devuelve la cuenta principal.
	 * @return cuenta principal.
	 */
	public AccountSummary getAccount() {
		return account;
	}
	
	/**
	 * Establece la marca de tiempo.
	 * @param timestamp marca de tiempo.
	 */
	public void setTimestamp(long timestamp) {
		// Must be set before DateRange.forSummaryMonth is used on this snapshot, which otherwise
		// works from the default 0.
		this.timestamp = timestamp;
	}
	
	/**
	 * Obtiene la marca de tiempo.
	 * @return marca de tiempo.
	 */
	public long getTimestamp() {
		return this.timestamp;
	}
	
	/**
	 * Obtiene si esta instantánea ha sido actualizada recientemente o se está usando data en caché.
	 * @return true si presenta datos actualizados. False si puede estar ligeramente desfasada.
	 */
	public boolean isRefreshed() {
		return refreshed;
	}
	
	/**
	 * Establece si los datos de esta instantánea están actualizados o son de caché.
	 * @param refreshed true si valores actualizados. False si puede estar caché.
	 */
	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}
}
