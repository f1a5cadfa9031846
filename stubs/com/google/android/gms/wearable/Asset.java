// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// An asset made from bytes; the bytes travel inline in their data item's DataMap over the loopback
// link, and DataClient.getFdForAsset reads them back.
package com.google.android.gms.wearable;

public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) {
            throw new NullPointerException("assetData");
        }
        return new Asset(assetData.clone());
    }

    @Override
    public String toString() {
        return "Asset[" + data.length + " bytes]";
    }
}
