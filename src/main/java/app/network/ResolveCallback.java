package app.network;

/**
 * Result of an HTTP command sent through NetworkController.requestHttpCommand.
 */
public interface ResolveCallback {
    /**
     * @param failed true when no HTTP answer arrived; statusCode is then -1 and body null
     * @param statusCode HTTP status
     * @param body response body
     * @param message error message when failed
     */
    void onResponse(boolean failed, int statusCode, String body, String message);
}
