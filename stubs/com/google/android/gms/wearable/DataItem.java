// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A data item: its uri (wear://<source node id><path>) and its DataMap's bytes, assets inline, as
// carried over the loopback link (DataLayer).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
