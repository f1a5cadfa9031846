package app.util2;

/**
 * Told by FlowManager once location permission is granted and location is turned on. Each
 * FlowManager entry calls one of these, so a caller overrides only the one its entry calls.
 */
public abstract class LocationCallback {

    /** Called for FlowManager.requestLocation and FlowManager.execute. */
    public void onReady() {
    }

    /** Called for FlowManager.request. */
    public void onGranted() {
    }

    /** Called for FlowManager.start. */
    public void onComplete() {
    }
}
