package com.lorletra.propttsdk.events;

/** Event handler attached to a VideoChannel. */
public interface VideoChannelEvent {
}
