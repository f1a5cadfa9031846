/*
 * Gives each handler of WearableCallbacksBinder a body that throws UnsupportedOperationException,
 * so a reply a subclass did not plan for fails at once. Twenty of the 26 handlers can be
 * overridden; the six marked final always throw, and a subclass cannot replace them. Several
 * handlers take the types this package's creators return, such as zzdi, zzdo and zzdm.
 */
package app.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzbn;
import com.google.android.gms.wearable.internal.zzbp;
import com.google.android.gms.wearable.internal.zzbt;
import com.google.android.gms.wearable.internal.zzdg;
import com.google.android.gms.wearable.internal.zzdi;
import com.google.android.gms.wearable.internal.zzdk;
import com.google.android.gms.wearable.internal.zzdm;
import com.google.android.gms.wearable.internal.zzdo;
import com.google.android.gms.wearable.internal.zzdr;
import com.google.android.gms.wearable.internal.zzdt;
import com.google.android.gms.wearable.internal.zzdv;
import com.google.android.gms.wearable.internal.zzdw;
import com.google.android.gms.wearable.internal.zzdy;
import com.google.android.gms.wearable.internal.zzea;
import com.google.android.gms.wearable.internal.zzec;
import com.google.android.gms.wearable.internal.zzee;
import com.google.android.gms.wearable.internal.zzeg;
import com.google.android.gms.wearable.internal.zzf;
import com.google.android.gms.wearable.internal.zzfq;
import com.google.android.gms.wearable.internal.zzfu;
import com.google.android.gms.wearable.internal.zzfy;
import com.google.android.gms.wearable.internal.zzga;
import com.google.android.gms.wearable.internal.zzge;

// Rejects every callback; subclasses override the ones they handle.
public abstract class WearableCallbackStub extends WearableCallbacksBinder {
    /**
     * Receives a zzdi, the type CapabilityListCreator returns: an int plus a list of zzah.
     */
    @Override
    public void onCapabilityInfo(zzdi response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final: a zzdt, the int-and-two-booleans type ConnectionStateCreator returns, always ends in
     * this exception.
     */
    @Override
    public final void onConnectionInfo(zzdt status) {
        throw new UnsupportedOperationException();
    }

    /**
     * Receives the int-and-descriptor type AssetFdCreator returns; the descriptor is null when its
     * field was absent.
     */
    @Override
    public void onAssetFd(zzdo status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataItemResult(zzbn result) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the type ChannelFdCreator returns, laid out like zzdo but a separate type.
     */
    @Override
    public void onChannelFd(zzdm status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSyncEvent(zzea status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onEventList(zzga status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCloudResult(zzdg status) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the type ChannelEventCreator returns: an int and a nested zzay.
     */
    @Override
    public void onChannelEvent(zzfq status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataItemEvent(zzbp event) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final, so no subclass can accept a zzge here.
     */
    @Override
    public final void onOperationStatus(zzge status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPeerConnected(zzec status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatus(Status result) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final: the zzdr that BooleanResultCreator returns cannot be handled through this class.
     */
    @Override
    public final void onBooleanResult(zzdr status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStreamResult(zzee status) {
        throw new UnsupportedOperationException();
    }

    /**
     * Shares its zzbt parameter type with onMessageSent; overriding one leaves the other throwing.
     */
    @Override
    public void onMessageResult(zzbt result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataHolder(DataHolder status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onChannelInfo(zzfu status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCapabilityChanged(zzf capabilityInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final: zzdv, laid out like zzdr with an int and a boolean, always throws here.
     */
    @Override
    public final void onFlagState(zzdv status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPeerList(zzeg response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final; zzdw results always end in this exception.
     */
    @Override
    public final void onDataItemSync(zzdw result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onMessageSent(zzbt result) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final; zzdy always throws here.
     */
    @Override
    public final void onNodeStatus(zzdy status) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the type CapabilityEventCreator returns: an int and one nested zzah, null if that
     * field was absent.
     */
    @Override
    public void onCapabilityEvent(zzdk status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onTimestamp(zzfy status) {
        throw new UnsupportedOperationException();
    }
}
