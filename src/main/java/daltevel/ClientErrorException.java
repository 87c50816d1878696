package daltevel;

/**
 * Represents a 4xx response code.
 * 
 */
public abstract class ClientErrorException extends HttpStatusException {

	/**
	 * Class constructor
	 * 
	 * @param code
	 */
	public ClientErrorException(int code) {
		// Subclasses pass their own 4xx code.
		super(code);
	}

}
