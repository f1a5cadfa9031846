package app.json;

/**
 * JSON-layer exception. Each constructor passes its message, its cause, or both unchanged to
 * JsonException.
 */
public final class JsonWrapperException extends JsonException {
    /**
     * Creates an instance with a detail message.
     *
     * @param msg the detail message.
     */
    public JsonWrapperException(String msg) {
        super(msg);
    }

    /**
     * Creates an instance with a detail message and a cause.
     *
     * @param msg the detail message.
     * @param t   the causal Throwable.
     */
    public JsonWrapperException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Creates an instance with a cause.
     *
     * @param t the causal Throwable.
     */
    public JsonWrapperException(Throwable t) {
        super(t);
    }
}
