package daltevel;

/**
 * Base class for HTTP status exceptions. It stores the corresponding status
 * code.
 * 
 */
public abstract class HttpStatusException extends Exception {

	/** Status code */
	private int code = 0;

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            status code of the corresponding HTTP response
	 */
	public HttpStatusException(int code) {
		// code is fixed at construction and has no setter.
		super();
		this.code = code;
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            status code of the corresponding HTTP response
	 * @param message
	 *            the exception message
	 */
	public HttpStatusException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            status code of the corresponding HTTP response
	 * @param message
	 *            the exception message
	 * @param cause
	 *            the cause of the exception
	 */
	public HttpStatusException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            status code of the corresponding HTTP response
	 * @param cause
	 *            the cause of the exception
	 */
	public HttpStatusException(int code, Throwable cause) {
		// The message is taken from the cause, as in Throwable(Throwable).
		super(cause);
		this.code = code;
	}

	/**
	 * Gets the status code of the corresponding HTTP response.
	 * 
	 * @return status code of the corresponding HTTP response
	 */
	public int getCode() {
		// Returns the code given at construction; 0 is never assigned by these constructors.
		return code;
	}

}
