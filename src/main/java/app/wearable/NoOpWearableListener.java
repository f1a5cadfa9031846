/*
 * An empty implementation of a_2; all its behaviour is whatever a_2 defines.
 */
package app.wearable;

public final class NoOpWearableListener implements com.google.android.gms.wearable.a_2 {}
