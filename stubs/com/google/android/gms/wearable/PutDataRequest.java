// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A data item to put: its uri and bytes, which putDataItem carries over the loopback link
// (DataLayer). Every put is sent at once, urgent or not.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final Uri uri;
    private final byte[] data;

    PutDataRequest(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    static Uri wearUri(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("a data item's path starts with '/': " + path);
        }
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setUrgent() {
        // Nothing is recorded, while the library may delay puts not marked urgent.
        return this;
    }
}
