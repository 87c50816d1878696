package daltevel;

import java.net.HttpURLConnection;

/**
 * Represents a 501 response code.
 * 
 */
public class NotImplementedException extends ServerErrorException {

	/**
	 * Class constructor.
	 */
	public NotImplementedException() {
		// Always carries status 501.
		super(HttpURLConnection.HTTP_NOT_IMPLEMENTED);
	}

	/**
	 * Class constructor.
	 * @param message 
	 */
	public NotImplementedException(String message) {
		super(HttpURLConnection.HTTP_NOT_IMPLEMENTED, message);
	}
	
	/**
	 * Class constructor.
	 * @param cause 
	 */
	public NotImplementedException(Throwable cause) {
		// The message is taken from the cause.
		super(HttpURLConnection.HTTP_NOT_IMPLEMENTED, cause);
	}
}
