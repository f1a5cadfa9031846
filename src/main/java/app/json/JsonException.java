/*
 * Unchecked exception for JSON errors, so callers need not declare it; the constructors mirror
 * RuntimeException's.
 */
package app.json;

/**
 * Base of the JSON layer's exceptions; JsonWrapperException passes its message, its cause, or
 * both.
 */
public class JsonException extends RuntimeException {

    public JsonException(String msg) {
        super(msg);
    }

    public JsonException(String msg, Throwable t) {
        super(msg, t);
    }

    public JsonException(Throwable t) {
        super(t);
    }
}
