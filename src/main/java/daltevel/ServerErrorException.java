package daltevel;

/**
 * Represents a 5xx response code.
 * 
 */
public class ServerErrorException extends HttpStatusException {

	/**
	 * Class contructor
	 * 
	 * @param code
	 */
	protected ServerErrorException(int code) {
		// Subclasses pass their own 5xx code.
		super(code);
	}

	/**
	 * Class contructor
	 * 
	 * @param code
	 * @param message
	 */
	protected ServerErrorException(int code, String message) {
		super(code, message);
	}

	/**
	 * Class contructor
	 * 
	 * @param code
	 * @param message
	 * @param cause 
	 */
	protected ServerErrorException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	/**
	 * Class contructor
	 * 
	 * @param code
	 * @param cause 
	 */
	protected ServerErrorException(int code, Throwable cause) {
		super(code, cause);
	}

	/**
	 * Class contructor
	 */
	public ServerErrorException() {
		// Without arguments the code is 500.
		super(500);
	}

	/**
	 * Class contructor
	 * 
	 * @param cause 
	 */
	public ServerErrorException(Throwable cause) {
		// The message comes from the cause as Throwable builds it.
		super(500, cause);
	}

}
