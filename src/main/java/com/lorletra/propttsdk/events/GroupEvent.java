package com.lorletra.propttsdk.events;

/** Event handler attached to a Group. */
public interface GroupEvent {
}
