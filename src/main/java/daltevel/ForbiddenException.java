package daltevel;

import java.net.HttpURLConnection;

/**
 * Represents a 403 response code.
 * 
 */
public class ForbiddenException extends ClientErrorException {

	/**
	 * Class constructor
	 */
	public ForbiddenException() {
		// Always carries status 403.
		super(HttpURLConnection.HTTP_FORBIDDEN);
	}

}
