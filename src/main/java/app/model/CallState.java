/*
 * Three constants, one per phone call state, with no extra data.
 */
package app.model;

/**
 * Phone call state as TelephonyManager reports it: idle, ringing, off hook.
 */
public enum CallState {
    IDLE,
    RINGING,
    OFFHOOK
}
