package daltevel;

import java.net.HttpURLConnection;

/**
 * Represents an HTTP 406 response.
 * 
 */
public class NotAcceptableException extends ClientErrorException {

	/**
	 * Class constructor
	 */
	public NotAcceptableException() {
		// Always carries status 406.
		super(HttpURLConnection.HTTP_NOT_ACCEPTABLE);
	}

}
