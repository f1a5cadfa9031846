// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// The data events handed to a listener at once (here one item put or carried over the loopback
// link, DataLayer).
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
