/*
 * The callback takes no arguments, so a listener learns only that a change happened.
 */
package app.util;

/**
 * Told by a ChangeTrackingList after each change to the list.
 */
public interface ViewListener {
    void onChanged();
}
