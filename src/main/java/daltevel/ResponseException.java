package daltevel;

/**
 * Represents a error while de response processing.
 * 
 */
public class ResponseException extends Exception {

	/**
	 * Set only by the two-argument constructor; null otherwise.
	 */
	private HttpRequest response;

	/**
	 * Class constructor
	 */
	public ResponseException() {
		super();
	}

	/**
	 * Class constructor
	 * 
	 * @param message
	 */
	public ResponseException(String message) {
		super(message);
	}

	/**
	 * Class constructor
	 * 
	 * @param message
	 * @param response
	 */
	public ResponseException(String message, HttpRequest response) {
		super(message);
		this.response = response;
	}
	
	/**
	 * Returns the HTTP response, if stored. Could be null.
	 * 
	 * @return HTTP response
	 */
	public HttpRequest getResponse() {
		// Null unless built with a response.
		return response;
	}
}
