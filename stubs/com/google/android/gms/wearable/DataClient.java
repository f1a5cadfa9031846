// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// Data items: a put keeps the item here by its path and carries it (its DataMap's bytes, assets
// inline) over the loopback link to the peer; both nodes' listeners hear it (DataLayer).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;

public abstract class DataClient {
    DataClient() {}

    public abstract Task<DataItem> putDataItem(PutDataRequest request);

    /** The item kept at the uri's path (put here or carried from the peer), or a null result. */
    public abstract Task<DataItem> getDataItem(Uri uri);

    public abstract Task<GetFdForAssetResponse> getFdForAsset(Asset asset);

    public abstract Task<Void> addListener(OnDataChangedListener listener);

    public abstract Task<Boolean> removeListener(OnDataChangedListener listener);

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /** An asset's bytes, which came inline with its data item. */
    public abstract static class GetFdForAssetResponse {
        public abstract InputStream getInputStream();
    }
}
