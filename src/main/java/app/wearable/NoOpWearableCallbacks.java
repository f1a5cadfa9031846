/*
 * Declares no members, so every method it has comes from b_2 itself.
 */
package app.wearable;

public final class NoOpWearableCallbacks implements com.google.android.gms.wearable.b_2 {}
