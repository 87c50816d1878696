package daltevel;

import java.net.HttpURLConnection;

/**
 * Represents an HTTP 505 response.
 */
public class HttpVersionException extends ServerErrorException {

    /**
     * Set only by the constructor that takes a response; null otherwise.
     */
    private HttpRequest response = null;

    /**
     * Class constructor
     */
    public HttpVersionException() {
        // Always carries status 505.
        super(HttpURLConnection.HTTP_VERSION);
    }

    /**
     * Class constructor
     *
     * @param s
     */
    public HttpVersionException(String s) {
        super(HttpURLConnection.HTTP_VERSION, s);
    }

    /**
     * Class constructor
     *
     * @param s
     * @param throwable
     */
    public HttpVersionException(String s, Throwable throwable) {
        super(HttpURLConnection.HTTP_VERSION, s, throwable);
    }

    /**
     * Class constructor
     *
     * @param s
     * @param response
     */
    public HttpVersionException(String s, HttpRequest response) {
        // Keeps the response so a caller can inspect it later.
        super(HttpURLConnection.HTTP_VERSION, s);
        this.response = response;
    }

    /**
     * Class constructor
     *
     * @param throwable
     */
    public HttpVersionException(Throwable throwable) {
        super(HttpURLConnection.HTTP_VERSION, throwable);
    }


    /**
     * Returns the HTTP response, if stored. Could be null.
     *
     * @return HTTP response
     */
    public HttpRequest getResponse() {
        // Null unless the response-taking constructor was used.
        return response;
    }
}
