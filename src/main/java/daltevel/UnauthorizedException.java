package daltevel;

import java.net.HttpURLConnection;

/**
 * Represents a 401 response code.
 */
public class UnauthorizedException extends ClientErrorException {

    /**
     * Class constructor
     */
    public UnauthorizedException() {
        // Always carries status 401.
        super(HttpURLConnection.HTTP_UNAUTHORIZED);
    }

}
