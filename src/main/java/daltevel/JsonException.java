package daltevel;

/**
 * A JSON text that could not be parsed or read as expected.
 */
public class JsonException extends Exception {
    public JsonException(Throwable cause) {
        super(cause);
    }
}
