/*
 * Unchecked exception whose message always reports a failed disk write.
 */
package daltevel;

/**
 * Excepción
 */
public class DiskWriteException extends RuntimeException {

	public DiskWriteException() {
		super("Could not write to disk.");
	}
}
