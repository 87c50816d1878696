package daltevel;

import java.net.HttpURLConnection;

/**
 * Represents a 402 response code.
 * 
 */
public class PaymentRequiredException extends ClientErrorException {

	/**
	 * Class constructor
	 */
	public PaymentRequiredException() {
		// Always carries status 402.
		super(HttpURLConnection.HTTP_PAYMENT_REQUIRED);
	}

}
