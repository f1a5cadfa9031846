// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A data item to put, built as a DataMap; asPutDataRequest writes the map (assets inline) into
// the bytes that putDataItem carries over the loopback link.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final Uri uri;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(Uri uri) {
        this.uri = uri;
    }

    /** path: the item's path, e.g. "/PathMessage"; the uri is wear:<path>. */
    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.wearUri(path));
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        // Assets stay inside the bytes, while the library moves them into the request's separate
        // asset map.
        return new PutDataRequest(uri, dataMap.toByteArray());
    }
}
