/*
 * Declares the five talk states a channel can be in, and a Listener through which a channel
 * reports its new talk state.
 */
package app.model;

/**
 * Talk (lock) state of a channel, in the order of the SDK's LOCK_STATE values: unlocked, unlock
 * requested, lock requested, locked by this user, locked by someone else.
 */
public enum TalkState {
    UNLOCKED,
    REQUEST_UNLOCK,
    REQUEST_LOCK,
    LOCKED_BY_ME,
    LOCKED_BY_SOMEONE;

    public interface Listener {
        void onTalkStateChanged(ProPttChannel channel, TalkState state);
    }
}
